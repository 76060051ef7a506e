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
 * Gives a player character a "title": it joins the character's "titles" prop, and the character's
 * client, when it is online, is sent the title.
 */
public class PlayerAddTitleCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.ADD.TITLE";
	}

	@Override
	public String getName() {
		return "Player Add Title";
	}

	@Override
	public String getDescription() {
		return "Gives a player a title.";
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

			JSONArray titles = list(character, "titles");

			if (!titles.toList().contains(title)) {
				character.setProp("titles", titles.put(title));
			}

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

	/**
	 * The character's list under the prop, empty when it has none.
	 */
	static JSONArray list(PlayerCharacter character, String prop) {
		Object list = character.getProp(prop);

		return list instanceof JSONArray ? (JSONArray)list : new JSONArray();
	}
}
