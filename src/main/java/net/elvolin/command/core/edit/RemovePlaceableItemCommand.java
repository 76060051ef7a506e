/*
 * Removes a placed item from a world instance and tells clients which terrain chunks it freed.
 * handleAsGm reads the item id from the request, looks the item up in the acting character's
 * instance and passes it on, with that character, as properties to handle. handle can also be
 * reached with properties built elsewhere. It deletes the cache reference unless only the acting
 * character is to be updated, recomputes impassability on the chunks the item occupied, sends each
 * target character a removal message and queues a sound request.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.ConsoleFiredCommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

public class RemovePlaceableItemCommand extends GmOnlyCommand implements IServerInvokedCommand {
	/**
	 * Rebuilt on every sendRemovalUpdate call and read by getCommandLength, so it holds no value
	 * until the first removal message is built.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.REMOVE.PLACEABLE.ITEM";
	}

	@Override
	public String getName() {
		return "Remove Placeable Item";
	}

	@Override
	public String getDescription() {
		return "Allows the removale of placeable items (Editor).";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		PlaceableItemInstance placeableItemInstance = null;
		Instance instance = null;

		// A missing or null item property makes the whole call do nothing.
		if((placeableItemInstance = properties.getPlaceableItemInstance("placeableItemInstance"))!=null) {
			instance = State.instance().getWorld().getInstance(placeableItemInstance.getInstanceId());
			
			List<PlayerCharacter> characters = State.instance().listActiveCharactersInInstance(instance.getInstanceId());
			
			
			// The occupied chunks are copied into a sorted set before the deletion step, so
			// duplicates collapse, chunk ids are visited in ascending order, and later steps don't
			// read them from the removed item.
			Set<Integer> chunks = new TreeSet<Integer>(placeableItemInstance.getOccupiedChunks());
			
			// With actingCharacterOnly set, the cache entry is kept and only the view is updated;
			// transitionToInventoryItem is handed to the cache and defaults to false.
			if(!properties.getBoolean("actingCharacterOnly", false)) {
				instance.getPlaceableItemCache().deletePlaceableItemReference(placeableItemInstance.getItemInstanceId(), properties.getBoolean("transitionToInventoryItem", false));
			}
			
			// Runs after the deletion step, so each chunk the item occupied has its impassability
			// flags recomputed.
			for(int chunkId : chunks) {
				instance.getTerrain().getChunk(chunkId).recomputeImpassabilityFlags();
			}
			
			// If actingCharacterOnly is set but no playerCharacter is given, this falls through to
			// the broadcast to every active character in the instance.
			if(properties.getBoolean("actingCharacterOnly",false) && properties.contains("playerCharacter")) {
				sendRemovalUpdate(placeableItemInstance, instance, chunks, (PlayerCharacter) properties.getCharacter("playerCharacter"));
			} else {
				for (PlayerCharacter character : characters) {
					sendRemovalUpdate(placeableItemInstance, instance, chunks, character);
				}
			}
			
			try {
				// The sound is queued only for the request's playerCharacter. Both command
				// exceptions are swallowed, so the removal still stands when the sound can't be
				// queued.
				if(properties.contains("playerCharacter")) {
					CommandProperties commandProperties = new CommandProperties();

					commandProperties.setCharacter("character", 
						properties.getCharacter("playerCharacter"));
					commandProperties.setString("sound", "REMOVE");
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND", commandProperties);
				}	
			} catch (CommandNotSupportedException e) {
			} catch (IsNotServerInvokedCommand e) {
			}
		}
	}

	/**
	 * Builds a per-character message: a short 0, the count of chunks this character sees on the
	 * minimap, those chunks' data, the remove-mode marker and the item id as a double. For
	 * example, with chunks {5, 9} where only 9 is visible, chunkCount is 1 and only chunk 9 is
	 * written.
	 */
	private void sendRemovalUpdate(PlaceableItemInstance placeableItemInstance, Instance instance, Set<Integer> chunks, PlayerCharacter character) {
		try {
			int chunkCount = 0;
			
			iRes = initializeInternalResponse();
			
			for(int chunkId : chunks) {
				if(character.isChunkVisibleOnMinimap(chunkId)) {
					++chunkCount;
					instance.getTerrain().getTerrainChunk(chunkId, iRes.out);
				}
			}
			
			iRes.out.write(Terrain.CHUNK_UPDATE_MODE_REMOVE_PI);
			iRes.out.writeDouble(placeableItemInstance.getItemInstanceId());
			
			Response res = initializeResponse();
			
			res.out.writeShort(0);
			res.out.writeShort(chunkCount);
			res.out.write(iRes.bytes());
			
			character.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void handleAsGm(CommandRequest commandRequest) throws IOException {
		CommandProperties commandProperties = null;
		
		try {
			commandProperties = new CommandProperties();

			commandProperties.setCharacter("playerCharacter", 
				commandRequest.getOrigin().getAccount().getActiveCharacter());
			
			commandProperties.setPlaceableItemInstance("placeableItemInstance", 
					State.instance().getWorld().getInstance(
							commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId()
						).getPlaceableItemCache().getPlaceableItemReference((long)commandRequest.getData().readDouble()));

			this.handle(commandProperties);
		} catch (ConsoleFiredCommandNotSupportedException ex) {}
	}
	
	@Override
	public boolean hasClientSide() {
		return true;
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
