/*
 * Applies a GM's terrain layer edits to the sender's instance and pushes the changed chunks to the
 * characters in that instance. handleAsGm runs updateLayers and packs the updated chunk ids and
 * the instance into CommandProperties. It then calls handle, which can also be invoked through
 * IServerInvokedCommand with those same two properties. Each recipient gets its own message
 * containing only the chunks visible on its minimap.
 */
package net.elvolin.command.core.edit;

import java.util.Set;

import lombok.SneakyThrows;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

public class EditTerrainCommand extends GmOnlyCommand implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.EDIT.TERRAIN";
	}

	@Override
	public String getName() {
		return "Edit Terrain";
	}

	@Override
	public String getDescription() {
		return "Make modifications to a terrain layer (Editor).";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	@SneakyThrows
	public void handle(CommandProperties props) {
		// Unchecked cast: chunksUpdated must hold a Set of chunk ids. A missing or empty set sends
		// nothing to anyone.
		Set<Integer> cU = (Set<Integer>)props.get("chunksUpdated");
		Instance    inst = props.getInstance("instance");

		if(cU == null || cU.size() == 0) {
			return;
		}

		for(PlayerCharacter character : State.instance().listActiveCharactersInInstance(inst.getInstanceId())) {
			// Counts the chunks written for this character. The count is placed ahead of the chunk
			// data in the message.
			int shrt = 0;

			iRes = initializeInternalResponse();

			// Only send the updated chunks this character can see on the minimap.
			for(int id : cU) {
				if(character.isChunkVisibleOnMinimap(id)) {
					shrt++;
					
					inst.getTerrain().getTerrainChunk(id,iRes.out);
				}	
			}

			// The update mode follows the chunk data, and is written even when no chunk was
			// visible and shrt is 0.
			iRes.out.write(Terrain.CHUNK_UPDATE_MODE_NO_PI);

			Response res = this.initializeResponse();

			res.out.writeShort(0);
			res.out.writeShort(shrt);
			res.out.write(iRes.bytes());

			character.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
		}
	}

	@Override
	public void handleAsGm(CommandRequest request) {
		try {
			CommandProperties props = new CommandProperties();
			Instance           inst = State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId());

			props.set("chunksUpdated",inst.getTerrain().updateLayers(request.getOrigin().getAccount(),request.getData()));
			props.setInstance("instance", inst);

			this.handle(props);
		} catch(Exception e) {
		
		}
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
