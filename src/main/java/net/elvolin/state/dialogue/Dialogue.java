/*
 * Groups conversations under a dialogue id with an opening greeting, loaded from and saved to JSON
 * and written to bytes in the same id, text, count, children layout that Conversation uses.
 * Conversations are looked up by id with a linear scan.
 */
package net.elvolin.state.dialogue;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dialogue implements JSONObjectSerializable, ToBinary {
	private String dialogueId;
	private String greeting;
	private List conversations;

	/**
	 * The list is created here so addConversation works on a dialogue built in code.
	 */
	public Dialogue(String dialogueId) {
		this.setDialogueId(dialogueId);
		this.conversations = new ArrayList();
	}

	/**
	 * Failures are swallowed; fromJSONObject creates the list before reading any key, so
	 * conversations is never null after this, though id and greeting may be.
	 */
	public Dialogue(JSONObject dialogueJSON) {
		try {
			this.fromJSONObject(dialogueJSON);
		} catch (Exception e) {}
	}

	public String getDialogueId() {
		return this.dialogueId;
	}

	public void setDialogueId(String dialogueId) {
		this.dialogueId = dialogueId;
	}

	public String getGreeting() {
		return this.greeting;
	}

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public final List getConversations() {
		return this.conversations;
	}

	public void addConversation(Conversation conversation) {
		this.conversations.add(conversation);
	}

	/**
	 * Returns the first conversation whose id equals the argument, or null if none matches.
	 */
	public final Conversation getConversation(String conversationId) {
		for(Conversation conversation : (List <Conversation>)this.conversations) {
			if(conversation.getConversationId().equals(conversationId)) {
				return conversation;
			}
		}

		return null;
	}

	/************************************************************************************************************
	 JSONObjectSerializable
	 ************************************************************************************************************/
	@Override
	public void fromJSONObject(JSONObject dialog) {
		this.conversations = new ArrayList();
		this.setDialogueId(dialog.getString("dialogueId"));
		this.setGreeting(dialog.getString("greeting"));

		// A conversation without id or text throws IllegalArgumentException and is skipped alone:
		// of three entries where the second lacks "text", two are kept.
		for(int i = 0; i < dialog.getJSONArray("conversations").length(); i++) {
			try {
				this.conversations.add(new Conversation(dialog.getJSONArray("conversations").getJSONObject(i)));
			} catch (IllegalArgumentException e) {}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject dialog            = new JSONObject();
		JSONArray conversationsJSON = new JSONArray();

		dialog.put("conversations",conversationsJSON);
		dialog.put("dialogueId",this.getDialogueId());
		dialog.put("greeting",this.getGreeting());

		for(Conversation conversation : (List <Conversation>)this.conversations) {
			conversationsJSON.put(conversation.toJSONObject());
		}

		return dialog;
	}

	/************************************************************************************************************
	 ToBinary
	 ************************************************************************************************************/
	@Override
	public byte[] toBytes() {
		// Writes id, greeting, conversation count, then each conversation's bytes; errors are
		// ignored and the partial bytes returned.
		ObjectToByteArray dos = new ObjectToByteArray();

		try {
			dos.writeUTF(this.getDialogueId());
			dos.writeUTF(this.getGreeting());
			dos.write(this.conversations.size());
			for(Conversation conversation : (List <Conversation>)this.conversations) {
				dos.write(conversation.toBytes());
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
