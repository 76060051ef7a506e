/*
 * A completion condition that queues a client notification with the configured title and content
 * for the finishing character's account. The request is queued in processCompletion, not in
 * finalizeCompletion, so it goes out as soon as completion is checked; the condition reports
 * success and has no failure message.
 */
package net.elvolin.state.quest.condition.completion;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSideNotification extends BaseCompletionCondition {

	private String title   = null;
	private String content = null;
	
	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);
		
		// A missing or non-string key leaves title or content null, and the null value is passed
		// on to the command as it is.
		try {
			if(props.has("title")) title = props.getString("title");
		} catch(JSONException JSONe) { }

		try {
			if(props.has("content")) content = props.getString("content");
		} catch(JSONException JSONe) { }
	}

	@Override
	public boolean processCompletion(PlayerCharacter finishingCharacter) {
		try {
			CommandProperties commandProps = new CommandProperties();
			
			commandProps.setAccount("account", finishingCharacter.getAccount());
			commandProps.setString("title", title);
			commandProps.setString("content", content);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.CLIENT.NOTIFICATION", commandProps);
		} catch(CommandNotSupportedException | IsNotServerInvokedCommand cnsiisie) { }
		
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter finishingCharacter) { }

	@Override
	public String getCompletionFailedMessage(PlayerCharacter finishingCharacter) {
		return null;
	}

}
