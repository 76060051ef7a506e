/*
 * Represents one conversation node: an id, the text shown, and an ordered list of Response
 * options, convertible to JSON and to a byte form. The JSON constructor throws
 * IllegalArgumentException for input without an id or text, which Dialogue catches to skip such
 * entries.
 */
package net.elvolin.state.dialogue;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;

import org.json.JSONArray;
import org.json.JSONObject;

public class Conversation implements JSONObjectSerializable, ToBinary {
	private String  conversationId;
	private String  text;
	/**
	 * Ordered reply options; getResponse indexes into this list.
	 */
	private List  responses;

	public Conversation(String conversationId) {
		this.conversationId = conversationId;
		this.responses      = new ArrayList();
	}

	public Conversation(JSONObject conversationJSON) {
		try {
			// On a parse failure the fields stay partly set. If the id or text is missing,
			// the conversation is rejected.
			this.fromJSONObject(conversationJSON);
		} catch (Exception e) {
			// A failure after both were set, such as a missing "responses" array, is ignored and
			// keeps the responses read so far.
			if(this.conversationId == null || this.text == null) {
				throw new IllegalArgumentException("Conversation JSON lacks conversationId or text", e);
			}
		}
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

	/**
	 * Returns the live list, so changes made by callers affect this conversation.
	 */
	public final List getResponses() {
		return responses;
	}

	public void addResponse(Response response) {
		this.responses.add(response);
	}

	/**
	 * Returns null rather than throwing for an index outside 0 to size-1, e.g. index 2 when there
	 * are two responses.
	 */
	public Response getResponse(int index) {
		if(index >= 0 && index < this.responses.size()) {
			return (Response)this.responses.get(index);
		}

		return null;
	}

	/************************************************************************************************************
	 JSONObjectSerializable
	 ************************************************************************************************************/
	@Override
	public void fromJSONObject(JSONObject conversationJSON) {
		// Replaced first so a reload does not append to earlier responses.
		this.responses  = new ArrayList();
		this.setConversationId(conversationJSON.getString("conversationId"));
		this.setText(conversationJSON.getString("text"));

		for(int j = 0; j < conversationJSON.getJSONArray("responses").length(); j++) {
			this.responses.add(new Response(conversationJSON.getJSONArray("responses").getJSONObject(j)));
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject conversationJSON = new JSONObject();
		JSONArray responsesJSON      = new JSONArray();

		conversationJSON.put("responses",responsesJSON);
		conversationJSON.put("conversationId",this.getConversationId());
		conversationJSON.put("text",this.getText());

		for(Response response : (List <Response>)this.responses) {
			responsesJSON.put(response.toJSONObject());
		}

		return conversationJSON;
	}

	/************************************************************************************************************
	 ToBinary
	 ************************************************************************************************************/
	@Override
	public byte[] toBytes() {
		// Writes id, text, response count, then each response's bytes in list order; the count
		// comes first so a reader knows how many responses follow. Any exception stops writing and
		// the bytes written so far are still returned.
		ObjectToByteArray dos = new ObjectToByteArray();

		try {
			dos.writeUTF(this.getConversationId());
			dos.writeUTF(this.getText());
			dos.write(this.responses.size());
			for(Response response : (List <Response>)this.responses) {
				dos.write(response.toBytes());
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
