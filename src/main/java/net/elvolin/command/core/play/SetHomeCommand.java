package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;

/**
 * Charges the tool in a belt slot (the request's one byte) that makes the character's current
 * location its home, where it revives and where /unstuck and recall take it. A tool with no
 * charge time sets the home at once.
 */
public class SetHomeCommand extends Command {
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
	public int getCommandLength() {
		return 0;
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public void handle(CommandRequest request) throws IOException {
		int slotIndex = request.getData().read();
		PlayerCharacter character = request.getOrigin().getAccount().getActiveCharacter();

		if (!canPerformAction(character) || character.getInventoryItem(slotIndex, 2) == null) {
			return;
		}

		ItemInstance tool = character.getInventoryItem(slotIndex, 2);
		CommandProperties properties = new CommandProperties();

		properties.setAccount("account", request.getOrigin().getAccount());

		SetHomeChargedAction action = new SetHomeChargedAction(properties, tool.getItemDef());

		if (tool.getItemDef().getToolCharge() == 0) {
			action.actionFullyCharged();
		} else {
			character.getCharacterStats().itemChargeInitiated(action);
		}
	}

	/**
	 * Properties: "character" (PlayerCharacter) and "home" (Location).
	 */
	public static void setHome(CommandProperties properties) throws IOException {
		PlayerCharacter character = properties.getPlayerCharacter("character");

		character.setHomeLocation(properties.getLocation("home"));

		Command.logToClient("Your home is now set here.", "#0F0", null, character);
	}
}
