/*
 * Awards currency as a quest reward through the alter-currency command. processCompletion always
 * returns true, and finalizeCompletion builds the command's properties, queues the command with
 * the game and returns without waiting for it to run.
 */
package net.elvolin.state.quest.condition.completion.reward;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.quest.condition.completion.BaseCompletionCondition;

import org.json.JSONException;

public class CurrencyReward extends BaseCompletionCondition {
	@Override
	public boolean processCompletion(PlayerCharacter playerCharacter) {
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter playerCharacter) {
		try {
			CommandProperties props;
			ICurrency cur;

			props=new CommandProperties();

			// The currency type is not fixed here: the class name registered for the CURRENCY
			// subsystem is loaded and instantiated reflectively, so that class needs an accessible
			// no-argument constructor and must implement ICurrency.
			cur=(ICurrency) CurrencyReward.class.getClassLoader().loadClass(State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY")).newInstance();
			cur.fromPrimitive(getProps().getLong("amount"));

			props.setCharacter("character", playerCharacter);
			props.setCurrency("currency", cur);
			// The quest definition for this condition's quest id is attached as the reason for the
			// change.
			props.set("reason",State.instance().getWorld().getQuestDefinitions().getQuest(getQuestId()));

			State.instance().getGame().addIncomingRequest("CORE.COMMAND.ALTER.CURRENCY",props);
		} catch (CommandNotSupportedException e) {
		} catch (IsNotServerInvokedCommand e) {
		} catch (JSONException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public String getCompletionFailedMessage(PlayerCharacter playerCharacter) {
		return null;
	}
}
