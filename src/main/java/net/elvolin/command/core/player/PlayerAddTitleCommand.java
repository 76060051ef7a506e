package net.elvolin.command.core.player;

import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONArray;

/**
 * Gives a player character a "title": it joins the character's "titles" prop, and the character's
 * client, when it is online, is sent the title.
 */
public class PlayerAddTitleCommand extends PlayerTextCommand {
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
	String getTextKey() {
		return "title";
	}

	@Override
	void change(PlayerCharacter character, String title) {
		JSONArray titles = list(character, "titles");

		// A title the character already has is not added again; the client is still sent it.
		if (!titles.toList().contains(title)) {
			character.setProp("titles", titles.put(title));
		}
	}
}
