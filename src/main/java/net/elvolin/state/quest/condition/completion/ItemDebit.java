/*
 * A completion condition that takes up to count matching items from the finishing character's
 * inventory. processCompletion rebuilds the plan in pendingEntries by scanning slot blocks in a
 * fixed order, and finalizeCompletion then queues one remove-inventory-item request per planned
 * entry. finalizeCompletion reads the plan left by the latest processCompletion, so it must run
 * after it.
 */
package net.elvolin.state.quest.condition.completion;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDebit extends BaseCompletionCondition {

	private String  itemId   = null;
	private String  itemType = null;
	private boolean questItem = false;
	private boolean required = false;
	private int     count    = 1;
	
	/**
	 * Plan shared between processCompletion and finalizeCompletion; it is null until the first
	 * check, then cleared and refilled on each call.
	 */
	private List<ItemRemovalEntry> pendingEntries = null;
	
	/**
	 * Each key is parsed separately, so one bad value leaves only that field at its default.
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
			if(props.has("required")) required = props.getBoolean("required");
		} catch(JSONException JSONe) { }
		
		try {
			if(props.has("count")) count = props.getInt("count");
		} catch(JSONException JSONe) { }
	}
	
	/**
	 * Scans one slot type's slots in index order, matching by itemId first and else by type; with
	 * questItem set, only quest items whose quest definition equals this quest's id count. Returns
	 * the running total, clamped to count, and stops early once count is reached.
	 */
	private int collectMatchingItems(PlayerCharacter character, int slotType, int slotCount, int rv) {
		ItemInstance ii;
		
		for(int s=0; s<slotCount; s++) {
			if((ii = character.getInventoryItem(s, slotType)) != null) {
				if(!questItem || (ii.isQuestItem() && getQuestId().equals(ii.getQuestDef()))) {
					if((itemId != null) && itemId.equals(ii.getItemDef().getItemId())) {
						rv = this.addItemEntry(s, slotType, rv, ii);
					} else if((itemType != null) && itemType.equals(ii.getItemDef().getItemType())) {
						rv = this.addItemEntry(s, slotType, rv, ii);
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
	 * Adds one slot's share to pendingEntries: the whole stack if the item is stackable, else one
	 * unit, trimmed to keep the total at count. Example: count 10, rv 8, stack 5 gives 13, trimmed
	 * by 3, so the entry removes 2 and 10 is returned.
	 */
	private int addItemEntry(int s, int slotType, int rv, ItemInstance ii) {
		int available = ii.getItemDef().isStackable() ? ii.getStackSize() : 1;
		int adjusted  = 0;
		
		if((rv + available) > count) {
			adjusted = (rv + available) - count;
			available -= adjusted;
		}
		
		pendingEntries.add(new ItemRemovalEntry(available, s, slotType));
		
		return rv + available;
	}
	
	@Override
	public boolean processCompletion(PlayerCharacter finishingCharacter) {
		int satisfied = 0;
		
		if(pendingEntries == null) {
			pendingEntries = new ArrayList<>();
		} else {
			pendingEntries.clear();
		}
		
		// search each block of slots (slot type, slot count) until enough items are planned for removal
		satisfied = this.collectMatchingItems(finishingCharacter, 1, 45, satisfied);
		
		if(satisfied < count) {
			satisfied = this.collectMatchingItems(finishingCharacter, 4, 25, satisfied);
		}
		
		if(satisfied < count) {
			satisfied = this.collectMatchingItems(finishingCharacter, 2, 10, satisfied);
		}

		if(satisfied < count) {
			satisfied = this.collectMatchingItems(finishingCharacter, 0, 12, satisfied);
		}
		
		// Without required, a shortfall still succeeds: count 3 with 2 matching items returns
		// true, and finalize removes those 2.
		if(required && (satisfied < count)) {
			return false;
		}
		
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter finishingCharacter) {
		for(ItemRemovalEntry ire : pendingEntries) {
			try {
				CommandProperties commandProps = new CommandProperties();
				
				commandProps.setAccount("account", finishingCharacter.getAccount());
				commandProps.setCharacter("character", finishingCharacter);
				commandProps.setInt("count", ire.count);
				commandProps.setInt("slotIndex", ire.slotIndex);
				commandProps.setInt("slotType", ire.slotType);
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", commandProps);
			} catch(CommandNotSupportedException | IsNotServerInvokedCommand cnsiisie) { }
		}
	}

	@Override
	public String getCompletionFailedMessage(PlayerCharacter finishingCharacter) {
		// Looks up the name by itemId; a condition configured only by type names the type
		// instead.
		return new StringBuilder()
				.append("You do not have enough of '")
				.append(itemId != null ? WorldGenerator.getItemDefinitions().getItemDef(itemId).getName() : itemType)
				.append("' in your inventory to complete the quest.")
				.toString();
	}

}
