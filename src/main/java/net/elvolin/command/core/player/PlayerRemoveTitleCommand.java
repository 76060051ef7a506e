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
 * Takes a "title" from a player character's "titles" prop; the character's client, when it is
 * online, is sent the title.
 */
public class PlayerRemoveTitleCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.REMOVE.TITLE";
	}

	@Override
	public String getName() {
		return "Player Remove Title";
	}

	@Override
	public String getDescription() {
		return "Takes a title from a player.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			PlayerCharacter character = properties.getPlayerCharacter("character");
			String title = properties.getString("title");

			JSONArray titles = PlayerAddTitleCommand.list(character, "titles");

			for (int i = titles.length() - 1; i >= 0; i--) {
				if (title.equals(titles.get(i))) {
					titles.remove(i);
				}
			}

			character.setProp("titles", titles);

			if (State.instance().isCharacterActive(character)) {
				iRes = initializeInternalResponse();

				iRes.out.writeUTF(title);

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
