/*
 * Registry of item definitions keyed by item id, loaded from a JSON array plus any ids that mods
 * add and the array does not already define. After loading it stores an MD5 hash of its JSON form,
 * and it can also write itself as a count-prefixed binary record. Lookups accept ids with a "|"
 * suffix, which getItemDefAndStackSize turns into a stack size. Static helpers merge pending edits
 * into a definition array and save duplicated definitions to items.json.
 */
package net.elvolin.state.item;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.Server;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemDefinitions implements
	Hashable,
	JSONArraySerializable,
	ToBinary {
	
	/**
	 * Used when the world config has no item.death.penalty value, or when reading the config
	 * throws.
	 */
	public static final double DEFAULT_DEATH_PENALTY = 0.1d;
	
	private Logger log = LoggerFactory.getLogger(ItemDefinitions.class);
	
	private Map<String,Item> items;
	
	private double deathPenalty;
	
	/**
	 * When true, fromJSONArray loads only entries whose placeable field is true.
	 */
	private boolean placeableOnly;
	
	/**
	 * Set only in fromJSONArray; later setItem or duplicateItem calls leave it unchanged.
	 */
	private String md5Hash;
	
	/**
	 * If reading the world config throws, the penalty falls back to the default and only placeable
	 * definitions are loaded.
	 */
	public ItemDefinitions(JSONArray json) {
		try {
			deathPenalty = State.instance().getWorld().getWorldConfigProperty("item.death.penalty", DEFAULT_DEATH_PENALTY);
			
			placeableOnly = false;
		} catch (Exception e) {
			deathPenalty = DEFAULT_DEATH_PENALTY;
			
			placeableOnly = true;
		}
		
		try {
			fromJSONArray(json);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	public void setItemDef(JSONObject json) {
		setItem(new Item(json));
	}

	public void setItem(Item item) {
		// An item whose id is already present replaces the earlier definition.
		items.put(item.getItemId(), item);
	}
	
	public double getDeathPenalty() {
		return deathPenalty;
	}

	public final Collection<Item> listItemDefinitions() {
		// Returns the map's live value view, not a copy.
		return items.values();
	}
	
	public Item getItemDef(String itemId) {
		// Only the part before the first "|" is used as the key, so "ORE|3" looks up "ORE".
		return items.get(itemId.indexOf("|") >= 0 ? itemId.split("\\|")[0] : itemId);
	}
	
	public boolean itemDefExists(String itemId) {
		return items.containsKey(itemId.indexOf("|") >= 0 ? itemId.split("\\|")[0] : itemId);
	}
	
	public List<Item> getItemDefs(String itemType) {
		List<Item> i = new ArrayList<Item>();
		
		for (Item it : items.values()) {
			if (itemType.equals(it.getItemType())) {
				i.add(it);
			}
		}
		
		return i;
	}
	
	public List<Item> getTilledCrops() {
		List<Item> i = new ArrayList<Item>();
		
		for (Item it : items.values()) {
			try {
				// Matches CROP definitions whose layerRestriction holds exactly one entry equal to
				// 6; definitions with malformed props are skipped by the empty catch.
				if (
					"CROP".equals(it.getItemType()) && 
					it.getProps().has("layerRestriction") &&
					it.getProps().getJSONArray("layerRestriction").length() == 1 &&
					it.getProps().getJSONArray("layerRestriction").getInt(0) == 6
				) {
					i.add(it);
				}
			} catch (Exception e) {
				
			}
		}
		
		return i;
	}
	
	public List<Item> getNonCookingCraftingStations() {
		List<Item> i = new ArrayList<Item>();
		
		for (Item it : items.values()) {
			// Same as getCraftingStations but leaves out the ids CRAFT.CAMPFIRE and CRAFT.OVEN.
			if (it.isCraftingStation() && !it.getItemId().equals("CRAFT.CAMPFIRE") && !it.getItemId().equals("CRAFT.OVEN")) {
				i.add(it);
			}
		}
		
		return i;
	}
	
	public List<Item> getCraftingStations() {
		List<Item> i = new ArrayList<Item>();
		
		for (Item it : items.values()) {
			if (it.isCraftingStation()) {
				i.add(it);
			}
		}
		
		return i;
	}
	
	public List<Item> getItemDefs(String itemType, String itemSubType) {
		List<Item> i = new ArrayList<Item>();
		
		for (Item it : items.values()) {
			if (itemType.equals(it.getItemType()) && itemSubType.equals(it.getItemSubType())) {
				i.add(it);
			}
		}
		
		return i;
	}
	
	public ItemDefAndStackSize getItemDefAndStackSize(String itemId) {
		String baseItemId = itemId;
		
		int stackSize = 1;
		
		// "ORE|3" gives 3; "ORE|2-5" picks a random count from FastMath.boundedRandomValue(2, 5);
		// an unparsable count keeps 1, and an unknown base id gives a null item.
		if (itemId.indexOf("|") >= 0) {
			String[] split = itemId.split("\\|");
			
			baseItemId = split[0];
			
			try {
				if (split[1].indexOf("-") >= 0) {
					String[] quantity = split[1].split("\\-");
				
					stackSize = FastMath.boundedRandomValue(Integer.parseInt(quantity[0]), Integer.parseInt(quantity[1]));
				} else {
					stackSize = Integer.parseInt(split[1]);
				}
			} catch (Exception e) {
				
			}
		}
		
		return new ItemDefAndStackSize(items.get(baseItemId), stackSize);
	}

	@Override
	public void fromJSONArray(JSONArray json) {
		items = new HashMap<String,Item>();
		
		int modItemCount = 0;
		
		int len = json.length();
		int cnt = 0;
		
		// Progress marks at the quarter points of the array length, e.g. a length of 100 gives 25,
		// 50 and 75, checked against the count of entries loaded so far.
		int[] per = new int[] {
			(len / 4), 
			(len / 2), 
			(len / 4) * 3
		};
		
		for (int i = 0; i < json.length(); i++) {
			if (!placeableOnly || (json.getJSONObject(i).has("placeable") && json.getJSONObject(i).getBoolean("placeable"))) {				
				if (cnt == per[0]) {
					Server.sendStartupProgressUpdate(0.640d, null);
				} else if (cnt == per[1]) {
					Server.sendStartupProgressUpdate(0.650d, null);
				} else if (cnt == per[2]) {
					Server.sendStartupProgressUpdate(0.660d, null);
				}
				
				cnt++;
				
				setItem(new Item(json.getJSONObject(i)));
			}
		}
		
		// A mod adds only ids that are not already present, so the array's entries take priority
		// over mods, and an earlier mod in the list takes priority over a later one.
		for (Mod m : WorldGenerator.getModCache().listMods()) {
			if (m != null) {
				for (String itemId : m.listItemIds()) {
					if (!items.containsKey(itemId)) {
						modItemCount++;
						
						setItem(new Item(m.getItem(itemId)));
					}
				}
			}
		}
		
		// The hash is taken over toJSONArray, whose order follows the HashMap's iteration.
		md5Hash = FileUtils.genMD5Hash(toJSONArray());
		
		log.info("ItemDefinitions initialized with {} entries ({} from mods).", items.size(), modItemCount);
	}

	@Override
	public JSONArray toJSONArray() {
		JSONArray json = new JSONArray();
		
		for (Item item : items.values()) {
			json.put(item.toJSONObject());
		}
		
		return json;
	}

	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream s = null;
		
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			
			s = new EnhancedDataOutputStream(o);
			
			// The record is the definition count written as a short, followed by each definition's
			// own bytes.
			s.writeShort(items.size());
			
			for (String itemId : items.keySet()) {
				s.write(items.get(itemId).toBytes());
			}
			
			return o.toByteArray();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Any error while closing is ignored; null is returned only when writing failed.
			try {				
				s.close();
			} catch (Exception e) {
				
			}
		}
		
		return null;
	}
	
	@Override
	public String getMD5Hash() {
		return md5Hash;
	}
	
	/**
	 * Merges editedItems.json into itemDefs: an entry whose itemId matches replaces it in place,
	 * others are appended. The merged definitions are written back to items.json, so the edits
	 * last, and the file is deleted. On error the array is returned as far as it got.
	 */
	public static JSONArray inheritFromEdited(JSONArray itemDefs) {
		try {
			String editedItemsPath = 
				State.instance().getWorld().getActiveWorldGen().getEtcPath() + 
					"editedItems.json";
			
			if (FileUtils.fileExists(editedItemsPath)) {
				JSONArray editedItems = FileUtils.getJSONArray(editedItemsPath);
				
				if (editedItems != null) {
					int loc;
					
					// Each edit is matched against the array as it grows, so a later edit with the
					// same itemId replaces one appended earlier.
					for (int x = 0; x < editedItems.length(); x++) {
						JSONObject o = editedItems.getJSONObject(x);
						
						loc = -1;
						
						for (int y = 0; y < itemDefs.length(); y++) {
							JSONObject ii = itemDefs.getJSONObject(y);
							
							if (ii.getString("itemId").equals(o.getString("itemId"))) {
								loc = y;
								
								break;
							}
						}
						
						if (loc == -1) {
							itemDefs.put(o);
						} else {
							// put with an index overwrites the matching entry, keeping its
							// position in the array.
							itemDefs.put(loc, o);
						}
					}
					
					FileUtils.writeJSON(State.instance().getWorld().getActiveWorldGen().getEtcPath() + "items.json", itemDefs, true);
					FileUtils.delete(editedItemsPath);
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(ItemDefinitions.class).error("Error getting edited items.", e);
		}
		
		return itemDefs;
	}
	
	public Item duplicateItem(String sourceItemId, String newItemId, String newIconId, String newName, String newDescription) throws ItemDefinitionExistsException {
		// The new id is checked like any lookup, so "NEW|2" is refused if "NEW" exists.
		if (itemDefExists(newItemId)) {
			throw new ItemDefinitionExistsException(newItemId);
		}
		
		Item source = getItemDef(sourceItemId);
		
		Item item = new Item(source.toJSONObject());
		
		item.setItemId(newItemId);
		item.setName(newName);
		item.setDescription(newDescription);
		
		// A null icon id keeps the source definition's icon.
		if (newIconId != null) {
			item.setIconId(newIconId);
		}
		
		setItem(item);
		
		return item;
	}
	
	/**
	 * Duplicates within the world generator's definitions, then writes the whole set to its etc
	 * path as items.json.
	 */
	public static Item duplicateItemWithSave(String sourceItemId, String newItemId, String newIconId, String newName, String newDescription) throws ItemDefinitionExistsException {
		ItemDefinitions idefs = WorldGenerator.getItemDefinitions();
		
		Item item = idefs.duplicateItem(sourceItemId, newItemId, newIconId, newName, newDescription);
		
		FileUtils.writeJSON(WorldGenerator.getEtcPath() + "items.json", idefs.toJSONArray(), true);
		
		return item;
	}
	
	/**
	 * Pairs a definition with a stack size; getItemDefAndStackSize returns it, and the stack size
	 * defaults to 1.
	 */
	public static class ItemDefAndStackSize {
		public Item item = null;
		
		public int stackSize = 1;
		
		public ItemDefAndStackSize(ItemDefAndStackSize idtss) {
			this.item = idtss.item;
			this.stackSize = idtss.stackSize;
		}
		
		public ItemDefAndStackSize(Item item) {
			this.item = item;
			this.stackSize = 1;
		}
		
		public ItemDefAndStackSize(Item item, int stackSize) {
			this.item = item;
			this.stackSize = stackSize;
		}
		
		@Override
		public String toString() {
			if (item != null) {
				return null;
			} 
			
			return super.toString();
		}
		
		// Formats as "itemId|stackSize", omitting the count for a single item.
		public static String toString(String itemId, int stackSize) {
			// toString("ORE", 3) gives "ORE|3", which getItemDefAndStackSize parses back to a
			// stack size of 3.
			return itemId + (stackSize > 1 ? "|" + stackSize : "");
		}
	}
}
