package net.elvolin.command.core.player;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONArray;

/**
 * Gives a player character an "honorific": it joins the character's "honorifics" prop, and the
 * character's client, when it is online, is sent the honorific.
 */
public class PlayerAddHonorificCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.ADD.HONORIFIC";
	}

	@Override
	public String getName() {
		return "Player Add Honorific";
	}

	@Override
	public String getDescription() {
		return "Gives a player an honorific.";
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

			JSONArray honorifics = PlayerAddTitleCommand.list(character, "honorifics");

			if (!honorifics.toList().contains(honorific)) {
				character.setProp("honorifics", honorifics.put(honorific));
			}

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
