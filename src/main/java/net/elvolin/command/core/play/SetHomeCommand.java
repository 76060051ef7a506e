package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.action.BaseChargedAction;

/**
 * Charges the tool in a belt slot (the request's one byte) that makes the character's current
 * location its home, where it revives and where /unstuck and recall take it. A tool with no
 * charge time sets the home at once.
 */
public class SetHomeCommand extends BeltToolCommand {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.SET.HOME";
	}

	@Override
	public String getName() {
		return "Set Home";
	}

	@Override
	public String getDescription() {
		return "Makes the character's current location its home.";
	}

	@Override
	BaseChargedAction makeAction(ItemInstance tool, PlayerCharacter character, int slotIndex) {
		CommandProperties properties = new CommandProperties();

		// Only the account goes into the action's properties.
		properties.setAccount("account", character.getAccount());

		return new SetHomeChargedAction(properties, tool.getItemDef());
	}

	/**
	 * Properties: "character" (PlayerCharacter) and "home" (Location).
	 */
	public static void setHome(CommandProperties properties) throws IOException {
		PlayerCharacter character = properties.getPlayerCharacter("character");

		// Replaces any earlier home.
		character.setHomeLocation(properties.getLocation("home"));

		// The confirmation goes only to this character's client, in green.
		Command.logToClient("Your home is now set here.", "#0F0", null, character);
	}
}
