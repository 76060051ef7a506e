/*
 * Describes one configurable property by key, display name, description, optional default and a
 * free-form props object, and converts it to and from JSON. The JSON-taking constructors delegate
 * to fromJSONObject, and toJSONObject writes back the same keys, leaving out a null default and
 * empty props. Definitions sort by key alone.
 */
package net.elvolin.server;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyDefinition implements Comparable, JSONObjectSerializable {
	private String     name;
	private String     description;
	private String     key;
	private String     defaultValue;
	private JSONObject props;
	
	public PropertyDefinition(String key, String name, String description, String defaultValue) {
		this(key,name,description,defaultValue,new JSONObject());
	}
	
	public PropertyDefinition(String key, String name, String description, String defaultValue, JSONObject props) {
		this.key          = key;
		this.name         = name;
		this.description  = description;
		this.defaultValue = defaultValue;
		// A null props becomes an empty object so that toJSONObject can test its length.
		this.props        = props == null ? new JSONObject() : props;
	}
	
	/**
	 * A JSONException from a missing "name", "description" or "key" is dropped. The fields read
	 * before the failing one stay set and the rest are left unset.
	 */
	public PropertyDefinition(JSONObject obj) {
		try {fromJSONObject(obj);}
		catch(JSONException e) {}
	}
	
	public PropertyDefinition(String json) {
		try {fromJSONObject(new JSONObject(json));}
		catch(JSONException e) {}
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public String getKey() {
		return this.key;
	}
	
	public String getDefaultValue() {
		return this.defaultValue;
	}
	
	public JSONObject getProps() {
		return this.props;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		this.name        = obj.getString("name");
		this.description = obj.getString("description");
		this.key         = obj.getString("key");
		// "default" is optional and stays null when it is absent, which toJSONObject then leaves
		// out.
		this.defaultValue = obj.has("default") ? obj.getString("default") : null;
		
		// A missing "props" becomes an empty object, so a definition round-tripped through
		// toJSONObject comes back with empty props again.
		if(obj.has("props")) {
			this.props = obj.getJSONObject("props");
		}
		else {
			this.props = new JSONObject();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		
		ret.put("name", this.name);
		ret.put("description", this.description);
		ret.put("key", this.key);
		if(defaultValue!=null) {ret.put("default", this.defaultValue);}
		if(props.length()>0) {ret.put("props", this.props);}
		
		return ret;
	}
	
	/**
	 * Uses String.compareTo on the keys, so ordering is case-sensitive: "Zeta" sorts before
	 * "alpha".
	 */
	public int compareTo(PropertyDefinition o) {
		return this.getKey().compareTo(o.getKey());
	}

	/**
	 * This is the raw Comparable entry point. An argument that is not a PropertyDefinition fails
	 * the cast with a ClassCastException.
	 */
	@Override
	public int compareTo(Object obj) {
		return compareTo((PropertyDefinition)obj);
	}
}
