/*
 * Counts NPC kills. The event is the NPC name, which is tallied per name under "npcs" and added to
 * a running "total", both created on first use, before listeners are told.
 */
package net.elvolin.state.metric.combat;

import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class NPCSlainMetric extends Metric {

	@Override
	public String getMetricNamespace() {
        return "core.metric.combat.npc.slain";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.COMBAT.NPC.SLAIN";
	}

	@Override
	public void handleMetric(JSONObject store, Object obj) {
		try {
			// A non-String event throws here, and the empty catch drops it silently, so nothing is
			// recorded or notified.
			String npcName = (String)obj;

			if(!store.has("npcs")) {
				store.put("npcs", new JSONObject());
			}

			if(!store.getJSONObject("npcs").has(npcName)) {
				store.getJSONObject("npcs").put(npcName, 1);
			} else {
				store.getJSONObject("npcs").put(npcName,store.getJSONObject("npcs").getInt(npcName)+1);
			}

			if(!store.has("total")) {
				store.put("total", 1);
			} else {
				store.put("total", store.getInt("total")+1);
			}

			callListeners(store,obj);
		} catch(Exception exception) {

		}
	}

}
