package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;

/**
 * Charges the tool in a belt slot (the request's one byte) that takes the character to its home.
 * A tool with no charge time recalls at once.
 */
public class RecallCommand extends Command {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.RECALL";
	}

	@Override
	public String getName() {
		return "Recall";
	}

	@Override
	public String getDescription() {
		return "Takes the character to its home.";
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
		properties.setLong("itemInstanceId", tool.getItemInstanceId());

		RecallSpellAction action = new RecallSpellAction(properties, tool.getItemDef());

		if (tool.getItemDef().getToolCharge() == 0) {
			action.actionFullyCharged();
		} else {
			character.getCharacterStats().itemChargeInitiated(action);
		}
	}
}
