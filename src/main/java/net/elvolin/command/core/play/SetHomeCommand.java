package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.PlayerCharacter;

/**
 * Sets a character's home, where it revives and where /unstuck and recall take it.
 */
public final class SetHomeCommand {
	/**
	 * Properties: "character" (PlayerCharacter) and "home" (Location).
	 */
	public static void setHome(CommandProperties properties) throws IOException {
		PlayerCharacter character = properties.getPlayerCharacter("character");

		character.setHomeLocation(properties.getLocation("home"));

		Command.logToClient("Your home is now set here.", "#0F0", null, character);
	}
}
