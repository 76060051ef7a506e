/*
 * Describes one reply option in a conversation: its text, an optional target conversation id and
 * icon, and an optional triggered action and display condition built from JSON definitions through
 * State. The JSON form mirrors the input, while the byte form carries only the strings and
 * presence flags, not the action or condition themselves.
 */
package net.elvolin.state.dialogue;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.character.trigger.ITriggeredAction;
import net.elvolin.state.dialogue.condition.DialogueCondition;

import org.json.JSONObject;

public class Response implements JSONObjectSerializable, ToBinary {
	/**
	 * Id of the conversation this reply leads to; null when the JSON has no such key.
	 */
	private String conversationId;
	private String text;
	private String icon;
	private ITriggeredAction triggeredAction;
	private DialogueCondition dialogueCondition;

	public Response() {}

	/**
	 * Errors are swallowed; a missing "text" leaves text null while optional fields read earlier
	 * keep their values.
	 */
	public Response(JSONObject responseJSON) {
		try {
			this.fromJSONObject(responseJSON);
		} catch (Exception e) {}
	}

	public DialogueCondition getDialogueCondition() {
		return dialogueCondition;
	}

	public void setDialogueCondition(DialogueCondition dialogueCondition) {
		this.dialogueCondition = dialogueCondition;
	}

	public ITriggeredAction getTriggeredAction() {
		return triggeredAction;
	}

	public void setTriggeredAction(ITriggeredAction triggeredAction) {
		this.triggeredAction = triggeredAction;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/************************************************************************************************************
	 JSONObjectSerializable
	 ************************************************************************************************************/
	@Override
	public void fromJSONObject(JSONObject responseJSON) {
		if(responseJSON.has("conversationId")) {
			this.setConversationId(responseJSON.getString("conversationId"));
		}

		// A definition that cannot be turned into an ITriggeredAction leaves the action null
		// instead of failing the whole response.
		if(responseJSON.has("triggeredAction")) {
			try {
				this.setTriggeredAction((ITriggeredAction)State.makeObjectFromJSONDefinition(responseJSON.getJSONObject("triggeredAction")));
			} catch (Exception e) {}
		}

		if(responseJSON.has("dialogueCondition")) {
			try {
				this.setDialogueCondition((DialogueCondition)State.makeObjectFromJSONDefinition(responseJSON.getJSONObject("dialogueCondition")));
			} catch (Exception e) {}
		}

		if(responseJSON.has("icon")) {
			this.setIcon(responseJSON.getString("icon"));
		}

		// Read last with no has() check, so a missing text throws only after the optional fields
		// are set.
		this.setText(responseJSON.getString("text"));
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject responseJSONJSON = new JSONObject();

		if(this.getConversationId() != null) {
			responseJSONJSON.put("conversationId",this.getConversationId());
		}

		if(this.getTriggeredAction() != null) {
			responseJSONJSON.put("triggeredAction",State.makeJSONDefinitionFromObject(this.getTriggeredAction()));
		}

		if(this.getDialogueCondition() != null) {
			responseJSONJSON.put("dialogueCondition",State.makeJSONDefinitionFromObject(this.getDialogueCondition()));
		}

		if(this.getIcon() != null) {
			responseJSONJSON.put("icon",this.getIcon());
		}

		responseJSONJSON.put("text",this.getText());

		return responseJSONJSON;
	}

	/************************************************************************************************************
	 ToBinary
	 ************************************************************************************************************/
	@Override
	public byte[] toBytes() {
		ObjectToByteArray dos = new ObjectToByteArray();

		try {
			// Null strings are written as "", so a reader cannot tell a missing conversation id or
			// icon from an empty one.
			dos.writeUTF(this.getConversationId() == null ? "" : this.getConversationId());
			dos.writeUTF(this.getText());
			dos.writeUTF(this.getIcon() == null ? "" : this.getIcon());
			// The hide flag follows only when a condition exists, so a reader must check the
			// second flag before reading a third boolean.
			dos.writeBoolean(this.getTriggeredAction() != null);
			dos.writeBoolean(this.getDialogueCondition() != null);
			if(this.getDialogueCondition() != null) {
				dos.writeBoolean(this.getDialogueCondition().isHide());
			}
		} catch (Exception e) {

		} finally {
			try {
				dos.close();
			} catch (Exception e2) {}
		}

		return dos.toBytes();
	}
}
