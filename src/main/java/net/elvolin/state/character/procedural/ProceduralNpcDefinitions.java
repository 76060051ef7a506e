/*
 * Loads named procedural NPC builders from a JSON object, one per top-level key, each built by
 * State.makeObjectFromJSONDefinition, and looks them up by that key.
 */
package net.elvolin.state.character.procedural;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.State;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProceduralNpcDefinitions implements JSONObjectSerializable {

	/**
	 * Raw map from top-level key to ProceduralNonPlayerCharacter; lookups cast on the way out.
	 */
	private Map    npcsByName;

	public ProceduralNpcDefinitions(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch(JSONException jsone) {
			
		}
	}
	
	/**
	 * Returns null for a name with no entry.
	 */
	public ProceduralNonPlayerCharacter getProceduralNpc(String name) {
		return (ProceduralNonPlayerCharacter)npcsByName.get(name);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		return null;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		JSONArray names=json.names();
		
		// A fresh map on each call, so reloading drops every earlier entry.
		npcsByName=new HashMap();
		
		if (names!=null) {
			for (int i=0; i<names.length(); i++) {
				try {
					// The per-entry try skips any entry that fails to build or cast, and the rest
					// still load.
					npcsByName.put(names.getString(i),(ProceduralNonPlayerCharacter)State.makeObjectFromJSONDefinition(json.getJSONObject(names.getString(i))));
				} catch(Exception e) {
					
				}
			}
		}
	}

}
