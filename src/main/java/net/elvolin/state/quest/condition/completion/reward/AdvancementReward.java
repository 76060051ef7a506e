/*
 * Grants an advancement as a quest reward by queuing a server command rather than changing the
 * character here. processCompletion always returns true, so this condition never holds completion
 * back, and getCompletionFailedMessage has no message to give; the award itself happens in
 * finalizeCompletion.
 */
package net.elvolin.state.quest.condition.completion.reward;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.condition.completion.BaseCompletionCondition;

import org.json.JSONException;

public class AdvancementReward extends BaseCompletionCondition {
	@Override
	public boolean processCompletion(PlayerCharacter playerCharacter) {
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter playerCharacter) {
		try {
			CommandProperties props;

			props = new CommandProperties();

			props.setCharacter("character", playerCharacter);
			// Mode 0 is passed unchanged to the award command, whose handler decides what it
			// means.
			props.setInt("mode", 0);
			props.setString("advancement", getProps().getString("advancement"));

			State.instance().getGame().addIncomingRequest("CORE.COMMAND.AWARD.CHARACTER.ADVANCEMENT", props);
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
