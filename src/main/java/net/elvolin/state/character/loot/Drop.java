/*
 * Holds one loot-table entry: a drop chance, a list of ItemDrop entries and an optional currency
 * range, all read from JSON and written back by toJSONObject. The currency class is looked up by
 * name from the world's CURRENCY subsystem and created by reflection. This happens when the low
 * and high bounds are parsed and again each time getCurrency rolls an amount. The constructor
 * swallows any parsing exception.
 */
package net.elvolin.state.character.loot;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.currency.ICurrency;

import org.json.JSONArray;
import org.json.JSONObject;

public class Drop implements JSONObjectSerializable, ToBinary{
	/**
	 * Package-private so that ChanceComparator can read it directly when it orders drops.
	 */
	double chance;
	private List items;
	private ICurrency minCurrency,maxCurrency;
	
	public Drop(JSONObject jsonObject){
		try{
			fromJSONObject(jsonObject);
		}catch(Exception e){}
	}
	
	public boolean hasCurrency(){
		return minCurrency != null;
	}
	
	/**
	 * Returns a new currency object with a random amount between low and high on each call, or
	 * null when no range was parsed or any step throws. With low 10 and high 30 the span is 20, a
	 * random 0.25 rounds to 5, and the result is 15.
	 */
	public ICurrency getCurrency(){
		ICurrency currency = null;
		
		if(hasCurrency()){
			try{
				currency = (ICurrency)LootTable.class.getClassLoader().loadClass(State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY")).newInstance();
				
				long span = (maxCurrency.toPrimitive() - minCurrency.toPrimitive());
				
				span = Math.round(State.instance().getWorld().getRandom().nextDouble()*span);
				
				currency.fromPrimitive(span + minCurrency.toPrimitive());
			}catch(Exception e){}
		}
		
		return currency;
	}
	
	public double getChance() {
		return chance;
	}
	
	public final List getItems() {
		return items;
	}
	
	@Override
	public byte[] toBytes() {
		return null;
	}

	@Override
	public void fromJSONObject(JSONObject jsonObject) {
		chance      = jsonObject.getDouble("chance");
		items = new ArrayList();
		
		if(jsonObject.has("items")){
			for(int i=0;i < jsonObject.getJSONArray("items").length();i++){
				items.add(new ItemDrop(jsonObject.getJSONArray("items").getJSONObject(i)));
			}
		}

		if(jsonObject.has("currency")){
			try{
				minCurrency = (ICurrency)LootTable.class.getClassLoader().loadClass(State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY")).newInstance();
				maxCurrency = (ICurrency)LootTable.class.getClassLoader().loadClass(State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY")).newInstance();
				
				minCurrency.fromPrimitive(jsonObject.getJSONObject("currency").getLong("low"));
				maxCurrency.fromPrimitive(jsonObject.getJSONObject("currency").getLong("high"));
				
				// Returning here keeps the parsed bounds. Any failure above falls through and
				// clears both, so hasCurrency reports false instead of a half-set range.
				return;
			}catch(Exception e){}
		}
		
		minCurrency = null;
		maxCurrency = null;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject dropObj = new JSONObject();
		
		dropObj.put("chance", chance);
		
		if(items.size() > 0){
			JSONArray itemsArr = new JSONArray();
			
			dropObj.put("items",itemsArr);
			
			for(ItemDrop itemDrop : (List<ItemDrop>)items){
				itemsArr.put(itemDrop.toJSONObject());
			}
		}
		
		if(hasCurrency()){
			JSONObject currencyObj = new JSONObject();
			
			dropObj.put("currency", currencyObj);
			
			currencyObj.put("low", minCurrency.toPrimitive());
			currencyObj.put("high", maxCurrency.toPrimitive());
		}
		
		return dropObj;
	}
}
