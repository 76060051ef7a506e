package net.elvolin.command.core.player;

import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONArray;

/**
 * Takes a "title" from a player character's "titles" prop; the character's client, when it is
 * online, is sent the title.
 */
public class PlayerRemoveTitleCommand extends PlayerTextCommand {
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
	String getTextKey() {
		return "title";
	}

	@Override
	void change(PlayerCharacter character, String title) {
		JSONArray titles = list(character, "titles");

		// Walking from the end keeps the remaining indexes valid as entries are removed, and every
		// copy of the title goes.
		for (int i = titles.length() - 1; i >= 0; i--) {
			if (title.equals(titles.get(i))) {
				titles.remove(i);
			}
		}

		// The prop is set even when nothing matched, so a character with no list ends up with an
		// empty one.
		character.setProp("titles", titles);
	}
}
