/*
 * A completion condition that mails the finishing character: the check passes, and
 * finalizeCompletion builds a new mail from this condition's own props, sets the receiver to the
 * character's name and sends it through the world mail cache.
 */
package net.elvolin.state.quest.condition.completion;

import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.mail.Mail;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMail extends BaseCompletionCondition {

	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);
	}
	
	@Override
	public boolean processCompletion(PlayerCharacter finishingCharacter) {
		return true;
	}

	@Override
	public void finalizeCompletion(PlayerCharacter finishingCharacter) {
		try {
			Mail newMail = State.instance().getWorld().getMailCache().newMail();
			
			// A JSONException while building the mail skips sending it.
			newMail.fromJSONObject(this.getProps());
			newMail.setReceiver(finishingCharacter.getName());
			
			State.instance().getWorld().getMailCache().sendMail(newMail);
		} catch(JSONException JSONe) { }
	}

	@Override
	public String getCompletionFailedMessage(PlayerCharacter finishingCharacter) {
		return null;
	}

}
