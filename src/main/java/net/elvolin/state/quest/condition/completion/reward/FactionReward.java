/*
 * Changes the character's standing with the faction named by factionId by the int amount, which
 * may be negative, applying it directly to the character's stats instead of queuing a command;
 * processCompletion always returns true.
 */
package net.elvolin.state.quest.condition.completion.reward;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.condition.completion.BaseCompletionCondition;

public class FactionReward extends BaseCompletionCondition {
	@Override
	public boolean processCompletion(PlayerCharacter playerCharacter) {
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter playerCharacter) {
		try {
			playerCharacter.getCharacterStats().alterFactionStanding(getProps().getLong("factionId"), getProps().getInt("amount"));
		} catch (Exception e) {
		}
	}

	@Override
	public String getCompletionFailedMessage(PlayerCharacter playerCharacter) {
		return null;
	}
}
