package net.elvolin.util.credit;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple representation of an attribution in the Elvolin ecosystem
 *
 */
public class Attribution implements JSONObjectSerializable {	
	private String					name;
	private String					url;
	private String					particulars;
	
	/**
	 * @param jo  JSON backing of the attribution instance
	 */
	public Attribution(JSONObject jo) {
		// Only JSONException is caught. A missing name leaves all three fields null.
		try {
			fromJSONObject(jo);
		} catch(JSONException jsone) {
			// malformed input leaves the attribution unset
		}
	}

	/**
	 * @return the name of the attribution
	 */
	public String getName() {
		return name;
	}
		
	/**
	 * @return the URL associated with this attribution
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the particulars for this specific attribution
	 */
	public String getParticulars() {
		return particulars;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject jo) {
		// The name is required. The url and particulars are optional and become null when absent
		// or JSON null.
		this.name        	= jo.getString("name");
		
		if(jo.has("url") && !jo.isNull("url")) {
			this.url		= jo.getString("url");
		} else {
			this.url		= null;
		}
		
		if(jo.has("particulars") && !jo.isNull("particulars")) {
			this.particulars		= jo.getString("particulars");
		} else {
			this.particulars		= null;
		}		
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jo					= new JSONObject();
		
		jo.put("name", this.name);
		
		// Null optional fields are left out, matching how fromJSONObject treats absent keys.
		if(this.url != null) {
			jo.put("url", this.url);
		}
		
		if(this.particulars != null) {
			jo.put("particulars", this.particulars);
		}
		
		return jo;
	}

}
