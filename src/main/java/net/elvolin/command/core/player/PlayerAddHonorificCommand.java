package net.elvolin.command.core.player;

import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONArray;

/**
 * Gives a player character an "honorific": it joins the character's "honorifics" prop, and the
 * character's client, when it is online, is sent the honorific.
 */
public class PlayerAddHonorificCommand extends PlayerTextCommand {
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
	String getTextKey() {
		return "honorific";
	}

	@Override
	void change(PlayerCharacter character, String honorific) {
		JSONArray honorifics = list(character, "honorifics");

		// An honorific the character already has is not added twice; the client is still sent it.
		if (!honorifics.toList().contains(honorific)) {
			// put changes the array and returns it, so the prop is set to the updated list.
			character.setProp("honorifics", honorifics.put(honorific));
		}
	}
}
