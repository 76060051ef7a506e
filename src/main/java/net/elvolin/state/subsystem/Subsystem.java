/*
 * Holds the id, name and description of one subsystem entry read from JSON; a null object leaves
 * all three null, and a missing key stops parsing with later fields unset, since the constructor
 * discards the exception.
 */
package net.elvolin.state.subsystem;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONObject;

public class Subsystem implements JSONObjectSerializable {
	private String	id;
	private String	name;
	private String	description;

	public Subsystem(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (Exception e) {}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		if(json!=null) {
			id				=	json.getString("id"				);
			name			=	json.getString("name"			);
			description		=	json.getString("description"	);
		}
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}
}
