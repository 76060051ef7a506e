/*
 * Conditions here work in two steps: processCompletion checks and may plan work,
 * finalizeCompletion carries it out, and getCompletionFailedMessage gives text for a failed check.
 */
package net.elvolin.state.quest.condition.completion;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.condition.ICondition;

public interface ICompletionCondition extends ICondition {

	public boolean processCompletion(PlayerCharacter finishingCharacter);
	public void    finalizeCompletion(PlayerCharacter finishingCharacter);
	public String  getCompletionFailedMessage(PlayerCharacter finishingCharacter);
	
}
