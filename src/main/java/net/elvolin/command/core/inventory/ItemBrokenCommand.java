/*
 * Carries out the consequences of an item reaching zero durability in a character's inventory or
 * in a placed container's inventory. The work is done in handle(CommandProperties), which other
 * commands can queue through the game; the client form only builds those properties from two bytes
 * and delegates. Instead of changing the inventory itself, it queues follow-up requests: removal
 * of one item from the same slot, plus a metric and a break sound for player characters. Nothing
 * is sent back to a client.
 */
package net.elvolin.command.core.inventory;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

public class ItemBrokenCommand extends Command implements IServerInvokedCommand {
	
	protected Response internalResponse;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.ITEM.BROKEN";
	}

	@Override
	public String getName() {
		return "Item Broken";
	}

	@Override
	public String getDescription() {
		return "Handles things when an item breaks.";
	}

	@Override
	public boolean hasClientSide() {
		return false;
	}

	@Override
	public int getCommandLength() {
		return this.internalResponse.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		net.elvolin.state.character.Character character;
		
		PlaceableItemInstance placeableItemInstance;
		
		int slotType;
		int slotIndex;
		
		ItemInstance item;
		
		// A null character means the item is looked up in the container instead, so one of the two
		// must be set.
		character = properties.getCharacter("character");
		placeableItemInstance = properties.getPlaceableItemInstance("container");
		slotType = properties.getInt("slotType");
		slotIndex = properties.getInt("slotIndex");
		
		item = 
		(character == null) ?
		placeableItemInstance.getInventoryItem(slotIndex, slotType) :
		character.getInventoryItem(slotIndex, slotType);
		
		// Acts only on a durable item whose durability is exactly 0; a missing item, a non-durable
		// one or one with durability left returns with nothing queued.
		if((item == null) || (!item.isDurable()) || (item.getCurrentDurability() != 0)) return;
				
		if(character != null) {
			// Characters that are not players get no removal, metric or sound.
			if(character instanceof PlayerCharacter) {
				((PlayerCharacter)character).getMetricsManager().handleMetricUpdate("CORE.METRIC.ITEM.BROKEN", item.getItemDef().getItemId());
				
				try {
					CommandProperties innerProperties;
					(innerProperties = new CommandProperties()).setAccount("account", ((PlayerCharacter) character).getAccount());
					innerProperties.setCharacter("character", character);
					innerProperties.setInt("count", 1);
					innerProperties.setInt("slotType", slotType);
					innerProperties.setInt("slotIndex", slotIndex);
					
					// A failure to queue is swallowed so that the sound request below is still
					// attempted.
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", innerProperties);
				} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) { }
				
				try {
					CommandProperties innerProperties;
					(innerProperties = new CommandProperties()).setCharacter("character", character);
					innerProperties.setString("sound", "TOOL.BREAK");
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND", innerProperties);
				} catch (CommandNotSupportedException e) { } catch (IsNotServerInvokedCommand e) { }
			}
		} else if(placeableItemInstance != null) {
			try {
				CommandProperties innerProperties;
				(innerProperties = new CommandProperties()).setPlaceableItemInstance("placeableItemInstance", placeableItemInstance);
				innerProperties.setInt("count", 1);
				innerProperties.setInt("slotType", slotType);
				innerProperties.setInt("slotIndex", slotIndex);
				
				// A container break queues only the removal of one item from the slot, with no
				// metric or sound.
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", innerProperties);
			} catch (CommandNotSupportedException e) { } catch (IsNotServerInvokedCommand e) { }
		}
	}

	@Override
	public void handle(CommandRequest cr) throws IOException {
		CommandProperties properties;
		
		(properties = new CommandProperties()).setCharacter("character", cr.getOrigin().getAccount().getActiveCharacter());
		// The slot index is read before the slot type; both are signed bytes widened to int.
		properties.setInt("slotIndex", cr.getData().readByte());
		properties.setInt("slotType", cr.getData().readByte());
		properties.setInt("modify", -1);
		
		this.handle(properties);
	}

}
