package net.elvolin.util.credit;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple representation of a credit in the Elvolin ecosystem
 *
 */
public class Credit implements JSONObjectSerializable {	
	private String					type;
	private List					attributions = new ArrayList<Attribution>();
	
	/**
	 * @param jo  JSON backing of the credit instance
	 */
	public Credit(JSONObject jo) {
		// Only JSONException is caught. A missing array or type leaves the type null and the list empty.
		try {
			fromJSONObject(jo);
		} catch(JSONException jsone) {
			// malformed input leaves the credit unset
		}
	}

	/**
	 * @return the type of the credit
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * @return the list of attributions for this credit
	 */
	public final List<Attribution> getAttributions() {
		return attributions;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject jo) {
		JSONArray					ja;
		
		// The array is read first, so a missing array aborts before type or the list is assigned.
		ja						= jo.getJSONArray("attributions");
		
		this.type        		= jo.getString("type");
		this.attributions      	= new ArrayList<Attribution>();
		
		for(int i = 0; i < ja.length(); i++) {
			// Each Attribution swallows its own parse errors, so a malformed entry is still added,
			// with null fields.
			this.attributions.add(new Attribution(ja.getJSONObject(i)));
		}		
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jo						= new JSONObject();
		JSONArray ja						= new JSONArray();
		
		// The list is raw, so each element is cast back to Attribution.
		for(Object o : this.attributions) { 
			ja.put(((Attribution)o).toJSONObject());
		}
		
		jo.put("type", this.type);
		jo.put("attributions", ja);
		
		return jo;
	}

}
