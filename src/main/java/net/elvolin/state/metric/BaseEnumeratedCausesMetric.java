/*
 * Provides static helpers that metric subclasses use to tally events into nested org.json objects,
 * keyed by what caused them. Each tally record holds three counters: "total" counts events, a
 * caller-named column (totalColId) sums the amount passed as total, and "overkill" sums overkill.
 * getCause and updateCause address records as store[causeId][name], and causePC and causeNPC fix
 * causeId to "pcs" or "npcs". viaItemUse adds per-item records under store[key], each with a
 * nested "characters" map, and updateTotals keeps the same three counters at the top level of a
 * store. The helpers create missing keys lazily and change the passed store in place.
 */
package net.elvolin.state.metric;

import net.elvolin.state.character.Character;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseEnumeratedCausesMetric extends Metric {
	protected static void  initStore(JSONObject store,int id) {
		initStore(store,String.valueOf(id),null);
	}
	
	protected static void  initStore(JSONObject store,String id) {
		initStore(store,id,null);
	}
	
	protected static void  initStore(JSONObject store,int id,Object initialIfNot) {
		initStore(store,String.valueOf(id),initialIfNot);
	}
	
	/**
	 * Puts the value only when id is absent, so an existing entry, even one of another type, is
	 * left as it is; a null initial value becomes a new empty object.
	 */
	protected static void  initStore(JSONObject store,String id,Object initialIfNot) {
		if(!store.has(id)) {
			if(initialIfNot == null) {
				initialIfNot = (Object)(new JSONObject());
			}
			
			store.put(id,initialIfNot);
		}
	}
	
	/**
	 * Unlike initStore this returns the child; if storeId already holds a value that is not an
	 * object, getJSONObject throws JSONException.
	 */
	protected static JSONObject getSubStore(JSONObject parentStore,String storeId) {
		if(!parentStore.has(storeId)) {
			parentStore.put(storeId,new JSONObject());
		}
		
		return parentStore.getJSONObject(storeId);
	}
	
	protected static JSONObject getCause(JSONObject colStore,String totalColId,int causeId,String causeName) {
		return getCause(colStore,totalColId,causeId,causeName,null);
	}
	
	protected static JSONObject getCause(JSONObject colStore,String totalColId,int causeId,String causeName,JSONObject causeStats) {
		return getCause(colStore,totalColId,String.valueOf(causeId),causeName,causeStats);
	}
	
	protected static JSONObject getCause(JSONObject colStore,String totalColId,String causeId,String causeName) {
		return getCause(colStore,totalColId,causeId,causeName,null);
	}
	
	/**
	 * Creates both levels on demand: colStore[causeId] as an object and
	 * colStore[causeId][causeName] as a record seeded by initializeCause; once the record exists,
	 * later causeStats arguments are ignored.
	 */
	protected static JSONObject getCause(JSONObject colStore,String totalColId,String causeId,String causeName,JSONObject causeStats) {
		if(!colStore.has(causeId)) {
			colStore.put(causeId,new JSONObject());
		}
		
		if(!colStore.getJSONObject(causeId).has(causeName)) {
			colStore.getJSONObject(causeId).put(causeName,BaseEnumeratedCausesMetric.initializeCause(causeStats,totalColId));
		}
		
		return colStore.getJSONObject(causeId).getJSONObject(causeName);
	}
	
	/**
	 * The given object is changed and returned, and the three counters are reset to 0 even if init
	 * already had them, so extra stat columns survive but counts do not.
	 */
	protected static JSONObject initializeCause(JSONObject init,String totalColId) {
		if(init == null) {
			init = new JSONObject();
		}
		init.put("total",0);
		init.put(totalColId,0);
		init.put("overkill",0);
		
		return init;
	}
	
	protected static JSONObject causePC(JSONObject store,String totalColId,String name,int total,int overkill) {
		return updateCause(store,totalColId,"pcs",name,total,overkill);
	}
	
	protected static JSONObject causeNPC(JSONObject store,String totalColId,String name,int total,int overkill) {
		return updateCause(store,totalColId,"npcs",name,total,overkill);
	}
	
	protected static JSONObject updateCause(JSONObject store,String totalColId,int causeId,String name,int total,int overkill,JSONObject statColsUpdate) {
		return updateCause(store,totalColId,String.valueOf(causeId),name,total,overkill,statColsUpdate);
	}
	
	protected static JSONObject updateCause(JSONObject store,String totalColId,int causeId,String name,int total,int overkill) {
		return updateCause(store,totalColId,String.valueOf(causeId),name,total,overkill);
	}
	
	protected static JSONObject updateCause(JSONObject store,String totalColId,String causeId,String name,int total,int overkill) {
		return updateCause(store,totalColId,causeId,name,total,overkill,null);
	}
	
	/**
	 * Counts one event and adds the amounts: with totalColId "damage", total 10 and overkill 0,
	 * the record {total:2, damage:30, overkill:5} becomes {total:3, damage:40, overkill:5}.
	 * Columns in statColsUpdate are copied over and replace old values rather than adding to them.
	 */
	protected static JSONObject updateCause(JSONObject store,String totalColId,String causeId,String name,int total,int overkill,JSONObject statColsUpdate) {
		// getCause is called without seed stats here, so a new record starts with only the three
		// counters before statColsUpdate is applied.
		JSONObject cause = BaseEnumeratedCausesMetric.getCause(store,totalColId,causeId,name);
       
		cause.put("total",cause.getInt("total") + 1);
		cause.put(totalColId,cause.getLong(totalColId) + total);
		cause.put("overkill",cause.getLong("overkill") + overkill);
		
		if(statColsUpdate != null) {
			JSONArray statsCols = statColsUpdate.names();
			
			for(int i=0;i<statsCols.length();i++) {
				cause.put(statsCols.getString(i),statColsUpdate.get(statsCols.getString(i)));
			}
		}
		
		return cause;
	}
	
	/**
	 * Accepts a CharacterItemUse, a JSONObject with "id", "applier" and an optional "receiver"
	 * character string, or a bare item id String. Only the CharacterItemUse form sets applier, so
	 * only that form also tallies the applier under "pcs" or "npcs".
	 */
	protected static void viaItemUse(JSONObject store,String totalColId,String key,Object updateDataObj,int total,int overkill) {
		String itemDef = null;
		Object characterThatApplied = null;
		String recipientName = null;
		String recipientType = null;
		
		Character applier = null;
		String applierName = null;
		String applierType = null;
		
		if(updateDataObj instanceof CharacterItemUse) {
			itemDef = ((CharacterItemUse)updateDataObj).getItem().getItemId();
			applier = ((CharacterItemUse)updateDataObj).getCharacter();
			
			// A character that is not a PlayerCharacter is treated as an NPC and named by its NPC
			// definition.
			applierName = applier instanceof PlayerCharacter ? ((PlayerCharacter)applier).getName() : ((NonPlayerCharacter)applier).getNpcDef();
			applierType = (applier instanceof PlayerCharacter ? "PC" : "NPC");
			
			Character recipient = null;
			
			if((recipient = ((CharacterItemUse)updateDataObj).getReceiver()) != null) {
				recipientName = (recipient instanceof PlayerCharacter ? ((PlayerCharacter)recipient).getName() : ((NonPlayerCharacter)recipient).getNpcDef());
				recipientType = (recipient instanceof PlayerCharacter ? "PC" : "NPC");
			}
		} else if(updateDataObj instanceof JSONObject) {
			itemDef = ((JSONObject)updateDataObj).getString("id");
			
			applierName = Character.characterIdentifier(((JSONObject)updateDataObj).getString("applier"));
			applierType = Character.characterType(((JSONObject)updateDataObj).getString("applier"));
			
			if(((JSONObject)updateDataObj).has("receiver")) {
				recipientName = Character.characterIdentifier(((JSONObject)updateDataObj).getString("receiver"));
				recipientType = Character.characterType(((JSONObject)updateDataObj).getString("receiver"));
			}
		} else if(updateDataObj instanceof String) {
			itemDef = (String)updateDataObj;
		}
		
		if(updateDataObj != null) {
			if(applier != null) {				
				if(applier instanceof PlayerCharacter) {
					BaseEnumeratedCausesMetric.causePC(store,totalColId,((PlayerCharacter)applier).getName(),total,overkill);
				}
				else if(applier instanceof NonPlayerCharacter) {
					BaseEnumeratedCausesMetric.causeNPC(store,totalColId,((NonPlayerCharacter)applier).getNpcDef(),total,overkill);
				}
			}
			
			// store[key] must already be an object, for example one set up with initStore, because
			// getJSONObject throws otherwise; the item record under it is created on first use.
			if(store.getJSONObject(key).has(itemDef)) {
				JSONObject cause = store.getJSONObject(key).getJSONObject(itemDef);
				JSONObject characters = cause.getJSONObject("characters");
				
				cause.put("total",cause.getInt("total") + 1);
				cause.put(totalColId,cause.getLong(totalColId) + total);
				cause.put("overkill",cause.getLong("overkill") + overkill);
				
				// Applier and recipient each get their own entry in "characters", keyed by name
				// and tagged "PC" or "NPC", with the same three counters as the item record.
				if(applierName != null && applierType != null) {
					if(characters.has(applierName)) {
						characters.getJSONObject(applierName).put("total",characters.getJSONObject(applierName).getInt("total") + 1);
						characters.getJSONObject(applierName).put(totalColId,characters.getJSONObject(applierName).getLong(totalColId) + total);
						characters.getJSONObject(applierName).put("overkill",characters.getJSONObject(applierName).getLong("overkill") + overkill);
					} else {
						JSONObject character = new JSONObject();
						
						character.put("type",applierType);
						character.put("total",1);
						character.put(totalColId,total);
						character.put("overkill",overkill);
						
						characters.put(applierName,character);
					}
				}
				
				if(recipientName != null && recipientType != null) {
					if(characters.has(recipientName)) {
						characters.getJSONObject(recipientName).put("total",characters.getJSONObject(recipientName).getInt("total") + 1);
						characters.getJSONObject(recipientName).put(totalColId,characters.getJSONObject(recipientName).getLong(totalColId) + total);
						characters.getJSONObject(recipientName).put("overkill",characters.getJSONObject(recipientName).getLong("overkill") + overkill);
					} else {
						JSONObject character = new JSONObject();
						
						character.put("type",recipientType);
						character.put("total",1);
						character.put(totalColId,total);
						character.put("overkill",overkill);
						
						characters.put(recipientName,character);
					}
				}
			} else {
				// A first use builds the item record with count 1 and the given amounts, which
				// matches what the update branch would hold after one call.
				JSONObject obj = new JSONObject();
				JSONObject character = new JSONObject();
				JSONObject characters = new JSONObject();
				
				obj.put("total",1);
				obj.put(totalColId,total);
				obj.put("overkill",overkill);
				obj.put("characters",characters);
				
				if(applierName != null && applierType != null) {
					characters.put(applierName,character);
					character.put("type",applierType);
					character.put("total",1);
					character.put(totalColId,total);
					character.put("overkill",overkill);
				}
				
				if(recipientName != null && recipientType != null) {
					// A fresh object is needed here; reusing the applier's object would make both
					// names share one set of counters.
					character = new JSONObject();
					characters.put(recipientName,character);
					character.put("type",recipientType);
					character.put("total",1);
					character.put(totalColId,total);
					character.put("overkill",overkill);
				}
				
				store.getJSONObject(key).put(itemDef,obj);
			}
		}
	}
	
	/**
	 * Each counter is created at 0 when missing before it is updated, so a store needs no prior
	 * setup; "total" grows by one per call, while totalColId and "overkill" sum the amounts.
	 */
	protected static void updateTotals(JSONObject store,String totalColId,int total,int overkill) {
		if(!store.has("total")) {
			store.put("total",0);
		}
		
		store.put("total",store.getInt("total") + 1);
		
		if(!store.has(totalColId)) {
			store.put(totalColId,0);
		}
		
		store.put(totalColId,store.getLong(totalColId) + total);
		
		if(!store.has("overkill")) {
			store.put("overkill",0);
		}
		
		store.put("overkill",store.getLong("overkill") + overkill);
	}
}
