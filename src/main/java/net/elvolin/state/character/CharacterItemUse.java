package net.elvolin.state.character;

import net.elvolin.state.item.Item;

/**
 * The cause of a health or stamina change made by a character using an item. The receiver is
 * filled in by the metrics that record who was hit or healed.
 */
public class CharacterItemUse {
	/**
	 * The user and the item never change after construction; only the receiver is set later.
	 */
	private Character character;
	private Item      item;
	private Character receiver;
	
	public CharacterItemUse(Character character, Item item) {
		this.character = character;
		this.item      = item;
		this.receiver  = null;
	}
	
	public Character getCharacter() {
		return character;
	}
	
	public Item getItem() {
		return item;
	}
	
	/**
	 * Null until a metric sets it.
	 */
	public Character getReceiver() {
		return receiver;
	}
	
	public void setReceiver(Character receiver) {
		// A later call replaces whichever receiver was set before.
		this.receiver = receiver;
	}
}
