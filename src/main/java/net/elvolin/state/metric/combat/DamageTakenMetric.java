/*
 * Records damage taken, broken down by the kind of cause. handleMetric reads causeType, amount and
 * overOrUnderflow from a JSONObject payload and prepares the "damages" sub-store with slots for
 * cause types 0, 1, 2, 3, 7, 10 and for "npcs" and "pcs". It then routes the event by cause type
 * and afterwards updates the totals and calls the listeners. Unlike damage dealt, no receiver is
 * read here: the cause object alone decides the key.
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

/**
 * The Class DamageTakenMetric.
 */
public class DamageTakenMetric extends BaseEnumeratedCausesMetric{
	private static final Logger logger = LoggerFactory.getLogger(DamageTakenMetric.class);

	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.combat.damage.taken";
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.COMBAT.DAMAGE.TAKEN";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			// Absolute values are used, so amount -10 with overOrUnderflow -4 gives overflow 4 and
			// amt 6.
			int causeType=((JSONObject)metricData).getInt("causeType"),overflow=Math.abs(((JSONObject)metricData).getInt("overOrUnderflow")),amt=Math.abs(((JSONObject)metricData).getInt("amount"))-overflow;
			String itemId="",statName="damage";
			JSONObject itemTypeStore,obj;
			PlayerCharacter pc;
			PlaceableItemInstance pdmg;
			initStore(itemTypeStore=getSubStore(store,"damages"),0);
			initStore(itemTypeStore,1);
			initStore(itemTypeStore,2);
			initStore(itemTypeStore,3);
			initStore(itemTypeStore,7);
			initStore(itemTypeStore,10);
			initStore(itemTypeStore,"npcs");
			initStore(itemTypeStore,"pcs");
			switch(causeType){
				case 0:
					obj=null;
					itemId=((JSONObject)metricData).get("cause") instanceof String?((JSONObject)metricData).getString("cause"):((JSONObject)metricData).getJSONObject("cause").getString("value");
					obj=((JSONObject)metricData).get("cause") instanceof String?null:((JSONObject)metricData).getJSONObject("cause");
					updateCause(itemTypeStore,statName,0,itemId,amt,overflow,obj);
					break;
				case 1:
					// For this cause type, cause must be an Account object, and the damage is
					// keyed by its account name.
					updateCause(itemTypeStore,statName,1,((Account)((JSONObject)metricData).get("cause")).getAccountName(),amt,overflow);
					break;
				case 2:
					// The cause goes to viaItemUse unchanged, with no receiver added.
					viaItemUse(itemTypeStore,statName,"2",((JSONObject)metricData).get("cause"),amt,overflow);
					break;
				case 3:
					// The null check guards the id; an absent key would throw instead, and the
					// whole event is dropped and logged.
					if((itemId=((JSONObject)metricData).getString("cause"))==null){
						itemId="NONE";
					}
					updateCause(itemTypeStore,statName,3,itemId,amt,overflow);
					break;
				case 7:
					viaItemUse(itemTypeStore,statName,"7",((JSONObject)metricData).get("cause"),amt,overflow);
					break;
				case 10:
					pdmg=(PlaceableItemInstance)((JSONObject)metricData).get("cause");
					// A placed item with a recorded placer is also credited to that player by
					// name, but only if State can find the character.
					if((itemId=pdmg.getPlacer())!=null){
						if((pc=State.instance().findCharacter(itemId))!=null){
							causePC(itemTypeStore,statName,pc.getName(),amt,overflow);
						}
					}
					// The item id entry is updated whether or not a placer was credited, so one
					// event can count in both places.
					updateCause(itemTypeStore,statName,10,pdmg.getItemDef().getItemId(),amt,overflow);
					break;
				default:
					break;
			}
			// Reached for every cause type, including unknown ones; an exception anywhere above
			// skips it and is logged.
			updateTotals(store,statName,amt,overflow);
			callListeners(store,metricData);
		}
		catch(Exception e){
			logger.error("Failed to handle damage taken metric",e);
		}
	}
	
}
