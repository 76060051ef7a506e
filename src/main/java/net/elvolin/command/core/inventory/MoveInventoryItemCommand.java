package net.elvolin.command.core.inventory;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

/**
 * Moves items from a slot of one placeable item into a slot of another, as the matter handlers
 * queue it: "sourcePlaceableItemInstance", "sourceSlotType", "sourceSlotIndex",
 * "destinationPlaceableItemInstance", "destinationSlotType", "destinationSlotIndex" and
 * "amountToMove". Part of a larger stack leaves a new item in the destination; the rest of a stack,
 * or an unstackable item, moves whole. A stackable destination slot holding the same definition
 * takes the amount onto its stack; a destination holding anything else takes nothing.
 * <p>
 * Payload, to every player in the destination's instance, one block for the source slot and one
 * for the destination slot: double placeable id, byte slot type, byte slot index, then the slot's
 * item (CharacterSerializer.writeInventoryBytes).
 */
public class MoveInventoryItemCommand extends Command implements IServerInvokedCommand {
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
		return "Moves an item between placeable items' inventories.";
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
		int                   amount          = props.getInt("amountToMove");
		
		ItemInstance moving = source.getInventoryItem(sourceIndex, sourceType);
		ItemInstance held   = destination.getInventoryItem(destinationIndex, destinationType);
		
		if(moving == null || (held != null && (!held.getItemDef().isStackable() || held.getItemDef() != moving.getItemDef()))) {
			return;
		}
		
		if(moving.getItemDef().isStackable() && moving.getStackSize() > amount) {
			if(held != null) {
				held.setStackSize(held.getStackSize() + amount);
			} else {
				held = State.instance().getWorld().getItemCache().newItem(moving.getItemDef(), amount);
				
				destination.setInventory(destinationIndex, destinationType, held);
			}
			
			moving.setStackSize(moving.getStackSize() - amount);
		} else {
			source.setInventory(sourceIndex, sourceType, null);
			
			if(held != null) {
				held.setStackSize(held.getStackSize() + moving.getStackSize());
				
				State.instance().getWorld().getItemCache().deleteItem(moving.getItemInstanceId());
			} else {
				destination.setInventory(destinationIndex, destinationType, moving);
			}
		}
		
		iRes = initializeInternalResponse();
		
		iRes.out.writeDouble(source.getItemInstanceId());
		iRes.out.write(sourceType);
		iRes.out.write(sourceIndex);
		CharacterSerializer.writeInventoryBytes(iRes.out, source.getInventoryItem(sourceIndex, sourceType));
		
		iRes.out.writeDouble(destination.getItemInstanceId());
		iRes.out.write(destinationType);
		iRes.out.write(destinationIndex);
		CharacterSerializer.writeInventoryBytes(iRes.out, destination.getInventoryItem(destinationIndex, destinationType));
		
		Response response = initializeResponse();
		
		response.out.write(iRes.bytes());
		
		for(PlayerCharacter pc : State.instance().listActiveCharactersInInstance(destination.getInstanceId())) {
			pc.getAccount().getConnection().sendMessage(response.bytes(), 0, response.length());
		}
	}

	@Override
	public void handle(CommandRequest request) {
	}
}
