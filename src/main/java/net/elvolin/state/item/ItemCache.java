/*
 * Holds live item instances keyed by a long id and hands out new ids from a running counter. The
 * creation methods build an ItemInstance, and only for a definition that is not non-instanced (and
 * not bypassed) give it an id, store it and call the definition's lifecycle handler with
 * itemCreated. deleteItem removes an instance and calls itemDestroyed. The cache is loaded from
 * and saved to a JSON object whose keys are the ids as decimal strings, and loading moves the
 * counter past the highest stored id.
 */
package net.elvolin.state.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemCache implements JSONObjectSerializable {
	private Logger log = LoggerFactory.getLogger(ItemCache.class);
	
	/**
	 * Replaced wholesale by fromJSONObject, so loading discards anything stored before.
	 */
	private Map<Long,ItemInstance> items;
	
	/**
	 * The next id to hand out; allocateItemInstanceId returns it and then increments it.
	 */
	private long nextItemInstanceId;
	
	/**
	 * A null argument loads as an empty cache; load errors are logged, not thrown.
	 */
	public ItemCache(JSONObject json) {
		try {
			if (json == null) {
				json = new JSONObject();
			}
			
			fromJSONObject(json);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * An unknown id does nothing; the handler runs only for an instance that was actually stored.
	 */
	public void deleteItem(long itemInstanceId) {
		ItemInstance i = items.remove(itemInstanceId);
		
		if (i != null) {
			i.getItemDef().getItemLifecycleHandler().itemDestroyed(i);
		}
	}
	
	/**
	 * The stack size is set after creation, so itemCreated sees the instance before this size is
	 * applied.
	 */
	public ItemInstance newItem(Item itemDef, int stackSize) {
		ItemInstance item = newItem(itemDef);
		
		item.setStackSize(stackSize);
		
		return item;
	}
	
	public ItemInstance newItem(Item itemDef) {
		return newItem(itemDef, false);
	}
	
	public ItemInstance newItem(
		Item itemDef, 
		JSONObject userDefinedData, 
		JSONObject placeableUserDefinedData
	) {
		return newItem(itemDef, false, userDefinedData, placeableUserDefinedData);
	}

	/**
	 * For a non-instanced definition the instance is returned bare: no quest flag, no id, not
	 * stored, no itemCreated.
	 */
	public ItemInstance newQuestItem(Item itemDef, String questId) {
		ItemInstance item = new ItemInstance();
		
		item.setItemDef(itemDef);
		
		if (!itemDef.isNonInstanced()) {
			item.flagAsQuestItem(questId);
			item.setItemInstanceId(allocateItemInstanceId());
			
			items.put(item.getItemInstanceId(), item);
			
			item.getItemDef().getItemLifecycleHandler().itemCreated(item);
		}
		
		return item;
	}
	
	/**
	 * Same as newQuestItem, but flags the instance with a dungeon id instead of a quest id.
	 */
	public ItemInstance newDungeonItem(Item itemDef, long dungeonId) {
		ItemInstance item = new ItemInstance();
		
		item.setItemDef(itemDef);
		
		if (!itemDef.isNonInstanced()) {
			item.flagAsDungeonItem(dungeonId);
			item.setItemInstanceId(allocateItemInstanceId());
			
			items.put(item.getItemInstanceId(), item);
			
			item.getItemDef().getItemLifecycleHandler().itemCreated(item);
		}
		
		return item;
	}

	/**
	 * With bypass true the instance is built and returned but never given an id, stored or
	 * announced.
	 */
	public ItemInstance newItem(Item itemDef, boolean bypass) {
		return newItem(itemDef, bypass, null, null);
	}
	
	public ItemInstance newItem(
		Item itemDef, 
		boolean bypass, 
		JSONObject userDefinedData, 
		JSONObject placeableUserDefinedData
	) {
		ItemInstance item = new ItemInstance();
		
		item.setItemDef(itemDef);
		
		// User data is attached before itemCreated runs, so the handler can see it.
		if (userDefinedData != null) {
			item.setUserDefinedData(userDefinedData);
		}
		
		if (placeableUserDefinedData != null) {
			item.setPlaceableUserDefinedData(placeableUserDefinedData);
		}
		
		if (!itemDef.isNonInstanced() && !bypass) {
			item.setItemInstanceId(allocateItemInstanceId());
			
			items.put(item.getItemInstanceId(), item);
			
			item.getItemDef().getItemLifecycleHandler().itemCreated(item);
		}
		
		return item;
	}
	
	public ItemInstance newItem(String itemDefId) {
		return newItem(itemDefId, false);
	}
	
	public ItemInstance newItem(String itemDefId, boolean bypass) {
		ItemInstance item = null;
		
		// The prefix is six characters, so substring(6) builds an ad hoc Item from the text after
		// it rather than from the loaded definitions.
		if (itemDefId.startsWith("MACRO:")) {
			item = newItem(new Item(itemDefId.substring(6)));
		} else if (State.instance().getWorld().getItemDefinitions().itemDefExists(itemDefId)) {
			// The id may carry a count, e.g. "ORE|4" gives stack size 4; it is applied only when
			// positive and the definition is stackable.
			ItemDefinitions.ItemDefAndStackSize idtss = State.instance().getWorld().getItemDefinitions().getItemDefAndStackSize(itemDefId);
			
			item = newItem(idtss.item, bypass);
			
			if (idtss.stackSize > 0 && item != null && item.getItemDef().isStackable()) {
				item.setStackSize(idtss.stackSize);
			}
		} else {
			// An unknown definition id is logged and null is returned.
			log.error("newItem() called for item definition '{}', which does not exist!", itemDefId);
		}
		
		return item;
	}
	
	private long allocateItemInstanceId() {
		// Post-increment: the current value is handed out and the counter moves on by one.
		return nextItemInstanceId++;
	}
	
	public ItemInstance getItemInstance(long itemInstanceId) {
		return items.get(itemInstanceId);
	}
	
	/**
	 * A null type gives an empty list; the result is a new list in the HashMap's iteration order,
	 * which is unspecified.
	 */
	public final List<ItemInstance> listItemsOfType(String itemType) {
		List<ItemInstance> i = new ArrayList<ItemInstance>();
		
		if (itemType != null) {
			for (ItemInstance it : items.values()) {
				if (itemType.equals(it.getItemDef().getItemType())) {
					i.add(it);
				}
			}
		}
		
		return i;
	}

	/**
	 * Both type and subtype must be non-null and equal to the definition's values; otherwise the
	 * list is empty.
	 */
	public final List<ItemInstance> listItemsOfSubType(String itemType, String itemSubType) {
		List<ItemInstance> i = new ArrayList<ItemInstance>();
		
		if (itemType != null && itemSubType != null) {
			for (ItemInstance it : items.values()) {
				if (itemType.equals(it.getItemDef().getItemType()) && itemSubType.equals(it.getItemDef().getItemSubType())) {
					i.add(it);
				}
			}
		}
		
		return i;
	}
	
	public List<ItemInstance> listItemsWithUserDefinedData() {
		List<ItemInstance> i = new ArrayList<ItemInstance>();
		
		for (ItemInstance it : items.values()) {
			if (it.hasUserDefinedData()) {
				i.add(it);
			}
		}
		
		return i;
	}
	
	public List<ItemInstance> listItemsWithPlaceableUserDefinedData() {
		List<ItemInstance> i = new ArrayList<ItemInstance>();
		
		for (ItemInstance it : items.values()) {
			if (it.hasPlaceableUserDefinedData()) {
				i.add(it);
			}
		}
		
		return i;
	}
	
	@Override
	public void fromJSONObject(JSONObject json) {
		items = new HashMap<Long,ItemInstance>();
		
		nextItemInstanceId = 1l;
		
		Iterator<String> itemId = json.keys();
		
		while (itemId.hasNext()) {
			String itemIdVal = itemId.next();
			
			// A non-numeric key throws out of this method, so the constructor's catch logs it and
			// the remaining keys are not loaded.
			long iid = Long.parseLong(itemIdVal);
			
			if (iid > nextItemInstanceId) {
				nextItemInstanceId = iid;
			}
			
			try {
				items.put(iid, new ItemInstance(json.getJSONObject(itemIdVal)));
			} catch (Exception e) {
				log.error("ItemInstance {} could not be loaded.", itemIdVal);
			}
		}
		
		log.info("ItemCache initialized with {} entries.", items.size());
		
		// The counter ends one past the highest key: keys 3 and 7 give 8, and an empty object
		// gives 2, since the counter starts at 1.
		nextItemInstanceId++;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		for (long itemId : items.keySet()) {
			// Keys are written as decimal strings so fromJSONObject can parse them back with
			// Long.parseLong.
			json.put(String.valueOf(itemId), items.get(itemId).toJSONObject());
		}
		
		return json;
	}
}
