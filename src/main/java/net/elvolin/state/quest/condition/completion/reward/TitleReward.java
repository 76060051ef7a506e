/*
 * Grants a title to the player as a quest reward by queuing the add-title command with the game
 * instead of editing the character here. processCompletion always returns true, so the reward
 * never blocks completion, and finalizeCompletion sends the title read from props.
 */
package net.elvolin.state.quest.condition.completion.reward;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.condition.completion.BaseCompletionCondition;

import org.json.JSONException;

public class TitleReward extends BaseCompletionCondition {
	@Override
	public boolean processCompletion(PlayerCharacter playerCharacter) {
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter playerCharacter) {
		try {
			CommandProperties props;

			props = new CommandProperties();

			// The command expects its target under the character key.
			props.setCharacter("character", playerCharacter);
			props.setString("title", getProps().getString("title"));

			State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.ADD.TITLE", props);
		} catch (CommandNotSupportedException e) {
		} catch (IsNotServerInvokedCommand e) {
		} catch (JSONException e) {
		}
	}

	@Override
	public String getCompletionFailedMessage(PlayerCharacter playerCharacter) {
		return null;
	}
}
