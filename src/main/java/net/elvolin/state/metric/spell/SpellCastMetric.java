/*
 * Counts casts per spell id in a JSON metric object, keeping a per-spell tally under "spells" and
 * an overall "total", then notifies the base class's listeners with the updated metric.
 */
package net.elvolin.state.metric.spell;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class SpellCastMetric extends Metric {

    public SpellCastMetric() {
        super();
    }

    public String getMetricNamespace() {
        return "core.metric.spell.cast";
    }

    public String getMetricId() {
        return "CORE.METRIC.SPELL.CAST";
    }

    /**
     * Data must be the spell id as a String; any other type fails the cast before any write, and
     * the empty catch skips the update and the listener call. Example: "s1", "s1" give spells
     * {"s1":2} and total 2.
     */
    public void handleMetric(JSONObject metric,Object data) {
        try {
            String spellId = (String)data;

            if(!metric.has("spells")) {
                metric.put("spells",new JSONObject());
            }

            if(!metric.getJSONObject("spells").has(spellId)) {
                metric.getJSONObject("spells").put(spellId,1);
            } else {
                metric.getJSONObject("spells").put(spellId,metric.getJSONObject("spells").getInt(spellId)+1);
            }

            if(!metric.has("total")) {
                metric.put("total",1);
            } else {
                metric.put("total",metric.getInt("total")+1);
            }

            callListeners(metric,data);
        } catch(Exception e) {
        }
    }
}
