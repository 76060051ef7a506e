/*
 * Mirrors the stamina drain metric for restores: the same effective amount rule, a restores
 * sub-store, and the same routing to the inherited updateCause, viaItemUse, causePC and
 * updateTotals helpers with action restored. Its set of cause types differs, adding natural
 * regeneration (7) and leaving out types 2, 4, 5 and 8 that the drain metric handles.
 */
package net.elvolin.state.metric.general;

import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.metric.BaseEnumeratedCausesMetric;

import org.json.JSONObject;

public class StaminaRestoredMetric extends BaseEnumeratedCausesMetric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.general.stamina.restored";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.GENERAL.STAMINA.RESTORED";
	}

	@Override
	public void handleMetric(JSONObject metric, Object metricData) {
		try {
			int     causeType   = ((JSONObject)metricData).getInt("causeType");
			int     overFlow    = Math.abs(((JSONObject)metricData).getInt("overOrUnderflow"));
			int     expAmount   = Math.abs(((JSONObject)metricData).getInt("amount"));
			// Example: amount 20 with overOrUnderflow -8 counts 12 as restored, passing the 8 of
			// overflow separately to the helpers.
			int     amount      = expAmount - overFlow;
			String  action      = "restored";

			JSONObject store = getSubStore(metric,"restores");
			
			// Initialize our storage object
			initStore(store,0);  // Abstract
			initStore(store,1);  // Preset
			initStore(store,10); // Placed Item
			initStore(store,6);  // PVP
			initStore(store,11);
			initStore(store,13); // Passive Item
			initStore(store,7);  // Passive Regen
			initStore(store,"npcs");
			initStore(store,"pcs");

			// A cause type absent from these cases, such as 2, updates no per-cause slot yet still
			// reaches updateTotals.
			switch(causeType) {
				case 0: // Abstract
					String cause;
					JSONObject causeObject = null;

					// An object cause contributes its value field as the key and itself as extra
					// data for updateCause.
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
					viaItemUse(store,action,String.valueOf(causeType),((JSONObject)metricData).get("cause"),amount,overFlow);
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
					PlaceableItemInstance pii = ((PlaceableItemInstance)((JSONObject)metricData).get("cause"));
					String                owner = pii.getPlacer();

					// The placer is credited only when set and found as a player through State;
					// the item id is recorded regardless.
					if (owner != null) {
						PlayerCharacter pc = State.instance().findCharacter(owner);
						if (pc != null) {
							causePC(store,action,pc.getName(),amount,overFlow);
						}
					}

					updateCause(store,action,13,pii.getItemDef().getItemId(),amount,overFlow);
					break;
				case 7: // Natural Regeneration
					// Natural regeneration carries no cause of its own, so all of it is recorded
					// under the fixed key Passive Regen.
					updateCause(store,action,7,"Passive Regen",amount,overFlow);
					break;
			}
			
			updateTotals(metric, action, amount, overFlow);
			
			// Call all subscribed listeners, passing through data unmodified.
			callListeners(metric, metricData);
		} catch(Exception intentionallySwallowed) {}
	}
}
