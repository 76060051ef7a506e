package net.elvolin.state.name.list;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONObject;

/**
 * A named list of Name entries read from one names.json list object.
 */
public class NamesList implements JSONObjectSerializable {
	private List names;
	private String name;
	private String description;

	/**
	 * Errors are swallowed; if "names" is missing, the names list stays null and size() throws.
	 */
	public NamesList(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (Exception e) {
		}
	}
	
	public int size() {
		// Callers use this as the bound for a random index, so an empty list cannot be drawn from.
		return this.names.size();
	}
	
	/**
	 * @return the name
	 */
	public Name getName(int i) {
		return (Name)this.names.get(i);
	}

	/**
	 * @return the names
	 */
	public List getNames() {
		return names;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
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
		// Entries are added in array order, so an index from size() maps straight to the JSON
		// position.
		this.names = new ArrayList();
		
		for(int i=0;i<json.getJSONArray("names").length();i++) {
			//entries may be plain strings or full name objects
			if(json.getJSONArray("names").get(i) instanceof String) {
				this.names.add(new Name(json.getJSONArray("names").getString(i)));
			} else {
				this.names.add(new Name(json.getJSONArray("names").getJSONObject(i)));
			}
		}

		// The list's own name and description are optional.
		if(json.has("name") && !json.isNull("name")) {
			setName(json.getString("name"));
		}
		
		if(json.has("description") && !json.isNull("description")) {
			setDescription(json.getString("description"));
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
