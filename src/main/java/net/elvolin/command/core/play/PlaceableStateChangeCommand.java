/*
 * Broadcasts and applies state changes of placed items. The server-side handle(CommandProperties)
 * writes the item's id, state, durability and the impassability flags of each chunk it occupies
 * into iRes. It copies that payload into a response, sends it to active characters in the item's
 * instance that show the placeable on their minimap, and queues a sound if the state defines one.
 * The request-side handle(CommandRequest) reads an item id, a requested state and a slot, checks
 * mode, access and range, applies the change through applyStateChange and records a metric.
 * getCommandLength depends on iRes having been built first.
 */
package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.audio.AudioDefinition;
import net.elvolin.world.terrain.Chunk;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceableStateChangeCommand extends Command implements IServerInvokedCommand {
	/**
	 * Payload from the latest server-side handle; it stays null until then, so calling
	 * getCommandLength earlier dereferences null.
	 */
	protected Response iRes;
	
	public PlaceableStateChangeCommand() {
		super();
		
		iRes = null;
	}
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLACEABLE.STATE.CHANGE";
	}
	
	@Override
	public String getName() {
		return "Placeable Item State Change";
	}
	
	@Override
	public String getDescription() {
		return "Alerts clients to a placeable item state change."; //$NON-NLS-1$
	}
	
	@Override
	public boolean hasClientSide() {
		return true;
	}
	
	@Override
	public int getCommandLength() {
		// Measures only the internal payload, not the wrapping response built later in handle.
		return iRes.length();
	}
	
	@Override
	public void handle(CommandProperties properties) {
		PlaceableItemInstance placeableItemInstance;
		
		Response response;
		
		placeableItemInstance = properties.getPlaceableItemInstance("placeableItemInstance");
		
		iRes = this.initializeInternalResponse();
		
		try {
			// The id goes out as a double, the same encoding the request handler reads back and
			// casts to long.
			iRes.out.writeDouble(placeableItemInstance.getItemInstanceId());
			
			iRes.out.writeUTF(placeableItemInstance.getCurrentState());
			
			iRes.out.writeInt(placeableItemInstance.getMaxDurability());
			iRes.out.writeInt(placeableItemInstance.getCurrentDurability());
			
			// The chunk count comes before the chunk records so a reader knows how many to expect;
			// each record is a short chunk id followed by one boolean per impassability entry.
			iRes.out.writeByte((byte)placeableItemInstance.getOccupiedChunks().size());
			
			for(int chunkId:placeableItemInstance.getOccupiedChunks()) {
				// Chunks are looked up in the terrain of the instance the item belongs to.
				Chunk chunk = State.instance().getWorld().getInstance(placeableItemInstance.getInstanceId()).getTerrain().getChunk(chunkId);
				
				iRes.out.writeShort(chunkId);
				
				for(boolean bool:chunk.getImpassability()) {
					iRes.out.writeBoolean(bool);
				}
			}
			
			response = this.initializeResponse();
			
			// The outer response carries a copy of the payload bytes, while iRes itself stays in
			// place for getCommandLength.
			response.out.write(iRes.bytes());
			
			for(PlayerCharacter character:State.instance().listActiveCharactersInInstance(placeableItemInstance.getInstanceId())) {
				// Characters in the instance that do not show this placeable on their minimap
				// receive nothing.
				if(character.isPlaceableVisibleOnMinimap(placeableItemInstance.getItemInstanceId())) {
					character.getAccount().getConnection().sendMessage(response.bytes(), 0, response.bytes().length);
				}
			}
		} catch(IOException e) { throw rethrow(e); }
		
		// The sound is queued only after the broadcast, and its exceptions are swallowed, so a bad
		// sound definition cannot stop the state message.
		if(placeableItemInstance.getCurrentStateDefinition().has("stateChangeSoundEffect")) {
			try {
				CommandProperties commandProperties = new CommandProperties();
				
				commandProperties.setInstance("instance", State.instance().getWorld().getInstance(placeableItemInstance.getInstanceId()));
				commandProperties.setPoint("location", placeableItemInstance.getGroundedLocation());
				commandProperties.setAudioDefinition("audio", new AudioDefinition(placeableItemInstance.getCurrentStateDefinition().getJSONObject("stateChangeSoundEffect")));
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND", commandProperties);
			} catch(CommandNotSupportedException e) { } catch(IsNotServerInvokedCommand e) { } catch(JSONException e) { }
		}
	}
	
	@Override
	public void handle(CommandRequest commandRequest) {
		// Any failure here, such as an unknown item id or truncated data, ends handling silently
		// with no state change past that point and no metric.
		try {
			PlayerCharacter activeCharacter = commandRequest.getOrigin().getAccount().getActiveCharacter();
			
			// The request data must arrive in this order: a double item id, a UTF state, then a
			// byte slot index.
			PlaceableItemInstance placeableItem = State.instance().getWorld().getInstance(activeCharacter.getInstanceId()).getPlaceableItemCache().getPlaceableItemReference((long)commandRequest.getData().readDouble());
			String previousState = placeableItem.getCurrentState(), startingState = commandRequest.getData().readUTF();
			String finalState = null;
			ItemInstance inventoryItem;
			
			byte slotIndex = commandRequest.getData().readByte();
			
			// Slot type 2 is also what the durability update below is given, so both refer to the
			// same inventory slot.
			inventoryItem = activeCharacter.getInventoryItem(slotIndex, 2);
			
			// The prop must exist and also be true; a false value falls through to the
			// edit-mode-only branch.
			if(placeableItem.getItemDef().getProps().has("allowsDirectStateChange") && placeableItem.getItemDef().getProps().getBoolean("allowsDirectStateChange")) {
				// Edit mode skips access, range, tool action and durability handling entirely.
				if(activeCharacter.getAccount().getGameMode() == Account.MODE_EDIT) {
					finalState = applyStateChange(placeableItem, startingState);
				} else {
					JSONObject props;
					
					// When stateChangeRange is absent, the range passed is 1.
					if(placeableItem.canAccess(activeCharacter) && State.instance().getWorld().rangeCheck((props = placeableItem.getItemDef().getProps()).has("stateChangeRange") ? props.getInt("stateChangeRange") : 1, activeCharacter.getLocation(), placeableItem)) {
						try {
							CommandProperties commandProperties = new CommandProperties();
							
							commandProperties.setCharacter("character", activeCharacter);
							commandProperties.setItem("item", inventoryItem.getItemDef());
							commandProperties.setString("actionType", "TOOL");
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED", commandProperties);
						} catch(CommandNotSupportedException e) { } catch(IsNotServerInvokedCommand e) { }
						
						try {
							CommandProperties commandProperties = new CommandProperties();
							
							commandProperties.setCharacter("character", commandRequest.getOrigin().getAccount().getActiveCharacter());
							commandProperties.setInt("slotType", 2);
							commandProperties.setInt("slotIndex", slotIndex);
							// Passes -1 as the modify value for the item in the chosen slot, so
							// each successful use adjusts that slot by one step.
							commandProperties.setInt("modify", -1);
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", commandProperties);
						} catch(CommandNotSupportedException e) { } catch(IsNotServerInvokedCommand e) { }
						
						// previousState is read again after phase, so the metric records the state
						// as it was just before applyStateChange rather than the value read from
						// the request.
						placeableItem.phase(activeCharacter);
						
						previousState = placeableItem.getCurrentState();
						
						finalState = applyStateChange(placeableItem, startingState);
					}
				}
			} else if(activeCharacter.getAccount().getGameMode() == Account.MODE_EDIT) {
				finalState = applyStateChange(placeableItem, startingState);
			}
			
			// finalState stays null when the checks fail or direct changes are not allowed outside
			// edit mode, and in that case no metric is written.
			if(finalState != null) {
				try {
					JSONObject metricsData = new JSONObject();
					
					metricsData.put("mode", activeCharacter.getAccount().getGameMode());
					
					metricsData.put("itemInstanceId", placeableItem.getItemInstanceId());
					metricsData.put("itemId", placeableItem.getItemDef().getItemId());
					metricsData.put("previousState", previousState);
					metricsData.put("state", finalState);
					
					activeCharacter.getMetricsManager().handleMetricUpdate("CORE.METRIC.PLACEABLE.ITEM.ALTERED", metricsData);
				} catch(JSONException e) { return; }
			}
		} catch(Exception e) { return; }
	}
	
	/**
	 * An empty startingState means advance the item with evolve(true), but only if the definition
	 * has stateProgression; otherwise the state is left as is. Any other string is set directly.
	 * The current state is returned in all cases, so an empty request without stateProgression
	 * still yields a metric whose previous and final states match.
	 */
	private static String applyStateChange(PlaceableItemInstance placeableItemInstance, String startingState) {
		if("".equals(startingState)) {
            if(placeableItemInstance.getItemDef().getProps().has("stateProgression")) {
                placeableItemInstance.evolve(true);
            }
        } else {
            placeableItemInstance.setCurrentState(startingState);
        }
		
		// The sound is keyed on the state that results from the change.
		if(placeableItemInstance.getCurrentStateDefinition().has("stateChangeSoundEffect")) {
			try {
				CommandProperties commandProperties = new CommandProperties();
				
				commandProperties.setInstance("instance", State.instance().getWorld().getInstance(placeableItemInstance.getInstanceId()));
				commandProperties.setPoint("location", placeableItemInstance.getGroundedLocation());
				commandProperties.setAudioDefinition("audio", new AudioDefinition(placeableItemInstance.getCurrentStateDefinition().getJSONObject("stateChangeSoundEffect")));
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND", commandProperties);
			} catch(CommandNotSupportedException e) { } catch(IsNotServerInvokedCommand e) { } catch(JSONException e) { }
		}
		
		return placeableItemInstance.getCurrentState();
	}
	
	// lets a checked exception propagate without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original checked exception is thrown unchanged;
		// the RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
