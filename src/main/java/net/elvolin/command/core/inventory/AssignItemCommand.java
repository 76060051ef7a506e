package net.elvolin.command.core.inventory;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.Character.InventorySlot;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a new item to a player character or to a placeable item. Only the server queues it, with
 * "item" (the definition) and "amount", and the receiver under "playerCharacter" or
 * "destination". A placeable takes it in the first container slot with room, or with "asCrafting"
 * in its crafting slot "slotIndex". Optional: "isQuestItem" with "questDef", "isDungeonItem" with
 * "dungeonInstanceId", "userDefinedData", "placeableUserDefinedData" and "crafter" for the new
 * item. A stackable item joins a stack of its definition when the slot found holds one. Nothing is
 * given when no slot has room.
 * <p>
 * Payload, for a character (to the player, and to the others in the instance for an equipment
 * slot): byte 0, UTF character name, byte slot type, byte slot index, then the slot's item
 * (CharacterSerializer.writeInventoryBytes). For a placeable (to every player in its instance):
 * byte 1, double placeable id, byte slot type, byte slot index, then the slot's item.
 */
public class AssignItemCommand extends Command implements IServerInvokedCommand {
	/**
	 * Body of the last payload built in handle; getCommandLength returns its length.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.ASSIGN.ITEM";
	}

	@Override
	public String getName() {
		return "Assign Item";
	}

	@Override
	public String getDescription() {
		return "Gives an item to a player's inventory or to a placeable item's.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties props) throws IOException {
		Item                  item        = props.getItem("item");
		// With no "amount" given, one item is given.
		int                   amount      = props.getInt("amount", 1);
		Character             character   = props.getCharacter("playerCharacter");
		PlaceableItemInstance destination = props.getPlaceableItemInstance("destination");
		InventorySlot         slot;
		
		// An unknown definition or a random amount that came out as 0 gives nothing.
		if(item == null || amount <= 0) {
			return;
		}
		
		if(character != null) {
			slot = character.findAvailableSlotForItem(item, amount);
		} else if(destination != null) {
			// A crafting target is taken as slot "slotIndex" of block 4 without any room check.
			// Only the held-item test below decides whether it takes the item.
			slot = props.getBoolean("asCrafting", false)
					? new InventorySlot(props.getInt("slotIndex"), 4)
					: destination.findAvailableContainerSlotForItem(item, amount);
		} else {
			return;
		}
		
		// No slot with room: nothing changes and nothing is sent.
		if(!slot.isValid()) {
			return;
		}
		
		// A character takes the slot itself; a placeable takes the index first, then the block.
		ItemInstance held = character != null
				? character.getInventoryItem(slot)
				: destination.getInventoryItem(slot.getIndex(), slot.getBlock());
		ItemInstance itemInstance;
		
		// Stacking needs a stackable item and the very same definition object. Any other occupant
		// gives nothing (the final else).
		if(held != null && item.isStackable() && held.getItemDef() == item) {
			held.setStackSize(held.getStackSize() + amount);
			
			itemInstance = held;
		} else if(held == null) {
			itemInstance = newItem(props, item);
			// The whole amount becomes one new stack; for example, amount 5 gives one item with
			// stack size 5.
			itemInstance.setStackSize(amount);
			
			if(character != null) {
				character.setInventory(slot.getIndex(), slot.getBlock(), itemInstance);
			} else {
				destination.setInventory(slot.getIndex(), slot.getBlock(), itemInstance);
			}
		} else {
			return;
		}
		
		// The payload is built only after the slot has changed, so it carries the new contents.
		iRes = initializeInternalResponse();
		
		if(character != null) {
			iRes.out.write(0);
			iRes.out.writeUTF(character.getName());
		} else {
			iRes.out.write(1);
			iRes.out.writeDouble(destination.getItemInstanceId());
		}
		
		// On the wire the block comes before the index, one byte each.
		iRes.out.write(slot.getBlock());
		iRes.out.write(slot.getIndex());
		
		CharacterSerializer.writeInventoryBytes(iRes.out, itemInstance);
		
		Response response = initializeResponse();
		
		response.out.write(iRes.bytes());
		
		long instanceId = character != null ? character.getInstanceId() : destination.getInstanceId();
		
		for(PlayerCharacter pc : State.instance().listActiveCharactersInInstance(instanceId)) {
			// A placeable's change goes to everyone in its instance. A character's change goes to
			// its owner, and to the others only for block 0.
			if(character == null || pc == character || slot.getBlock() == 0) {
				pc.getAccount().getConnection().sendMessage(response.bytes(), 0, response.length());
			}
		}
		
		// Metrics are kept only for player characters, and only for items that are neither macro
		// nor non-instanced.
		if(character instanceof PlayerCharacter && !item.isMacro() && !item.isNonInstanced()) {
			// A failed metric is dropped; the item has already been given.
			try {
				JSONObject jso = new JSONObject();
				
				jso.put("itemId", item.getItemId());
				// A stackable item counts its amount, an unstackable one counts 1.
				jso.put("count", item.isStackable() ? amount : 1);
				
				((PlayerCharacter)character).getMetricsManager().handleMetricUpdate("CORE.METRIC.ITEM.RECEIVED", jso);
				
				if(slot.getBlock() == 0) {
					jso = new JSONObject();
					
					jso.put("slotType", slot.getBlock());
					jso.put("slotIndex", slot.getIndex());
					jso.put("itemId", item.getItemId());
					
					((PlayerCharacter)character).getMetricsManager().handleMetricUpdate("CORE.METRIC.ITEM.EQUIPPED", jso);
				}
			} catch(JSONException e) {
			}
		}
	}
	
	/**
	 * A new cached item of the definition, carrying the quest or dungeon binding, user data and
	 * crafter the properties give.
	 */
	private static ItemInstance newItem(CommandProperties props, Item item) {
		ItemInstance itemInstance;
		
		// When both flags are set, the quest binding wins over the dungeon one.
		if(props.getBoolean("isQuestItem", false)) {
			itemInstance = State.instance().getWorld().getItemCache().newQuestItem(item, props.getString("questDef"));
		} else if(props.getBoolean("isDungeonItem", false)) {
			itemInstance = State.instance().getWorld().getItemCache().newDungeonItem(item, props.getLong("dungeonInstanceId"));
		} else {
			itemInstance = State.instance().getWorld().getItemCache().newItem(item);
		}
		
		// Both user data properties must hold a JSONObject, because of the casts.
		if(props.get("userDefinedData") != null) {
			itemInstance.setUserDefinedData((JSONObject)props.get("userDefinedData"));
		}
		
		if(props.get("placeableUserDefinedData") != null) {
			itemInstance.setPlaceableUserDefinedData((JSONObject)props.get("placeableUserDefinedData"));
		}
		
		if(props.getString("crafter") != null) {
			itemInstance.setCrafter(props.getString("crafter"));
		}
		
		return itemInstance;
	}

	@Override
	public void handle(CommandRequest request) {
	}
}
