package net.elvolin.command.core.player;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

/**
 * Sets the "honorific" a player character bears (its "honorific" prop); the character's client, when
 * it is online, is sent the honorific.
 */
public class PlayerSetHonorificCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.SET.HONORIFIC";
	}

	@Override
	public String getName() {
		return "Player Set Honorific";
	}

	@Override
	public String getDescription() {
		return "Sets the honorific a player bears.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			PlayerCharacter character = properties.getPlayerCharacter("character");
			String honorific = properties.getString("honorific");

			character.setProp("honorific", honorific);

			if (State.instance().isCharacterActive(character)) {
				iRes = initializeInternalResponse();

				iRes.out.writeUTF(honorific);

				Response res = initializeResponse();

				res.out.write(iRes.bytes());

				character.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
			}
		} catch (IOException e) {}
	}

	@Override
	public void handle(CommandRequest request) {}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
