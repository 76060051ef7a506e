package net.elvolin.command.core.play;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.action.BaseChargedAction;

/**
 * Charges the tool in a belt slot (the request's one byte) that takes the character to its home.
 * A tool with no charge time recalls at once.
 */
public class RecallCommand extends BeltToolCommand {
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
	BaseChargedAction makeAction(ItemInstance tool, PlayerCharacter character, int slotIndex) {
		CommandProperties properties = new CommandProperties();

		// The action gets the account, not the character.
		properties.setAccount("account", character.getAccount());
		// The tool is named by its instance id, not by its belt slot.
		properties.setLong("itemInstanceId", tool.getItemInstanceId());

		return new RecallSpellAction(properties, tool.getItemDef());
	}
}
