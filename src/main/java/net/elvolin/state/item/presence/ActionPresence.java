/*
 * Groups action presences from a JSON array into a map keyed by each entry's action presence type
 * string, and turns that map back into JSON or into bytes. fromJSONArray builds a fresh map, so
 * the constructor must have run it before hasInstances, getActionPresenceInstance or the
 * serializers are used. An entry whose type repeats an earlier one replaces it, and
 * setActionPresenceInstance follows the same replace rule.
 */
package net.elvolin.state.item.presence;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionPresence implements JSONArraySerializable, ToBinary {
	
	public static final int ACTION_TYPE_MELEE = 0;
	public static final int ACTION_TYPE_RANGED = 1;
	
	public static final int ACTION_TYPE_CASTING_OFFENSIVE = 2;
	public static final int ACTION_TYPE_CASTING_DEFENSIVE = 3;
	
	public static final int ACTION_TYPE_TOOL = 4;
	
	public static final String ACTION_PRESENCE_TYPE_TOOL = "TOOL";
	public static final String ACTION_PRESENCE_TYPE_WEAPON = "WEAPON";

	private Map instancesByType;
	
	/**
	 * A JSONException is swallowed, so a bad entry leaves the map holding only the entries read
	 * before it.
	 */
	public ActionPresence(JSONArray json) {
		try {
			fromJSONArray(json);
		} catch (JSONException je) {
			
		}
	}
	
	public boolean hasInstances() {
		return instancesByType.size() > 0;
	}
	
	public void setActionPresenceInstance(ActionPresenceInstance api) {
		instancesByType.put(
			api.getActionPresenceType(), 
			api
		);
	}
	
	public ActionPresenceInstance getActionPresenceInstance(String type) {
		return (ActionPresenceInstance)instancesByType.get(type);
	}
	
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream edos = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			             edos    = new EnhancedDataOutputStream(baos);

			
			// The layout is the entry count followed by each ActionPresenceInstance's bytes;
			// entries come out in HashMap order, so byte order can differ from the JSON order.
			edos.write(this.instancesByType.size());
			
			for (Iterator i = this.instancesByType.values().iterator(); i.hasNext();) {
				edos.write(((ActionPresenceInstance)i.next()).toBytes());
			}
			
			return baos.toByteArray();
		} catch (Exception ex) {
			return null;
		} finally {
			// If the stream was never created, edos is null and the resulting exception is caught
			// here too.
			try {edos.close(); } catch (Exception ex) {};
		}
	}
	
	@Override
	public void fromJSONArray(JSONArray json) {
		this.instancesByType = new HashMap();
		
		for (int i = 0; i < json.length(); i++) {
			ActionPresenceInstance api = new ActionPresenceInstance(json.getJSONObject(i));
			
			this.instancesByType.put(api.getActionPresenceType(), api);
		}
	}

	@Override
	public JSONArray toJSONArray() {
		JSONArray json = new JSONArray();
		
		for (Iterator i = this.instancesByType.values().iterator(); i.hasNext();) {
			json.put(((ActionPresenceInstance)i.next()).toJSONObject());
		}
		
		return json;
	}

}
