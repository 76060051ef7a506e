/*
 * Counts modifier gains per modifier id in a JSON metric object. Each entry under "modifiers" has
 * a "total" and a "targets" object split into "pcs", keyed by player character name, and "npcs",
 * keyed by NPC definition. A top-level "total" counts every handled event. Data is either a
 * ModifierWithActor or a plain String modifier id; the plain form increments counts without
 * recording who gained it. Listeners are notified after the update.
 */
package net.elvolin.state.metric.spell;

import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class ModifierGainedMetric extends Metric {

    public ModifierGainedMetric() {
        super();
    }

    public String getMetricNamespace() {
        return "core.metric.spell.modifier.gained";
    }

    public String getMetricId() {
        return "CORE.METRIC.SPELL.MODIFIER.GAINED";
    }

    public void handleMetric(JSONObject metric,Object data) {
        try {
            Character actor = null;
            String modifierId = null;

            JSONObject targetModifierObj = null;
            String targetId = null;

            // The id and actor come from a ModifierWithActor when one is given. Otherwise data is
            // cast to a String id with no actor, and a failed cast is caught silently before any
            // write.
            if(data instanceof ModifierWithActor) {
                modifierId = ((ModifierWithActor)data).getModifier();
                actor = ((ModifierWithActor)data).getActor();
            } else {
                modifierId = (String)data;
            }

            if(!metric.has("modifiers")) {
                metric.put("modifiers",new JSONObject());
            }

            // Unseen modifier ids get an entry with zeroed counters and empty pc and npc maps, so
            // every later increment finds its keys.
            if(!metric.getJSONObject("modifiers").has(modifierId)) {
                targetModifierObj = new JSONObject();

                targetModifierObj.put("total",0);
                targetModifierObj.put("targets",new JSONObject());
                targetModifierObj.getJSONObject("targets").put("pcs",new JSONObject());
                targetModifierObj.getJSONObject("targets").put("npcs",new JSONObject());

                metric.getJSONObject("modifiers").put(modifierId,targetModifierObj);
            }

            // Fetching the entry again from the metric lets new and existing modifiers share one
            // increment path.
            targetModifierObj = metric.getJSONObject("modifiers").getJSONObject(modifierId);

            targetModifierObj.put("total",targetModifierObj.getInt("total") + 1);

            // Per-target counts need an actor, so only the ModifierWithActor form reaches this
            // block. An unrecognised actor type leaves targetId null and still skips the tally.
            if(actor != null) {
                JSONObject targetObj = null;

                if(actor instanceof NonPlayerCharacter) {
                    targetObj = targetModifierObj.getJSONObject("targets").getJSONObject("npcs");
                    targetId = ((NonPlayerCharacter)actor).getNpcDef();
                } else if(actor instanceof PlayerCharacter) {
                    targetObj = targetModifierObj.getJSONObject("targets").getJSONObject("pcs");
                    targetId = ((PlayerCharacter)actor).getName();
                }
                
                // Example: gaining "m1" as player "p1" and then gaining it again via a bare String
                // "m1" gives modifiers.m1.total 2, targets.pcs.p1 1 and a top-level total of 2.
                if(targetId != null) {
                    if(!targetObj.has(targetId)) {
                        targetObj.put(targetId,0);
                    }
        
                    targetObj.put(targetId,targetObj.getInt(targetId) + 1);
                }
            }

            // The top-level total starts at 0 and is incremented immediately, so the first gain
            // stores 1.
            if(!metric.has("total")) {
                metric.put("total",0);
            }
    
            metric.put("total",metric.getInt("total") + 1);

            callListeners(metric,data);
        } catch(Exception e) {
        }
    }
}
