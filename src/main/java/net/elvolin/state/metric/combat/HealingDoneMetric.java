/*
 * Records healing done, broken down by the kind of cause. handleMetric reads causeType, amount and
 * overOrUnderflow from a JSONObject payload and prepares the "healings" sub-store with slots for
 * cause types 0, 1, 2, 3, 4, 7, 10 and for "npcs" and "pcs". It routes each event to updateCause
 * or viaItemUse, then updates the "healing" totals and calls the listeners. Type 4 is passive
 * regeneration, counted under one fixed key.
 */
package net.elvolin.state.metric.combat;

import net.elvolin.state.character.CharacterIdentifier;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.metric.BaseEnumeratedCausesMetric;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class HealingDoneMetric.
 */
public class HealingDoneMetric extends BaseEnumeratedCausesMetric{

	/** The logger. */
	private Logger logger;
	
	/**
	 * Instantiates a new healing done metric.
	 */
	public HealingDoneMetric(){
		this.logger=LoggerFactory.getLogger(HealingDoneMetric.class);
	}
	
	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.combat.healing.done";
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.COMBAT.HEALING.DONE";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			// Unlike the damage metrics, these values are used as given, without absolute values:
			// amount 20 with overOrUnderflow 5 gives amt 15.
			int causeType=((JSONObject)metricData).getInt("causeType"),overflow=((JSONObject)metricData).getInt("overOrUnderflow"),amt=((JSONObject)metricData).getInt("amount")-overflow;
			String itemId="",statName="healing";
			JSONObject itemTypeStore,obj;
			CharacterIdentifier receiver;
			Object causeActual;
			// Slot 4 is prepared only here, for the passive-regeneration case below.
			initStore(itemTypeStore=getSubStore(store,"healings"),0);
			initStore(itemTypeStore,1);
			initStore(itemTypeStore,2);
			initStore(itemTypeStore,3);
			initStore(itemTypeStore,7);
			initStore(itemTypeStore,10);
			initStore(itemTypeStore,4);
			initStore(itemTypeStore,"npcs");
			initStore(itemTypeStore,"pcs");
			switch(causeType){
				case 0:
					obj=null;
					// A string cause is the id itself; an object cause supplies its "value" field
					// as the id and is also passed on whole as extra data.
					itemId=((JSONObject)metricData).get("cause") instanceof String?((JSONObject)metricData).getString("cause"):((JSONObject)metricData).getJSONObject("cause").getString("value");
					obj=((JSONObject)metricData).get("cause") instanceof String?null:((JSONObject)metricData).getJSONObject("cause");
					updateCause(itemTypeStore,statName,0,itemId,amt,overflow,obj);
					break;
				case 1:
					// Character heals are keyed by the receiver's character id.
					receiver=new CharacterIdentifier(((JSONObject)metricData).getJSONObject("receiver"));
					if(receiver.toString()!=null){
						updateCause(itemTypeStore,statName,1,net.elvolin.state.character.Character.characterId(receiver.toString()),amt,overflow);
					}
					else{
						logger.error("Receiver is null!",((JSONObject)metricData).getJSONObject("receiver").toString());
					}
					break;
				case 2:
					receiver=new CharacterIdentifier(((JSONObject)metricData).getJSONObject("receiver"));
					if(receiver.toString()!=null){
						// Object causes are tagged with the receiver before they are recorded: an
						// item-use object gets the character, and a JSON cause gets a "receiver"
						// field.
						causeActual=((JSONObject)metricData).get("cause");
						if(causeActual instanceof CharacterItemUse){
							((CharacterItemUse)causeActual).setReceiver(receiver.getCharacter());
						}
						else if(causeActual instanceof JSONObject){
							((JSONObject)causeActual).put("receiver",receiver.toString());
						}
						else if(causeActual instanceof String){
							net.elvolin.state.character.Character.characterId(receiver.toString());
						}
						// The cause read from the payload is passed on, so a string cause arrives
						// as it was sent and object causes carry the receiver tag.
						viaItemUse(itemTypeStore,statName,"2",((JSONObject)metricData).get("cause"),amt,overflow);
					}
					else{
						logger.error("Receiver is null!",((JSONObject)metricData).getJSONObject("receiver").toString());
					}
					break;
				case 3:
					// The null check guards the id; an absent key would throw instead, and the
					// catch logs and drops the event.
					if((itemId=((JSONObject)metricData).getString("cause"))==null){
						itemId="NONE";
					}
					updateCause(itemTypeStore,statName,3,itemId,amt,overflow);
					break;
				case 4:
					// All regeneration shares one key, so its count and amount build up in a
					// single entry.
					updateCause(itemTypeStore,statName,4,"Passive Regen",amt,overflow);
					break;
				case 7:
					receiver=new CharacterIdentifier(((JSONObject)metricData).getJSONObject("receiver"));
					if(receiver.toString()!=null){
						// The tagging here is the same as for cause type 2.
						causeActual=((JSONObject)metricData).get("cause");
						if(causeActual instanceof CharacterItemUse){
							((CharacterItemUse)causeActual).setReceiver(receiver.getCharacter());
						}
						else if(causeActual instanceof JSONObject){
							((JSONObject)causeActual).put("receiver",receiver.toString());
						}
						else if(causeActual instanceof String){
							net.elvolin.state.character.Character.characterId(receiver.toString());
						}
						viaItemUse(itemTypeStore,statName,"7",((JSONObject)metricData).get("cause"),amt,overflow);
					}
					else{
						logger.error("Receiver is null!",((JSONObject)metricData).getJSONObject("receiver").toString());
					}
					break;
				case 10:
					// For this cause type, cause must be a PlaceableItemInstance object, keyed by
					// its item definition id.
					itemId=((PlaceableItemInstance)((JSONObject)metricData).get("cause")).getItemDef().getItemId();
					updateCause(itemTypeStore,statName,10,itemId,amt,overflow);
					break;
				default:
					break;
			}
			// Every cause type reaches this point, including unknown ones; any exception above is
			// logged and skips the totals and listeners.
			updateTotals(store,statName,amt,overflow);
			callListeners(store,metricData);
		}
		catch(Exception e){
			logger.error("Failed to handle healing metric",e);
		}
	}

}
