package net.elvolin.command.core.player;

import net.elvolin.state.character.PlayerCharacter;

/**
 * Sets the "honorific" a player character bears (its "honorific" prop); the character's client, when
 * it is online, is sent the honorific.
 */
public class PlayerSetHonorificCommand extends PlayerTextCommand {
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
	String getTextKey() {
		return "honorific";
	}

	@Override
	void change(PlayerCharacter character, String honorific) {
		// One value replaces the last; it need not be in the "honorifics" list.
		character.setProp("honorific", honorific);
	}
}
