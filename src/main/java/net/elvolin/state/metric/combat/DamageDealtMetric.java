/*
 * Records damage dealt, broken down by the kind of cause. handleMetric reads causeType, amount and
 * overOrUnderflow from a JSONObject payload and prepares the "damages" sub-store with slots for
 * cause types 0, 1, 2, 3, 7, 10 and for "npcs" and "pcs". It then chooses a key for the event by
 * cause type and passes it to updateCause or viaItemUse, and afterwards updates the store totals
 * and calls the listeners. Any exception is logged and ends the event, skipping the totals and
 * listeners.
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
 * The Class DamageDealtMetric.
 */
public class DamageDealtMetric extends BaseEnumeratedCausesMetric{

	/** The logger. */
	private Logger logger;
	
	/**
	 * Instantiates a new damage dealt metric.
	 */
	public DamageDealtMetric(){
		this.logger=LoggerFactory.getLogger(DamageDealtMetric.class);
	}
	
	/** {@inheritDoc} */
	@Override
	public String getMetricNamespace(){
		return "core.metric.combat.damage.dealt";
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricId(){
		return "CORE.METRIC.COMBAT.DAMAGE.DEALT";
	}

	/** {@inheritDoc} */
	@Override
	public void handleMetric(JSONObject store,Object metricData){
		try{
			// Both values are made non-negative before the subtraction, so the sign of the payload
			// does not matter: amount -12 with overOrUnderflow 3 gives overflow 3 and amt 9.
			int causeType=((JSONObject)metricData).getInt("causeType"),overflow=Math.abs(((JSONObject)metricData).getInt("overOrUnderflow")),amt=Math.abs(((JSONObject)metricData).getInt("amount"))-overflow;
			String itemId="",statName="damage";
			JSONObject itemTypeStore;
			CharacterIdentifier receiver;
			Object causeActual;
			// The slots are prepared on every event, including events whose cause type the switch
			// ignores.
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
					JSONObject obj=null;
					// cause is either a plain string id or an object whose "value" field holds the
					// id; only the object form is passed on as extra data.
					itemId=((JSONObject)metricData).get("cause") instanceof String?((JSONObject)metricData).getString("cause"):((JSONObject)metricData).getJSONObject("cause").getString("value");
					obj=((JSONObject)metricData).get("cause") instanceof String?null:((JSONObject)metricData).getJSONObject("cause");
					updateCause(itemTypeStore,statName,0,itemId,amt,overflow,obj);
					break;
				case 1:
					// Character causes are keyed by the receiver's character id, not by the cause
					// field.
					receiver=new CharacterIdentifier(((JSONObject)metricData).getJSONObject("receiver"));
					if(receiver.toString()!=null){
						updateCause(itemTypeStore,statName,1,net.elvolin.state.character.Character.characterId(receiver.toString()),amt,overflow);
						System.out.println(((JSONObject)metricData).get("cause"));
					}
					else{
						logger.error("Receiver is null!",((JSONObject)metricData).getJSONObject("receiver").toString());
					}
					break;
				case 2:
					receiver=new CharacterIdentifier(((JSONObject)metricData).getJSONObject("receiver"));
					if(receiver.toString()!=null){
						// Before viaItemUse sees the cause, it is tagged with the receiver: an
						// item-use object gets the receiver's character, a JSON cause gets a
						// "receiver" field, and a string cause is replaced by the receiver's
						// character id.
						causeActual=((JSONObject)metricData).get("cause");
						if(causeActual instanceof CharacterItemUse){
							((CharacterItemUse)causeActual).setReceiver(receiver.getCharacter());
						}
						else if(causeActual instanceof JSONObject){
							((JSONObject)causeActual).put("receiver",receiver.toString());
						}
						else if(causeActual instanceof String){
							causeActual=net.elvolin.state.character.Character.characterId(receiver.toString());
						}
						viaItemUse(itemTypeStore,statName,"2",causeActual,amt,overflow);
					}
					else{
						logger.error("Receiver is null!",((JSONObject)metricData).getJSONObject("receiver").toString());
					}
					break;
				case 3:
					// The null check guards the id; an absent key would throw instead, and the
					// catch logs and drops the whole event.
					if((itemId=((JSONObject)metricData).getString("cause"))==null){
						itemId="NONE";
					}
					updateCause(itemTypeStore,statName,3,itemId,amt,overflow);
					break;
				case 7:
					receiver=new CharacterIdentifier(((JSONObject)metricData).getJSONObject("receiver"));
					if(receiver.toString()!=null){
						// The object cases are tagged the same way as for cause type 2.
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
						// The cause is read again from the payload, so a string cause reaches
						// viaItemUse as it was sent, while object causes carry the receiver added
						// above.
						viaItemUse(itemTypeStore,statName,"7",((JSONObject)metricData).get("cause"),amt,overflow);
					}
					else{
						logger.error("Receiver is null!",((JSONObject)metricData).getJSONObject("receiver").toString());
					}
					break;
				case 10:
					// For this cause type the payload must hold a PlaceableItemInstance object,
					// not JSON; its item definition id is the key, and any other type throws into
					// the catch.
					itemId=((PlaceableItemInstance)((JSONObject)metricData).get("cause")).getItemDef().getItemId();
					updateCause(itemTypeStore,statName,10,itemId,amt,overflow);
					break;
				default:
					break;
			}
			// Runs for every cause type, including unknown ones that the default case skips.
			updateTotals(store,statName,amt,overflow);
			callListeners(store,metricData);
		}
		catch(Exception e){
			logger.error("Failed to handle damage dealt metric",e);
		}
	}
	
}
