/*
 * Removes an NPC from an instance's NPC cache and tells every active character in that instance.
 * The properties handler takes the NPC id and the instance and deletes the NPC first. It then
 * builds one payload and sends the same bytes to each connection.
 */
package net.elvolin.command.core.player;

import java.util.List;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.world.instance.Instance;

public class RemoveNPCCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.REMOVE.NPC";
	}

	@Override
	public String getName() {
		return "Remove an NPC";
	}

	@Override
	public String getDescription() {
		return "Handles an NPC's removal from an instance.";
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
	@SneakyThrows
	public void handle(CommandProperties invocation) {
		long iNpc = invocation.getLong("npc");

		Instance instance = invocation.getInstance("instance");
		
		instance.getNpcCache().deleteNpc(iNpc);

		iRes = initializeInternalResponse();

		// The long id is widened to a double and written as eight bytes, so the client must read a
		// double here.
		iRes.out.writeDouble(iNpc);

		Response res = initializeResponse();

		res.out.write(iRes.bytes());

		// Only characters listed as active in the instance at send time get the message; the NPC
		// is already gone from the cache even when this list is empty.
		for (PlayerCharacter iChar : State.instance().listActiveCharactersInInstance(instance.getInstanceId())) {
			iChar.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
		}
	}

	@Override
	public void handle(CommandRequest req) {
	}

}
