package net.elvolin.command.core.inventory;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves items from a slot of one placeable item into a slot of another, as the matter handlers
 * queue it: "sourcePlaceableItemInstance", "sourceSlotType", "sourceSlotIndex",
 * "destinationPlaceableItemInstance", "destinationSlotType", "destinationSlotIndex" and
 * "amountToMove". A player moves items between its own inventory, belt and crafting slots: byte
 * source slot type, byte source slot index, byte destination slot type, byte destination slot
 * index, byte amount. Part of a larger stack leaves a new item in the destination; the rest of a
 * stack, or an unstackable item, moves whole. A stackable destination slot holding the same
 * definition takes the amount onto its stack; a destination holding anything else takes nothing.
 * <p>
 * Payload, one block for the source slot and one for the destination slot: byte 0 and UTF
 * character name (to that player) or byte 1 and double placeable id (to every player in the
 * destination's instance), then byte slot type, byte slot index and the slot's item
 * (CharacterSerializer.writeInventoryBytes).
 */
public class MoveInventoryItemCommand extends Command implements IServerInvokedCommand {
	/**
	 * Body of the last payload built by respond; getCommandLength returns its length.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.MOVE.INVENTORY.ITEM";
	}

	@Override
	public String getName() {
		return "Move Inventory Item";
	}

	@Override
	public String getDescription() {
		return "Moves an item between placeable items' inventories, or between a player's own slots.";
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
		PlaceableItemInstance source          = props.getPlaceableItemInstance("sourcePlaceableItemInstance");
		PlaceableItemInstance destination     = props.getPlaceableItemInstance("destinationPlaceableItemInstance");
		int                   sourceType      = props.getInt("sourceSlotType");
		int                   sourceIndex     = props.getInt("sourceSlotIndex");
		int                   destinationType = props.getInt("destinationSlotType");
		int                   destinationIndex= props.getInt("destinationSlotIndex");
		
		// Nothing is sent when nothing moves.
		if(!move(source, sourceType, sourceIndex, destination, destinationType, destinationIndex, props.getInt("amountToMove"))) {
			return;
		}
		
		Response response = respond(source, sourceType, sourceIndex, destination, destinationType, destinationIndex);
		
		// Only players in the destination's instance are told, for both slots.
		for(PlayerCharacter pc : State.instance().listActiveCharactersInInstance(destination.getInstanceId())) {
			pc.getAccount().getConnection().sendMessage(response.bytes(), 0, response.length());
		}
	}

	@Override
	public void handle(CommandRequest request) throws IOException {
		PlayerCharacter character        = request.getOrigin().getAccount().getActiveCharacter();
		// Each field is one signed byte (-128 to 127). Negative values fail isOwnSlot or the
		// amount check.
		int             sourceType       = request.getData().readByte();
		int             sourceIndex      = request.getData().readByte();
		int             destinationType  = request.getData().readByte();
		int             destinationIndex = request.getData().readByte();
		int             amount           = request.getData().readByte();
		
		// Moving onto the same slot is refused. A stackable item would otherwise be its own held
		// stack: its count would be added to itself and the item deleted.
		if(
				amount < 1 ||
				!isOwnSlot(character, sourceType, sourceIndex) ||
				!isOwnSlot(character, destinationType, destinationIndex) ||
				(sourceType == destinationType && sourceIndex == destinationIndex) ||
				!move(character, sourceType, sourceIndex, character, destinationType, destinationIndex, amount)
		) {
			return;
		}
		
		// Only the player who moved gets the answer.
		request.getOrigin().sendMessage(respond(character, sourceType, sourceIndex, character, destinationType, destinationIndex).bytes());
		
		try {
			JSONObject moved = new JSONObject();
			
			moved.put("sourceSlotType", sourceType);
			moved.put("sourceSlotIndex", sourceIndex);
			moved.put("destinationSlotType", destinationType);
			moved.put("destinationSlotIndex", destinationIndex);
			
			character.getMetricsManager().handleMetricUpdate("CORE.METRIC.ITEM.MOVED", moved);
		} catch(JSONException e) {
		}
	}
	
	/**
	 * A player's inventory, belt or crafting slot.
	 */
	private static boolean isOwnSlot(Character character, int slotType, int slotIndex) {
		// Equipment and other blocks are refused; the index must fall within the block's length.
		return (slotType == Character.INVENTORY_BLOCK || slotType == Character.ACTION_PLAY_BLOCK || slotType == Character.CRAFTING_BLOCK)
				&& slotIndex >= 0 && slotIndex < character.getInventoryBlock(slotType).length;
	}
	
	/**
	 * Moves the amount between two slots of characters or placeable items; false when nothing
	 * moves.
	 */
	private static boolean move(Object source, int sourceType, int sourceIndex, Object destination, int destinationType, int destinationIndex, int amount) {
		ItemInstance moving = item(source, sourceType, sourceIndex);
		ItemInstance held   = item(destination, destinationType, destinationIndex);
		
		// Nothing moves without a source item. It also fails when the destination holds an
		// unstackable item or a different definition.
		if(moving == null || (held != null && (!held.getItemDef().isStackable() || held.getItemDef() != moving.getItemDef()))) {
			return false;
		}
		
		// Example: with a stack of 10, an amount of 3 leaves 7 behind and puts 3 in the
		// destination. An amount of 10 or more moves the whole stack.
		if(moving.getItemDef().isStackable() && moving.getStackSize() > amount) {
			if(held != null) {
				held.setStackSize(held.getStackSize() + amount);
			} else {
				held = State.instance().getWorld().getItemCache().newItem(moving.getItemDef(), amount);
				
				place(destination, destinationType, destinationIndex, held);
			}
			
			moving.setStackSize(moving.getStackSize() - amount);
		} else {
			// The source slot is emptied first. On a merge, the moving item is then deleted from
			// the cache, since its count now lives in the held stack.
			place(source, sourceType, sourceIndex, null);
			
			if(held != null) {
				held.setStackSize(held.getStackSize() + moving.getStackSize());
				
				State.instance().getWorld().getItemCache().deleteItem(moving.getItemInstanceId());
			} else {
				place(destination, destinationType, destinationIndex, moving);
			}
		}
		
		return true;
	}
	
	private Response respond(Object source, int sourceType, int sourceIndex, Object destination, int destinationType, int destinationIndex) throws IOException {
		iRes = initializeInternalResponse();
		
		// The source slot is written before the destination slot, both after the move, so they
		// show the new contents.
		writeSlot(source, sourceType, sourceIndex);
		writeSlot(destination, destinationType, destinationIndex);
		
		Response response = initializeResponse();
		
		response.out.write(iRes.bytes());
		
		return response;
	}
	
	private void writeSlot(Object holder, int slotType, int slotIndex) throws IOException {
		// Any holder that is not a Character is taken to be a PlaceableItemInstance.
		if(holder instanceof Character) {
			iRes.out.write(0);
			iRes.out.writeUTF(((Character)holder).getName());
		} else {
			iRes.out.write(1);
			iRes.out.writeDouble(((PlaceableItemInstance)holder).getItemInstanceId());
		}
		
		// The slot type is written before the slot index, one byte each.
		iRes.out.write(slotType);
		iRes.out.write(slotIndex);
		CharacterSerializer.writeInventoryBytes(iRes.out, item(holder, slotType, slotIndex));
	}
	
	/**
	 * getInventoryItem and setInventory take the index first, then the slot type.
	 */
	private static ItemInstance item(Object holder, int slotType, int slotIndex) {
		return holder instanceof Character
				? ((Character)holder).getInventoryItem(slotIndex, slotType)
				: ((PlaceableItemInstance)holder).getInventoryItem(slotIndex, slotType);
	}
	
	private static void place(Object holder, int slotType, int slotIndex, ItemInstance itemInstance) {
		if(holder instanceof Character) {
			((Character)holder).setInventory(slotIndex, slotType, itemInstance);
		} else {
			((PlaceableItemInstance)holder).setInventory(slotIndex, slotType, itemInstance);
		}
	}
}
