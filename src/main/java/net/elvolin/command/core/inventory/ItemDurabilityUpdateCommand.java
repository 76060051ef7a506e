/*
 * Changes the durability of one item in a character's or a placed container's inventory and reacts
 * to the new value. When durability ends at 0, it hands off to the item-broken command through the
 * game's request queue and records a damaged or repaired metric for players. Otherwise it sends
 * the new value to the owning player and, for slot type 0, to every other active player in the
 * character's instance. The client form reads a slot index and type and always applies a change of
 * -1. Throwables from the work are rethrown unchecked.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDurabilityUpdateCommand extends Command implements IServerInvokedCommand {
	
	protected Response internalResponse;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.ITEM.DURABILITY.UPDATE";
	}

	@Override
	public String getName() {
		return "Update Item Durability";
	}

	@Override
	public String getDescription() {
		return "Updates an item's durability.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return this.internalResponse.length();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handle(CommandProperties properties) {
		try {
			net.elvolin.state.character.Character character;
			
			PlaceableItemInstance placeableItemInstance;
			
			int slotType;
			int slotIndex;
			int modifyAmount;
			int remainingDurability;
			
			ItemInstance item;
			
			character = properties.getCharacter("character");
			// The key matches the one ItemBrokenCommand reads, so a queued break finds the same
			// container.
			placeableItemInstance = properties.getPlaceableItemInstance("container");
			slotType = properties.getInt("slotType");
			slotIndex = properties.getInt("slotIndex");
			modifyAmount = properties.getInt("modify");
			
			item = 
			(character == null) ?
			placeableItemInstance.getInventoryItem(slotIndex, slotType) :
			character.getInventoryItem(slotIndex, slotType);
			
			if((item == null) || (!item.isDurable())) return;
			
			// modifyDurability returns the value left after the change. For example, durability 1
			// with modify -1 yields 0 and takes the broken path, while durability 5 yields 4 and
			// takes the update path.
			if((remainingDurability = item.modifyDurability(modifyAmount)) == 0) {
				if(character != null) {
					if(character instanceof PlayerCharacter) {
						try {
							CommandProperties innerProperties;
							(innerProperties = new CommandProperties()).setCharacter("character", character);
							innerProperties.setInt("slotType", slotType);
							innerProperties.setInt("slotIndex", slotIndex);
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.BROKEN", innerProperties);
						} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) { }
						
						// The metric name follows the sign of the change: a negative amount such
						// as -1 records damage, and zero or a positive amount records a repair.
						try {
							JSONObject metricData;
							(metricData = new JSONObject()).put("itemId", item.getItemDef().getItemId());
							metricData.put("amount", modifyAmount);
							
							((PlayerCharacter)character).getMetricsManager().handleMetricUpdate((modifyAmount < 0) ? "CORE.METRIC.ITEM.DAMAGED" : "CORE.METRIC.ITEM.REPAIRED", metricData);
						} catch (JSONException e) { }
					}
				} else if(placeableItemInstance != null) {
					try {
						CommandProperties innerProperties;
						(innerProperties = new CommandProperties()).setPlaceableItemInstance("container", placeableItemInstance);
						innerProperties.setInt("slotType", slotType);
						innerProperties.setInt("slotIndex", slotIndex);
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.BROKEN", innerProperties);
					} catch (CommandNotSupportedException e) { } catch (IsNotServerInvokedCommand e) { }
				}
			} else {
				if(character != null) {
					if(character instanceof PlayerCharacter) {
						// The payload is the character's data followed by slot type, slot index
						// and remaining durability; it is rebuilt for the broadcast below instead
						// of being reused.
						this.internalResponse = this.initializeInternalResponse();
						
						net.elvolin.state.character.Character.characterToData(this.internalResponse.out, character);
						this.internalResponse.out.write(slotType);
						this.internalResponse.out.write(slotIndex);
						this.internalResponse.out.writeInt(remainingDurability);
						Response response;

						(response                     = this.initializeResponse()).out
						.write(this.internalResponse.bytes());
						
						((PlayerCharacter)character).getAccount().getConnection().sendMessage(response.bytes(), 0, response.bytes().length);
					}
					
					// Only slot type 0 changes are shown to others. This check sits outside the
					// player test, so a non-player character's slot 0 change is still broadcast.
					if(slotType == 0) {
						this.internalResponse = this.initializeInternalResponse();
						
						net.elvolin.state.character.Character.characterToData(this.internalResponse.out, character);
						this.internalResponse.out.write(slotType);
						this.internalResponse.out.write(slotIndex);
						this.internalResponse.out.writeInt(remainingDurability);
						Response response;

						(response                     = this.initializeResponse()).out
						.write(this.internalResponse.bytes());
						
						for(PlayerCharacter pc : State.instance().listActiveCharactersInInstance(character.getInstanceId())) {
							// When the character is a player, it already received its copy above,
							// so it is skipped here.
							if(pc == character) continue;
							
							pc.getAccount().getConnection().sendMessage(response.bytes(), 0, response.bytes().length);
						}
					}
				}
			}
		} catch (Throwable e) {
			throw rethrow$(e);
		}
	}

	@Override
	public void handle(CommandRequest cr) throws IOException {
		CommandProperties properties;
		
		(properties = new CommandProperties()).setCharacter("character", cr.getOrigin().getAccount().getActiveCharacter());
		properties.setInt("slotIndex", cr.getData().readByte());
		properties.setInt("slotType", cr.getData().readByte());
		// The client form always wears the item down by exactly one point.
		properties.setInt("modify", -1);
		
		this.handle(properties);
	}
	
	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
