/*
 * Adds to the shared condition contract the action that runs when a character abandons a quest.
 */
package net.elvolin.state.quest.condition.abandon;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.condition.ICondition;

public interface IAbandonCondition extends ICondition {
	public boolean processAbandon(PlayerCharacter abandoningCharacter);
}
