/*
 * Models one concrete copy of an item definition, carrying its id, stack size, crafter, quest and
 * dungeon flags, and two free-form JSON maps. The userDefinedData map holds the per-copy state
 * read here: current durability, pairing ids and the placedLocation that ties the copy to a
 * placeable container in a world instance. Durability, sibling and placement lookups read and
 * sometimes write that map, resolving ids through the global State world. fromJSONObject rebuilds
 * a copy, and toJSONObject and toBytes write one out; itemDef must be set before almost any other
 * method is called.
 */
package net.elvolin.state.item;

import java.io.ByteArrayOutputStream;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemInstance implements JSONObjectSerializable,ToBinary {
	private Logger            logger                     = LoggerFactory.getLogger(ItemInstance.class);
	private Item              itemDef;
	/**
	 * Stays 0 from the no-argument constructor until set; fromJSONObject requires the key to be
	 * present.
	 */
	private long              itemInstanceId             = 0;
	/**
	 * Kept at 0 for non-stackable definitions, and otherwise within 1..64 when changed through
	 * setStackSize.
	 */
	private int               stackSize;
	private String            crafter                    = "";
	private String            questDef;
	private boolean           questItem                  = false;
	/**
	 * Left at 0 by the no-argument constructor, but fromJSONObject defaults it to -1 when the key
	 * is absent.
	 */
	private long              dungeonInstanceId;
	private boolean           dungeonItem                = false;
	
	private JSONObject        userDefinedData            = null;
	private JSONObject        placeableUserDefinedData   = null;
	
	public ItemInstance() {
		
	}
	
	public ItemInstance(JSONObject data) {
		this();
		
		fromJSONObject(data);
	}
	
	/**
	 * Durability is a property of the definition: an item is durable exactly when its props carry
	 * a "durability" key, which is also the maximum.
	 */
	public boolean isDurable() {
		return(this.itemDef.getProps().has("durability"));
	}
	
	public int getMaximumDurability() {
		try {
			return(this.itemDef.getProps().getInt("durability"));
		} catch(JSONException e) {
			return(0);
		}
	}
	
	public long getItemPairId() {
		// Returns -1 when there is no map, no "itemPairId" key, or the value cannot be read as a
		// long.
		long itemPairId = -1;
		
		if(this.getUserDefinedData() != null && this.getUserDefinedData().has("itemPairId")) {
			try {
				itemPairId = this.getUserDefinedData().getLong("itemPairId");
			} catch (JSONException e) {
				itemPairId = -1;
			}
		}
		
		return(itemPairId);
	}
	
	/**
	 * Matches by reference, not equality, so an equal but distinct copy in the container is not
	 * found. Returns -1 when unplaced, absent, or when any lookup throws.
	 */
	public int indexOf(int inventoryType) {
		int                 index = -1;
		PlaceableItemInstance pii;
		
		try {
			if((pii = this.getPlacedLocation()) != null) {
				for(int i = 0;i < pii.getInventoryLength(inventoryType);i++) {
					if(pii.getInventoryItem(i, inventoryType) == this) {
						index = i;
						break;
					}
				}
			}
		} catch(Exception e) {}
		
		return(index);
	}
	
	/**
	 * Same search as indexOf, but for the paired sibling inside the sibling's own placed
	 * container.
	 */
	public int indexOfSibling(int inventoryType) {
		int         index = -1;
		ItemInstance ii =  this.getSibling();
		
		PlaceableItemInstance pii;
		
		try {
			if((ii != null) && (pii = ii.getPlacedLocation()) != null) {
				for(int i = 0;i < pii.getInventoryLength(inventoryType);i++) {
					if(pii.getInventoryItem(i, inventoryType) == ii) {
						index = i;
						break;
					}
				}
			}
		} catch(Exception e) {}
		
		return(index);
	}
	
	public ItemInstance getSibling() {
		ItemInstance sibling = null;
		
		// The sibling is found by the "pairedSiblingId" key through the world item cache; any
		// failure yields null.
		if(this.getUserDefinedData() != null && this.getUserDefinedData().has("pairedSiblingId")) {
			try {
				sibling = State.instance().getWorld().getItemCache().getItemInstance(this.getUserDefinedData().getLong("pairedSiblingId"));
			} catch(Exception e) {
				sibling = null;
			}
		}
		
		return(sibling);
	}
	
	/**
	 * Yields the sibling's container only when the sibling's placedLocation "block" equals the
	 * given block, so a sibling placed in block 2 returns null when asked for block 1.
	 */
	public PlaceableItemInstance getActiveSiblingLocation(int block) {
		PlaceableItemInstance pii       = null;
		ItemInstance        ii        = null;
		
		if(this.getUserDefinedData() != null && this.getUserDefinedData().has("pairedSiblingId")) {
			try {
				ii = State.instance().getWorld().getItemCache().getItemInstance(this.getUserDefinedData().getLong("pairedSiblingId"));
				
				if(ii == null) return(null);
				
				if(ii.getUserDefinedData().has("placedLocation")) {
					if(block == ii.getUserDefinedData().getJSONObject("placedLocation").getInt("block")) {
						pii = ii.getPlacedLocation();
					}
				}
			} catch(Exception e) {
				return(null);
			}
		}
		
		return(pii);
	}
	
	public PlaceableItemInstance getPlacedLocation() {
		PlaceableItemInstance pii = null;
		JSONObject pl = null;
		Instance             si = null;
		
		try {
			// placedLocation holds two ids: "instance" selects the world instance and "placeable"
			// selects the container within that instance's placeable cache.
			if(this.getUserDefinedData() != null && this.getUserDefinedData().has("placedLocation")) {
				pl = this.getUserDefinedData().getJSONObject("placedLocation");
				si = State.instance().getWorld().getInstance(pl.getLong("instance"));
				pii = si.getPlaceableItemCache().getPlaceableItemReference(pl.getLong("placeable"));
			}
		} catch (JSONException e) {
			pii = null;
		}
		
		return(pii);
	}
	
	/**
	 * Reading has a side effect: the first read on a durable item creates the map if needed and
	 * stores the maximum as the current value. Non-durable items report 0.
	 */
	public int getCurrentDurability() {
		int d = 0;
		
		if(this.isDurable()) {
			try {
				if(this.getUserDefinedData() == null || !this.getUserDefinedData().has("durability")) {
					if(this.getUserDefinedData() == null) {
						this.userDefinedData = new JSONObject();
					}
					
					this.userDefinedData.put("durability", this.getMaximumDurability());
				}
				
				d = this.userDefinedData.getInt("durability");
			} catch(JSONException e) {
				d = 0;
			}
		}
		
		return(d);
	}
	
	/**
	 * Non-durable items count as fully intact (1.0). For example, 30 of 120 gives 0.25.
	 */
	public double getCurrentDurabilityAsPercentage() {
		double p = 1;
		
		if(this.isDurable()) {
			p = (double) this.getCurrentDurability() / (double) this.getMaximumDurability();
		}
		
		return(p);
	}
	
	public int modifyDurability(int delta) {
		if(!this.isDurable()) return(0);
		
		int maxDur = this.getMaximumDurability();
		
		// A definition with zero or negative durability is treated as having nothing to modify.
		if(maxDur <= 0) return(0);
		
		// getCurrentDurability runs before the put below, so the map it creates on first read
		// exists by then. The sum is clamped to 0..max; for example, with max 100 and current 90,
		// a delta of +25 stores 100.
		int x = this.getCurrentDurability() + delta;
		
		if(x < 0) {
			x = 0;
		} else if (x > maxDur) {
			x = maxDur;
		}
		
		try {
			this.getUserDefinedData().put("durability", x);
		} catch(JSONException e) {
			x = 0;
		}
		
		return(x);
	}
	
	/**
	 * Returns null for non-durable or undamaged items. The fraction of durability lost is scaled
	 * by vendor markup and repair discount, then applied to a clone of the definition's worth; 30
	 * of 120 left gives 0.75 × markup × discount × worth.
	 */
	public ICurrency getRepairCost() {
		if(this.isDurable() && this.getCurrentDurability() < this.getMaximumDurability()) {
			double p = 1.0 - this.getCurrentDurabilityAsPercentage();
			
			if(p > 0) {
				ICurrency c = this.getItemDef().getWorth();
				
				if(c != null) {
					// Cloning keeps multiply from altering the definition's shared worth.
					c = c.clone();
				} else {
					// With no worth defined, the cost is built on a fresh currency instance from
					// the world, so the result is never null at this point.
					c = State.instance().getWorld().newCurrencyInstance();
					
					logger.error("Item: " + this.getItemDef() + " has no worth!");
				}
				
				p *= State.instance().getWorld().getVendorDefinitions().getVendorMarkup();
				p *= State.instance().getWorld().getVendorDefinitions().getRepairDiscount();
				
				c.multiply(p);
				
				return(c);
			}
		}
		
		return(null);
	}
	
	public JSONObject getUserDefinedData() {
		return(this.userDefinedData);
	}
	
	public void setUserDefinedData(JSONObject userDefinedData) {
		this.userDefinedData = userDefinedData;
	}
	
	public boolean hasUserDefinedData() {
		return(this.userDefinedData != null && this.userDefinedData.length() > 0);
	}
	
	public JSONObject getPlaceableUserDefinedData() {
		return(this.placeableUserDefinedData);
	}
	
	public void setPlaceableUserDefinedData(JSONObject placeableUserDefinedData) {
		this.placeableUserDefinedData = placeableUserDefinedData;
	}
	
	public boolean hasPlaceableUserDefinedData() {
		return(this.placeableUserDefinedData != null && this.placeableUserDefinedData.length() > 0);
	}
	
	public void flagAsDungeonItem(long dungeonInstanceId) {
		this.dungeonInstanceId = dungeonInstanceId;
		this.dungeonItem       = true;
	}
	
	public boolean isDungeonItem() {
		return(this.dungeonItem);
	}
	
	public long getDungeonInstanceId() {
		return(this.dungeonInstanceId);
	}
	
	public void flagAsQuestItem(String questDef) {
		this.questDef  = questDef;
		this.questItem = true;
	}
	
	public boolean isQuestItem() {
		return(this.questItem);
	}
	
	public String getQuestDef() {
		return(this.questDef);
	}
	
	public int getStackSize() {
		return(this.stackSize);
	}
	
	public void setStackSize(int stackSize) {
		// Values outside 1..64, or any value on a non-stackable item, are ignored without error,
		// so setStackSize(65) keeps the old size.
		if(this.itemDef.isStackable() && stackSize > 0 && stackSize <= 64) {
			this.stackSize = stackSize;
		}
	}
	
	public Item getItemDef() {
		return(this.itemDef);
	}
	
	public void setItemDef(Item itemDef) {
		this.itemDef = itemDef;
	}
	
	public long getItemInstanceId() {
		return(this.itemInstanceId);
	}
	
	public void setItemInstanceId(long itemInstanceId) {
		this.itemInstanceId = itemInstanceId;
	}
	
	public String getCrafter() {
		return(this.crafter);
	}
	
	public void setCrafter(String crafter) {
		this.crafter = crafter;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject data) {
		// The definition is resolved first because the stack size and durability steps below
		// depend on it. itemDef and itemInstanceId are required; the remaining keys fall back to
		// defaults.
		this.itemDef        = State.instance().getWorld().getItemDefinitions().getItemDef(data.getString("itemDef"));
		this.itemInstanceId = data.getLong("itemInstanceId");
		this.crafter        = data.has("crafter")?data.getString("crafter"):"";
		this.questDef       = data.has("questDef")?data.getString("questDef"):null;
		this.questItem      = data.has("isQuestItem")?data.getBoolean("isQuestItem"):false;
		this.dungeonInstanceId=data.has("dungeonInstanceId")?data.getLong("dungeonInstanceId"):-1;
		this.dungeonItem    = data.has("isDungeonItem")?data.getBoolean("isDungeonItem"):false;
		
		if(data.has("userDefinedData")) {
			this.userDefinedData = data.getJSONObject("userDefinedData");
		}
		
		if(data.has("placeableUserDefinedData")) {
			this.placeableUserDefinedData = data.getJSONObject("placeableUserDefinedData");
		}
		
		if(this.itemDef.isStackable()) {
			this.stackSize = data.has("stackSize")?data.getInt("stackSize"):1;
		} else {
			this.stackSize = 0;
		}
		
		// Seeds current durability at the maximum when the saved data has none, so a freshly
		// loaded durable item starts undamaged.
		if(this.isDurable()) {
			if(this.getUserDefinedData() == null || !this.getUserDefinedData().has("durability")) {
				if(this.getUserDefinedData() == null) {
					this.userDefinedData = new JSONObject();
				}
				
				this.userDefinedData.put("durability", this.getMaximumDurability());
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		// Optional keys are written only when they differ from the defaults fromJSONObject
		// applies, so a load then save keeps the same values.
		JSONObject data = new JSONObject();
		
		data.put("itemDef", this.itemDef.getItemId());
		data.put("itemInstanceId", this.itemInstanceId);
		
		if(this.isQuestItem()) {
			data.put("questDef", this.questDef);
			data.put("isQuestItem", true);
		}
		
		if(this.isDungeonItem()) {
			data.put("dungeonInstanceId", this.dungeonInstanceId);
			data.put("isDungeonItem", true);
		}
		
		if(this.itemDef.isStackable()) {
			data.put("stackSize", this.stackSize);
		}
		
		if(this.crafter != null && !"".equals(this.crafter)) {
			data.put("crafter", this.crafter);
		}
		
		if(this.userDefinedData != null) {
			data.put("userDefinedData", this.userDefinedData);
		}
		
		if(this.placeableUserDefinedData!= null) {
			data.put("placeableUserDefinedData", this.placeableUserDefinedData);
		}
		
		return(data);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.ToBinary#toBytes()
	 */
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream edos = null;
		byte[]                   data = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			edos = new EnhancedDataOutputStream(baos);
			
			// The field order here is the wire layout: id, definition id, crafter, stack size as a
			// short, quest flag, dungeon flag, then each JSON map behind a presence flag.
			edos.writeDouble(this.itemInstanceId);
			edos.writeUTF(this.itemDef.getItemId());
			edos.writeUTF(this.crafter);
			edos.writeShort(this.stackSize);
			edos.writeBoolean(this.questItem);
			edos.writeBoolean(this.dungeonItem);
			
			if(this.userDefinedData == null) {
				edos.writeBoolean(false);
			} else {
				edos.writeBoolean(true);
				edos.writeLargeUTF(this.userDefinedData.toString());
			}
			
			if(this.placeableUserDefinedData == null) {
				edos.writeBoolean(false);
			} else {
				edos.writeBoolean(true);
				edos.writeLargeUTF(this.placeableUserDefinedData.toString());
			}
			
			data = baos.toByteArray();
			
			
		} catch(Exception e) {
			// On any failure the error is logged and null is returned rather than a partial array.
			this.logger.error(e.getMessage(),e);
			
			data = null;
		} finally {
			try {edos.close();} catch(Exception e) {}
		}
		
		return(data);
	}
}
