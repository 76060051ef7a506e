package net.elvolin.state.name.list;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONObject;

/**
 * One entry of a name list: the name itself plus optional description and origin.
 */
public class Name implements JSONObjectSerializable {
	private String name;
	private String description;
	private String origin;
	
	public Name(String name) {
		this.name = name;
	}
	
	/**
	 * Parse errors are swallowed, so a bad entry leaves name null instead of failing the whole
	 * list.
	 */
	public Name(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (Exception e) {
		}
	}
	
	/**
	 * @return the origin
	 */
	public String getOrigin() {
		return origin;
	}

	/**
	 * @param origin the origin to set
	 */
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		// "name" is required; description and origin are set only when present and non-null.
		setName(json.getString("name"));

		if(json.has("description") && !json.isNull("description")) {
			setDescription(json.getString("description"));
		}
		
		if(json.has("origin") && !json.isNull("origin")) {
			setOrigin(json.getString("origin"));
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		// Serialising back to JSON is not supported and yields null.
		return null;
	}

}
