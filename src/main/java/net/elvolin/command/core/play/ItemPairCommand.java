package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;

/**
 * Charges the ITEM.PAIR tool in a belt slot (the request's one byte) that turns it into two
 * items of its subtype sharing a new pair id. A tool with no charge time pairs at once.
 */
public class ItemPairCommand extends Command {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.ITEM.PAIR";
	}

	@Override
	public String getName() {
		return "Item Pair";
	}

	@Override
	public String getDescription() {
		return "Turns an item pair into its two paired items.";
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

		properties.setCharacter("character", character);
		properties.setInt("slotIndex", slotIndex);

		ItemPairChargedAction action = new ItemPairChargedAction(properties, tool.getItemDef());

		if (tool.getItemDef().getToolCharge() == 0) {
			action.actionFullyCharged();
		} else {
			character.getCharacterStats().itemChargeInitiated(action);
		}
	}
}
