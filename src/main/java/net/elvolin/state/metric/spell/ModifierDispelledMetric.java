/*
 * Counts modifier dispels per modifier id in a JSON metric object. Each entry under "modifiers"
 * keeps its own "total" and a "targets" object split into "pcs", keyed by player character name,
 * and "npcs", keyed by NPC definition. A top-level "total" counts all handled events. Data must be
 * a ModifierWithActor, and listeners run after the counters change.
 */
package net.elvolin.state.metric.spell;

import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ModifierDispelledMetric extends Metric {

    public ModifierDispelledMetric() {
        super();
    }

    public String getMetricNamespace() {
        return "core.metric.spell.modifier.dispelled";
    }

    public String getMetricId() {
        return "CORE.METRIC.SPELL.MODIFIER.DISPELLED";
    }

    public void handleMetric(JSONObject metric,Object data) {
        try {
            // Any data that is not a ModifierWithActor throws here and is swallowed by the empty
            // catch, so nothing is recorded.
            ModifierWithActor mwa = (ModifierWithActor)data;
            JSONObject targetModifierObj = null;
            String targetId = null;

            if(!metric.has("modifiers")) {
                metric.put("modifiers",new JSONObject());
            }

            // First sight of a modifier id creates its entry with zeroed counters and empty pc and
            // npc maps, so later reads never miss a key.
            if(!metric.getJSONObject("modifiers").has(mwa.getModifier())) {
                targetModifierObj = new JSONObject();

                targetModifierObj.put("total",0);
                targetModifierObj.put("targets",new JSONObject());
                targetModifierObj.getJSONObject("targets").put("pcs",new JSONObject());
                targetModifierObj.getJSONObject("targets").put("npcs",new JSONObject());

                metric.getJSONObject("modifiers").put(mwa.getModifier(),targetModifierObj);
            }

            // The entry is fetched again from the metric so that freshly created and existing
            // entries share one update path.
            targetModifierObj = metric.getJSONObject("modifiers").getJSONObject(mwa.getModifier());

            targetModifierObj.put("total",targetModifierObj.getInt("total") + 1);

            JSONObject targetObj = null;

            // For an actor of any other type, targetId stays null, so no per-target count is kept,
            // yet both totals below still increase.
            if(mwa.getActor() instanceof NonPlayerCharacter) {
                targetObj = targetModifierObj.getJSONObject("targets").getJSONObject("npcs");
                targetId = ((NonPlayerCharacter)mwa.getActor()).getNpcDef();
            } else if(mwa.getActor() instanceof PlayerCharacter) {
                targetObj = targetModifierObj.getJSONObject("targets").getJSONObject("pcs");
                targetId = ((PlayerCharacter)mwa.getActor()).getName();
            }

            // Example: dispelling "m1" from NPCs with definitions "d1" and "d1" gives
            // modifiers.m1.total 2, targets.npcs.d1 2 and a top-level total of 2.
            if(targetId != null) {
                if(!targetObj.has(targetId)) {
                    targetObj.put(targetId,0);
                }
    
                targetObj.put(targetId,targetObj.getInt(targetId) + 1);
            }

            // The top-level total is seeded at 0 before incrementing, so the first dispel stores
            // 1.
            if(!metric.has("total")) {
                metric.put("total",0);
            }
    
            metric.put("total",metric.getInt("total") + 1);

            callListeners(metric,data);
        } catch(Exception e) {
        }
    }
}
