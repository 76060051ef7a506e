/*
 * Tracks distinct visited settlement ids in a "settlements" array, with "total" counting how many
 * distinct ids are stored. Listeners are notified on every call, including revisits that change
 * nothing.
 */
package net.elvolin.state.metric.settlement;

import net.elvolin.state.metric.Metric;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettlementVisitedMetric extends Metric {

    public SettlementVisitedMetric() {
        super();
    }

    public String getMetricNamespace() {
        return "core.metric.settlement.visited";
    }

    public String getMetricId() {
        return "CORE.METRIC.SETTLEMENT.VISITED";
    }

    /**
     * Data must be the settlement id as a String; any other type is caught silently, with no
     * update and no listener call.
     */
    public void handleMetric(JSONObject metric,Object data) {
        try {
            String settlementId = (String)data;
            boolean visited = false;

            if(!metric.has("settlements")) {
                metric.put("settlements",new JSONArray());
            }

            // A linear scan detects revisits, so a repeated id leaves both the array and the total
            // unchanged. Example: "s1", "s2", "s1" give settlements ["s1","s2"] and total 2.
            for(int i = 0; i < metric.getJSONArray("settlements").length(); i++) {
                if(settlementId.equals(metric.getJSONArray("settlements").getString(i))) {
                    visited = true;
                    break;
                }
            }

            if(!visited) {
                metric.getJSONArray("settlements").put(settlementId);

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
