/*
 * When a character abandons a quest, takes up to count matching items from the inventory. Slots
 * are scanned block by block, each block given as a slot type and a slot count, and each matching
 * slot becomes an ItemRemovalEntry capped so the total never passes count. One
 * remove-inventory-item request per entry is then queued with the game, whether or not count was
 * reached.
 */
package net.elvolin.state.quest.condition.abandon;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDebit extends BaseAbandonCondition {

	private String  itemId   = null;
	private String  itemType = null;
	private boolean questItem = false;
	private int     count    = 1;
	
	/**
	 * Each key is parsed in its own try, so a value of the wrong type leaves only that field at
	 * its default; for example, count stays 1.
	 */
	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);
		
		try {
			if(props.has("itemId")) itemId = props.getString("itemId");
		} catch(JSONException JSONe) { }

		try {
			if(props.has("type")) itemType = props.getString("type");
		} catch(JSONException JSONe) { }

		try {
			if(props.has("questItem")) questItem = props.getBoolean("questItem");
		} catch(JSONException JSONe) { }

		try {
			if(props.has("count")) count = props.getInt("count");
		} catch(JSONException JSONe) { }
	}
	
	/**
	 * Scans slots 0 to slotCount-1 of one slot type, adds matches to the list and returns the
	 * running total rv, stopping early and clamping to count once enough is planned. An item
	 * matches by itemId first, else by type; with questItem set it must also be a quest item whose
	 * quest definition equals this condition's quest id.
	 */
	private int collectMatchingItems(PlayerCharacter character, int slotType, int slotCount, int rv, List<ItemRemovalEntry> itemRemovalEntries) {
		ItemInstance ii;
		
		for(int s=0; s<slotCount; s++) {
			if((ii = character.getInventoryItem(s, slotType)) != null) {
				if(!questItem || (ii.isQuestItem() && getQuestId().equals(ii.getQuestDef()))) {
					if((itemId != null) && itemId.equals(ii.getItemDef().getItemId())) {
						rv = this.addItemEntry(s, slotType, rv, itemRemovalEntries, ii);
					} else if((itemType != null) && itemType.equals(ii.getItemDef().getItemType())) {
						rv = this.addItemEntry(s, slotType, rv, itemRemovalEntries, ii);
					}
				}
			}
			
			if(rv >= count) {
				rv = count;
				break;
			}
		}
		
		return rv;
	}

	/**
	 * Plans removal from one slot: a stackable item offers its whole stack, any other item one
	 * unit, trimmed so the total stays at count. Example: count 5, rv 3, stack 4 gives 7, trimmed
	 * by 2, so the entry takes 2 and 5 is returned.
	 */
	private int addItemEntry(int s, int slotType, int rv, List<ItemRemovalEntry> itemRemovalEntries, ItemInstance ii) {
		int available = ii.getItemDef().isStackable() ? ii.getStackSize() : 1;
		int adjusted  = 0;
		
		if((rv + available) > count) {
			adjusted = (rv + available) - count;
			available -= adjusted;
		}
		
		itemRemovalEntries.add(new ItemRemovalEntry(available, s, slotType));
		return rv + available;
	}
	
	@Override
	public boolean processAbandon(PlayerCharacter abandoningCharacter) {
		List<ItemRemovalEntry> itemRemovalEntries = new ArrayList<ItemRemovalEntry>();
		int satisfied = 0;
		
		// search each block of slots (slot type, slot count) until enough items are planned for removal
		satisfied = this.collectMatchingItems(abandoningCharacter, 1, 45, satisfied, itemRemovalEntries);
		
		if(satisfied < count) {
			satisfied = this.collectMatchingItems(abandoningCharacter, 4, 25, satisfied, itemRemovalEntries);
		}
		
		if(satisfied < count) {
			satisfied = this.collectMatchingItems(abandoningCharacter, 2, 10, satisfied, itemRemovalEntries);
		}

		// The last block's total is not kept because nothing after it checks the count.
		if(satisfied < count) {
			this.collectMatchingItems(abandoningCharacter, 0, 12, satisfied, itemRemovalEntries);
		}

		for(ItemRemovalEntry ire : itemRemovalEntries) {
			try {
				CommandProperties commandProps = new CommandProperties();
				
				commandProps.setAccount("account", abandoningCharacter.getAccount());
				commandProps.setCharacter("character", abandoningCharacter);
				commandProps.setInt("count", ire.count);
				commandProps.setInt("slotIndex", ire.slotIndex);
				commandProps.setInt("slotType", ire.slotType);
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", commandProps);
			} catch(CommandNotSupportedException | IsNotServerInvokedCommand cnsiisie) { }
		}
		
		return true;
	}

}
