package net.elvolin.state.character.storyarc;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONObject;

/**
 * One story arc from etc/storyArcs.json, identified by its "id". Quests name the arc they belong
 * to. The definition is kept as given.
 */
public class StoryArc implements JSONObjectSerializable {
	private String     id;
	private JSONObject definition;

	public StoryArc(JSONObject json) {
		// A definition without an id throws, which ends the loading in StoryArcs.
		fromJSONObject(json);
	}

	public String getId() {
		return(id);
	}

	public void fromJSONObject(JSONObject json) {
		id=json.getString("id");
		// The given object is kept, not copied; later changes to it by the caller show in
		// toJSONObject.
		definition=json;
	}

	public JSONObject toJSONObject() {
		// The copy is parsed from text, so changes to the result never reach the stored
		// definition.
		return(new JSONObject(definition.toString()));
	}
}
