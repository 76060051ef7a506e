/*
 * Holds a portrait's frame set ID and frame rectangle, read from JSON and written back as JSON or
 * bytes.
 */
package net.elvolin.state.sprite;

import java.io.IOException;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.math.Rect;

import org.json.JSONObject;

public class Portrait implements JSONObjectSerializable,ToBinary {
	/**
	 * The frame set ID.
	 */
	private String frameSet;
	
	/**
	 * The frame region.
	 */
	private Rect frame;
	
	public Portrait(JSONObject json) {
		// Any exception while reading is swallowed, so a missing key leaves the remaining fields
		// unset.
		try {
			this.fromJSONObject(json);
		} catch(Exception e) {
			
		}
	}
	
	@Override
	public void fromJSONObject(JSONObject json) {
		this.frameSet = json.getString("frameSet");
		this.frame    = new Rect(json.getJSONObject("frame"));
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		json.put("frameSet", frameSet);
		json.put("frame",this.frame.toJSONObject());
		
		return json;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray otba = new ObjectToByteArray();
		try {
			// The frame set ID is written before the frame, and a reader must take them in that
			// order.
			otba.writeUTF(frameSet);
			otba.write(frame.toBytes());
		} catch(IOException e) {
			
		} finally {
			try {otba.close();}catch(Exception e) {}
		}
		
		return otba.toBytes();
	}
}
