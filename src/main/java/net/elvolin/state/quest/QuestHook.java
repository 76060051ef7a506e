/*
 * Describes a point where a quest attaches to the world: a type code, an identifier, an optional
 * location and a free-form props object, with a JSON round trip. TYPE_NPC is the only type
 * getIdentifierName handles, and it looks up the identifier as an NPC definition.
 */
package net.elvolin.state.quest;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestHook implements JSONObjectSerializable {

	public static final int  TYPE_NPC = 0;
	
	private int     type;
	private String  identifier;
	private Point   location;
	private JSONObject props;
	
	public QuestHook(
			JSONObject  questHookJSON
	) {
		// A JSONException is swallowed, and fields from the failing key onward stay unset, props
		// included.
		try {
			fromJSONObject(questHookJSON);
		} catch (JSONException e) {}
	}
	
	public QuestHook(
			int     type,
			String  identifier,
			Point   location,
			JSONObject props
	) {
		this.type       = type;
		this.identifier = identifier;
		this.location   = location;
		
		this.props      = props;
		
		// This constructor never leaves props null, so getProps callers can read from it directly.
		if(this.props == null) this.props = new JSONObject();
	}
	
	public QuestHook(
			int     type,
			String  identifier,
			Point   location
	) {
		this(type, identifier, location, null);
	}

	public QuestHook(
			int     type,
			String  identifier
	) {
		this(type, identifier, null);
	}
	
	public int getType() {
		return this.type;
	}
	
	public String getIdentifier() {
		return this.identifier;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public Point getLocation() {
		return this.location;
	}
	
	public JSONObject getProps() {
		return this.props;
	}
	
	/**
	 * Returns the NPC definition's name for TYPE_NPC. Any other type, or any failure during the
	 * lookup, returns null.
	 */
	public String getIdentifierName() {
		switch(this.type) {
			case TYPE_NPC:
				try {
					return WorldGenerator.getNpcDefinitions().getNpcDef(this.identifier).getString("name");
				} catch (Exception e) {

				}
		}
		
		return null;
	}
	
	@Override
	public void fromJSONObject(JSONObject questHookJSON) {
		this.type       = questHookJSON.getInt("type");
		this.identifier = questHookJSON.getString("identifier");
		
		// location is optional and stays null when absent; toJSONObject then omits it.
		if(questHookJSON.has("location")) {
			this.location   = new Point(questHookJSON.getJSONObject("location"));
		}

		if(questHookJSON.has("props")) {
			this.props      = questHookJSON.getJSONObject("props");
		}else {
			this.props      = new JSONObject();
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject questHookJSON = new JSONObject();
		
		questHookJSON.put("type", this.type);
		questHookJSON.put("identifier", this.identifier);
		
		if(this.location != null) questHookJSON.put("location", this.location.toJSONObject());
		// props is always written, as an empty object when unset, so fromJSONObject can read the
		// output back.
		if(this.props    != null) {
			questHookJSON.put("props", this.props);
		}else {
			questHookJSON.put("props", new JSONObject());
		}
		
		return questHookJSON;
	}

}
