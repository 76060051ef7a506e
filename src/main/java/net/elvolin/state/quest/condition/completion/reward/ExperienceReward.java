/*
 * Adds the configured experience amount straight to the character's stats at finalization, while
 * processCompletion always succeeds so the reward never blocks the quest.
 */
package net.elvolin.state.quest.condition.completion.reward;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.condition.completion.BaseCompletionCondition;

public class ExperienceReward extends BaseCompletionCondition {
	@Override
	public boolean processCompletion(PlayerCharacter playerCharacter) {
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter playerCharacter) {
		try {
			playerCharacter.getCharacterStats().awardExperience(getProps().getLong("amount"));
		} catch (Exception e) {
		}
	}

	@Override
	public String getCompletionFailedMessage(PlayerCharacter playerCharacter) {
		return null;
	}
}
