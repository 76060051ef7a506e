/*
 * Records stamina drain events per cause type using helpers inherited from
 * BaseEnumeratedCausesMetric. handleMetric derives the effective amount, ensures a drainings
 * sub-store holds a slot for each handled cause type plus npcs and pcs, routes the event to
 * updateCause, viaItemUse or causePC by cause type, then calls updateTotals and the listeners in
 * that order. An unhandled cause type skips the per-cause step but still reaches updateTotals.
 */
package net.elvolin.state.metric.general;

import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.metric.BaseEnumeratedCausesMetric;

import org.json.JSONObject;

public class StaminaDrainedMetric extends BaseEnumeratedCausesMetric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.general.stamina.drained";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.GENERAL.STAMINA.DRAINED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object metricData) {
		try {
			int     causeType   = ((JSONObject)metricData).getInt("causeType");
			// Both values are taken as magnitudes, so sign does not matter, and the overflow part
			// is subtracted to give the effective amount. Example: amount -15 with overOrUnderflow
			// 5 gives expAmount 15, overFlow 5, amount 10.
			int     overFlow    = Math.abs(((JSONObject)metricData).getInt("overOrUnderflow"));
			int     expAmount   = Math.abs(((JSONObject)metricData).getInt("amount"));
			int     amount      = expAmount - overFlow;
			String  action      = "drained";

			JSONObject store = getSubStore(metric,"drainings");
			
			// Initialize our storage object
			initStore(store,0);  // Abstract
			// Runs on every event, not just the first; the slots listed match the cases of the
			// switch below.
			initStore(store,1);  // Preset
			initStore(store,10); // Placed Item
			initStore(store,2);  // Item
			initStore(store,4);  // Crafting
			initStore(store,5);  // Foraging
			initStore(store,8);
			initStore(store,6);  // PVP
			initStore(store,11);
			initStore(store,13); // Passive Item
			initStore(store,"npcs");
			initStore(store,"pcs");

			switch(causeType) {
				case 0: // Abstract
					String cause;
					JSONObject causeObject = null;

					// A string cause is the key itself; an object cause supplies its key in value
					// and is also handed to updateCause.
					if (((JSONObject)metricData).get("cause") instanceof String) {
						cause = ((JSONObject)metricData).getString("cause");
					} else {
						cause         = ((JSONObject)metricData).getJSONObject("cause").getString("value");
						causeObject   = ((JSONObject)metricData).getJSONObject("cause");
					}
	
					updateCause(store,action,0,cause,amount,overFlow,causeObject);
					break;
				case 1: // Preset
					updateCause(store,action,1,((JSONObject)metricData).getString("cause"),amount,overFlow);
					break;
				case 10: // Placed Item
					// Item-related types share viaItemUse, which receives the type as a string and
					// the raw cause object.
					viaItemUse(store,action,String.valueOf(causeType),((JSONObject)metricData).get("cause"),amount,overFlow);
					break;
				case 2: // Item
					viaItemUse(store,action,String.valueOf(causeType),((JSONObject)metricData).get("cause"),amount,overFlow);
					break;
				case 4: // Crafting
					viaItemUse(store,action,String.valueOf(causeType),((JSONObject)metricData).get("cause"),amount,overFlow);
					break;
				case 5: // Foraging
					viaItemUse(store,action,String.valueOf(causeType),((JSONObject)metricData).get("cause"),amount,overFlow);
					break;
				case 8:
					updateCause(store,action,8,((JSONObject)metricData).getString("cause"),amount,overFlow);
					break;
				case 6: // PVP
					cause = ((JSONObject)metricData).getString("cause");

					if (cause == null) {
						cause = "NONE";
					}
	
					updateCause(store,action,6,cause,amount,overFlow);
					break;

				case 11:
					viaItemUse(store,action,String.valueOf(causeType),((JSONObject)metricData).get("cause"),amount,overFlow);
					break;
					
				case 13: // Passive Item
					// The placer of a passive item, when set and found as a player through the
					// global State, is credited by name via causePC before the item id cause is
					// updated.
					PlaceableItemInstance pii = ((PlaceableItemInstance)((JSONObject)metricData).get("cause"));
					String                owner = pii.getPlacer();

					if (owner != null) {
						PlayerCharacter pc = State.instance().findCharacter(owner);
						if (pc != null) {
							causePC(store,action,pc.getName(),amount,overFlow);
						}
					}

					updateCause(store,action,13,pii.getItemDef().getItemId(),amount,overFlow);

					break;
			}
			
			updateTotals(metric, action, amount, overFlow);
			
			// Call all subscribed listeners, passing through data unmodified.
			callListeners(metric, metricData);
		} catch(Exception intentionallySwallowed) {}
	}
}
