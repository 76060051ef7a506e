/*
 * Gives the player a number of copies of one item as a quest reward by queuing the assign-item
 * command. processCompletion always succeeds and getCompletionFailedMessage returns null; the work
 * happens only in finalizeCompletion.
 */
package net.elvolin.state.quest.condition.completion.reward;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.condition.completion.BaseCompletionCondition;

import org.json.JSONException;

public class ItemReward extends BaseCompletionCondition{
	@Override
	public boolean processCompletion(PlayerCharacter playerCharacter) {
		return true;
	}
	
	@Override
	public void finalizeCompletion(PlayerCharacter playerCharacter) {
		try {
			CommandProperties props;
			
			props=new CommandProperties();
			
			// This command reads its target under the key playerCharacter, unlike the character
			// key used by the other reward commands.
			props.setCharacter("playerCharacter", playerCharacter);
			// The itemId from props is looked up in the world's item definitions and the resulting
			// definition is what the command receives.
			props.setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef(getProps().getString("itemId")));
			// The props key count is passed to the command under the name amount.
			props.setInt("amount", getProps().getInt("count"));
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM",props);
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
