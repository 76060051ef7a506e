/*
 * Tracks distinct completed quest ids in a "quests" array, with "total" counting how many distinct
 * ids are stored. Listeners are notified on every call, including repeats that change nothing.
 */
package net.elvolin.state.metric.quest;

import net.elvolin.state.metric.Metric;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestCompletedMetric extends Metric {

    public QuestCompletedMetric() {
        super();
    }

    public String getMetricNamespace() {
        return "core.metric.quest.completed";
    }

    public String getMetricId() {
        return "CORE.METRIC.QUEST.COMPLETED";
    }

    /**
     * Data must be the quest id as a String; any other type is caught silently, with no update and
     * no listener call.
     */
    public void handleMetric(JSONObject metric,Object data) {
        try {
            String questId = (String)data;
            boolean completed = false;

            if(!metric.has("quests")) {
                metric.put("quests",new JSONArray());
            }

            // A linear scan of the array detects repeats, so each call costs time proportional to
            // the number of stored quests. Example: "q1", "q1", "q2" give quests ["q1","q2"] and
            // total 2.
            for(int i = 0; i < metric.getJSONArray("quests").length(); i++) {
                if(questId.equals(metric.getJSONArray("quests").getString(i))) {
                    completed = true;
                    break;
                }
            }

            if(!completed) {
                metric.getJSONArray("quests").put(questId);

                if(!metric.has("total")) {
                    metric.put("total",1);
                } else {
                    metric.put("total",metric.getInt("total")+1);
                }
            }

            callListeners(metric,data);
        } catch(Exception e) {
        }
    }
}
