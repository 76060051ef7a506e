/*
 * Base for dialogue conditions: subclasses decide through conditionMet whether a player character
 * passes, while this class keeps a hide flag and reads and writes it as JSON.
 */
package net.elvolin.state.dialogue.condition;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.character.PlayerCharacter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DialogueCondition implements JSONObjectSerializable {
	private boolean hide;
	
	public DialogueCondition() {
		hide = true;
	}
	
	/**
	 * A JSONException from fromJSONObject is swallowed, so a malformed hide value leaves the field
	 * at Java's default of false rather than true.
	 */
	public DialogueCondition(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException je) {
			
		}
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}
	
	public abstract boolean conditionMet(PlayerCharacter pc);
	
	@Override
	public void fromJSONObject(JSONObject json) {
		// An absent or null hide reads as true, the same default as the no-argument constructor.
		if (json.has("hide") && !json.isNull("hide")) {
			hide = json.getBoolean("hide");
		} else {
			hide = true;
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		// Only a false hide is written; a missing flag reads back as true.
		if (!hide) {
			json.put("hide", hide);
		}
		
		return json;
	}
}
