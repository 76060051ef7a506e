/*
 * Records faction standing changes in a JSON metric object. Each faction under "factions" keeps
 * its latest "standing" and an ordered "alterations" array of every change amount. "total" counts
 * distinct factions seen, while "totalAlterationEvents" counts every handled event. Listeners are
 * notified after each successful update.
 */
package net.elvolin.state.metric.politics;

import net.elvolin.state.metric.Metric;

import org.json.JSONArray;
import org.json.JSONObject;

public class FactionStandingAlteredMetric extends Metric {

    public FactionStandingAlteredMetric() {
        super();
    }

    public String getMetricNamespace() {
        return "core.metric.faction.standing.altered";
    }

    public String getMetricId() {
        return "CORE.METRIC.FACTION.STANDING.ALTERED";
    }

    /**
     * Data must be a JSONObject with "factionId", "alteration" and "standing". All three are read
     * before any write, so a missing or wrongly typed key throws early and the empty catch leaves
     * the metric untouched.
     */
    public void handleMetric(JSONObject metric,Object data) {
        try {
            String factionId = ((JSONObject)data).getString("factionId");
            int alteration = ((JSONObject)data).getInt("alteration");
            int standing = ((JSONObject)data).getInt("standing");

            if(!metric.has("factions")) {
                metric.put("factions",new JSONObject());
            }

            // "total" rises only when a faction entry is first created, so it counts distinct
            // factions. Example: events for "f1", "f1", "f2" give total 2 and
            // totalAlterationEvents 3.
            if(!metric.getJSONObject("factions").has(factionId)) {
                metric.getJSONObject("factions").put(factionId,new JSONObject());
                metric.getJSONObject("factions").getJSONObject(factionId).put("alterations",new JSONArray());

                if(!metric.has("total")) {
                    metric.put("total",1);
                } else {
                    metric.put("total",metric.getInt("total")+1);
                }
            }

            if(!metric.has("totalAlterationEvents")) {
                metric.put("totalAlterationEvents",1);
            } else {
                metric.put("totalAlterationEvents",metric.getInt("totalAlterationEvents")+1);
            }

            // Standing is overwritten with the latest value rather than summed, while each
            // alteration is appended, so the array keeps the full history in arrival order.
            metric.getJSONObject("factions").getJSONObject(factionId).put("standing",standing);
            metric.getJSONObject("factions").getJSONObject(factionId).getJSONArray("alterations").put(alteration);

            callListeners(metric,data);
        } catch(Exception e) {
        }
    }
}
