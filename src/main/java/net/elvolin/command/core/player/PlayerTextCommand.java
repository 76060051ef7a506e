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
 * A server-invoked command that changes a player character's props by a text (its properties'
 * "character" and the text under getTextKey), then sends the text to the character's client when
 * it is online.
 */
abstract class PlayerTextCommand extends Command implements IServerInvokedCommand {
	/**
	 * Payload of the latest send; getCommandLength reports its length, so it is written before the
	 * outer response is built.
	 */
	protected Response iRes;

	/**
	 * The key of the text in the command's properties.
	 */
	abstract String getTextKey();

	/**
	 * Changes the character's props by the text.
	 */
	abstract void change(PlayerCharacter character, String text);

	@Override
	public int getCommandLength() {
		// Valid only after handle has built iRes.
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			PlayerCharacter character = properties.getPlayerCharacter("character");
			String text = properties.getString(getTextKey());

			// The props change whether or not the character is online; only the message depends on
			// it.
			change(character, text);

			if (State.instance().isCharacterActive(character)) {
				iRes = initializeInternalResponse();

				iRes.out.writeUTF(text);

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

		// A missing prop, or one that is not a JSONArray, reads as a new empty list that is stored
		// only when change sets it.
		return list instanceof JSONArray ? (JSONArray)list : new JSONArray();
	}
}
