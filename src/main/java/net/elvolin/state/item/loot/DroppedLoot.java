/*
 * Accumulates the outcome of one loot drop in three lists: lost-and-found mails, award property
 * sets and consume property sets. It also holds a flag marking that the dropped loot keeps data
 * from the destroyed placeable. DefaultLootDropStrategy only appends to the lists and only sets
 * the flag to true, and the getters return the live lists rather than copies.
 */
package net.elvolin.state.item.loot;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.mail.Mail;

public class DroppedLoot {
	private List<Mail> mailedLoot = new ArrayList<Mail>();
	private List<CommandProperties> awardedLoot = new ArrayList<CommandProperties>();	
	private List<CommandProperties> consumedLoot = new ArrayList<CommandProperties>();
	
	private boolean transitionToInventoryItem = false;
	
	public void setTransitionToInventoryItem(boolean transitionToInventoryItem) {
		this.transitionToInventoryItem = transitionToInventoryItem;
	}
	
	public void mailLoot(Mail lostAndFound) {		
		mailedLoot.add(lostAndFound);
	}
	
	public void awardLoot(CommandProperties commandProperties) {
		awardedLoot.add(commandProperties);
	}
	
	public void consumeLoot(CommandProperties commandProperties) {
		consumedLoot.add(commandProperties);
	}
	
	public boolean hasMail() {
		if(mailedLoot.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	public List<Mail> getMailedLoot() {
		return mailedLoot;
	}

	public List<CommandProperties> getAwardedLoot() {
		return awardedLoot;
	}

	public List<CommandProperties> getConsumedLoot() {
		return consumedLoot;
	}

	public boolean isTransitionToInventoryItem() {
		return transitionToInventoryItem;
	}	
}
