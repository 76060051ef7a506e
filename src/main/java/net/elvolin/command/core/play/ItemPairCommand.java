package net.elvolin.command.core.play;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.action.BaseChargedAction;

/**
 * Charges the ITEM.PAIR tool in a belt slot (the request's one byte) that turns it into two
 * items of its subtype sharing a new pair id. A tool with no charge time pairs at once.
 */
public class ItemPairCommand extends BeltToolCommand {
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
	BaseChargedAction makeAction(ItemInstance tool, PlayerCharacter character, int slotIndex) {
		CommandProperties properties = new CommandProperties();

		// The action gets only the character and the slot index, not the tool instance.
		properties.setCharacter("character", character);
		properties.setInt("slotIndex", slotIndex);

		// The tool's definition goes with the action, the same definition whose charge time
		// BeltToolCommand checks.
		return new ItemPairChargedAction(properties, tool.getItemDef());
	}
}
