/*
 * Records healing a character receives into a JSON store, split by cause and then totalled.
 * handleMetric reads causeType, amount and overOrUnderflow from the event object and works out the
 * effective healing. It then prepares the "healings" sub-store and hands the cause to the matching
 * helper inherited from BaseEnumeratedCausesMetric. Finally it updates the totals and notifies
 * listeners. Any exception is logged and ends the update at that point.
 */
package net.elvolin.state.metric.combat;

import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.metric.BaseEnumeratedCausesMetric;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealingReceivedMetric extends BaseEnumeratedCausesMetric {
	private static final Logger logger = LoggerFactory.getLogger(HealingReceivedMetric.class);

	@Override
	public String getMetricNamespace() {
        return "core.metric.combat.healing.received";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.COMBAT.HEALING.RECEIVED";
	}

	@Override
	public void handleMetric(JSONObject store, Object obj) {
		try {
			int causeType = ((JSONObject)obj).getInt("causeType");
			int overOrUnderflow = ((JSONObject)obj).getInt("overOrUnderflow");
			// Effective healing leaves out the overflow: amount 50 with overOrUnderflow 12 records
			// 38. The raw overflow is still passed to each helper separately.
			int amount = ((JSONObject)obj).getInt("amount") - overOrUnderflow;

			String type = "healing";
			JSONObject causes = getSubStore(store,"healings");

			// Each cause number the switch can record under is initialised here, along with npcs
			// and pcs, before any cause is recorded.
			initStore(causes,0);
			initStore(causes,1);
			initStore(causes,2);
			initStore(causes,3);
			initStore(causes,7);
			initStore(causes,10);
			initStore(causes,4);
			initStore(causes,"npcs");
			initStore(causes,"pcs");

			switch(causeType) {
				case 0:
					JSONObject causeDef = null;
					String cause;

					// the cause is either a plain string or an object carrying its value
					if(((JSONObject)obj).get("cause") instanceof String) {
						cause = ((JSONObject)obj).getString("cause");
					} else {
						cause = ((JSONObject)obj).getJSONObject("cause").getString("value");
						causeDef = ((JSONObject)obj).getJSONObject("cause");
					}

					updateCause(causes,type,0,cause,amount,overOrUnderflow,causeDef);
					break;
				case 1:
					// Here the cause is an Account object stored directly in the event, not a JSON
					// value, and it is recorded under its account name.
					String causePC = ((Account)((JSONObject)obj).get("cause")).getAccountName();

					updateCause(causes,type,1,causePC,amount,overOrUnderflow);
					break;
				case 2:
					viaItemUse(causes,
							   type,
							   "2",
							   ((JSONObject)obj).get("cause"),
							   amount,
							   overOrUnderflow);
					break;
				case 3:
					String causeNPC = ((JSONObject)obj).getString("cause");
					if(causeNPC==null) causeNPC = "NONE";

					updateCause(causes,type,3,causeNPC,amount,overOrUnderflow);
					break;
				case 4:
					updateCause(causes,type,4,"Passive Regen",amount,overOrUnderflow);
					break;
				case 7:
					viaItemUse(causes,
							   type,
							   "7",
							   ((JSONObject)obj).get("cause"),
							   amount,
							   overOrUnderflow);
					break;
				case 10:
					// A placed item is credited twice: to the placer's character name when the
					// placer resolves to a known character, and always to the item's id under
					// cause 10.
					PlaceableItemInstance placeable = (PlaceableItemInstance)((JSONObject)obj).get("cause");
					String placer = placeable.getPlacer();

					// credit the player who placed the item, if still known
					if(placer != null) {
						PlayerCharacter placerCharacter = State.instance().findCharacter(placer);

						if(placerCharacter != null) {
							causePC(causes,type,placerCharacter.getName(),amount,overOrUnderflow);
						}
					}

					updateCause(causes,type,10,placeable.getItemDef().getItemId(),amount,overOrUnderflow);
					break;
				// Unknown cause types record no cause but still reach updateTotals below.
				default:
					break;
			}

			updateTotals(store,type,amount,overOrUnderflow);

			callListeners(store,obj);
		} catch(Exception exception) {
			logger.error("Failed to handle healing received metric",exception);
		}
	}
}
