/*
 * A named status flag bound to a server property key, with one style string for the enabled state
 * and one for the disabled state, loaded from JSON. toJSONObject gives the key as "id" and adds an
 * "enabled" value. That value is read from Server.getServerProperty with false as the default
 * argument on each call.
 */
package net.elvolin.server;

import net.elvolin.Server;
import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONObject;

public class ServerStatusItem implements JSONObjectSerializable {
	private String name;
	private String serverPropertyKey;
	private String enabledStyle;
	private String disabledStyle;
	
	/**
	 * All four fields are required. An exception from a missing one is swallowed, leaving that
	 * field and every field read after it null, in the order name, key, enabledStyle,
	 * disabledStyle.
	 */
	public ServerStatusItem(JSONObject obj) {
		try {fromJSONObject(obj);}
		catch(Exception e) {}
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getServerPropertyKey() {
		return this.serverPropertyKey;
	}
	
	public String getEnabledStyle() {
		return this.enabledStyle;
	}
	
	public String getDisabledStyle() {
		return this.disabledStyle;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		this.name               = obj.getString("name");
		this.serverPropertyKey  = obj.getString("serverPropertyKey");
		this.enabledStyle       = obj.getString("enabledStyle");
		this.disabledStyle      = obj.getString("disabledStyle");
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		
		// The property key is written under "id" rather than its field name.
		ret.put("id", this.serverPropertyKey);
		ret.put("name", this.name);
		ret.put("enabledStyle", this.enabledStyle);
		ret.put("disabledStyle", this.disabledStyle);
		// Read on every call, so the result follows the property's current value, not a value
		// captured at load time.
		ret.put("enabled", Server.getServerProperty(this.serverPropertyKey, false));
		
		return ret;
	}
}
