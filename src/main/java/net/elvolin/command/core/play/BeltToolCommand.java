package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.action.BaseChargedAction;

/**
 * A command that charges the tool in a belt slot (the request's one byte) and then runs the
 * charged action it makes for that tool. A tool with no charge time runs the action at once.
 */
abstract class BeltToolCommand extends Command {
	/**
	 * The charged action for the tool that the character holds in the belt slot.
	 */
	abstract BaseChargedAction makeAction(ItemInstance tool, PlayerCharacter character, int slotIndex);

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
		// The request's one byte is the belt slot index.
		int slotIndex = request.getData().read();
		PlayerCharacter character = request.getOrigin().getAccount().getActiveCharacter();

		// Nothing happens when the character cannot act or the slot is empty, so makeAction always
		// gets a tool.
		if (!canPerformAction(character) || character.getInventoryItem(slotIndex, 2) == null) {
			return;
		}

		ItemInstance tool = character.getInventoryItem(slotIndex, 2);
		BaseChargedAction action = makeAction(tool, character, slotIndex);

		// A charge time of zero skips charging and fires the action now; otherwise the character's
		// stats take the action to charge.
		if (tool.getItemDef().getToolCharge() == 0) {
			action.actionFullyCharged();
		} else {
			character.getCharacterStats().itemChargeInitiated(action);
		}
	}
}
