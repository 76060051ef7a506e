/*
 * Merges arrays of JSON objects by a key, which defaults to id and which subclasses override. A
 * mod entry is appended only when no existing object has an equal value under that key.
 */
package net.elvolin.server.merging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleIdMergeStrategy extends BaseMergeStrategy {
	
	protected	String		getKey() {
		return	"id";
	}
	
	@Override
	public String getIdentifier(Object obj) {
		// A missing key yields placeholder text rather than an exception.
		try {
			return	"JSONObject with " + getKey() + " '" + 
					((JSONObject) obj).get(getKey()) + "'";
		} catch (JSONException e) {
			return	"JSONObject with unknown " + getKey() + " value";
		}
	}

	@Override
	public boolean canMerge(Object serverMod, JSONArray serverFile) {
		// A non-object mod entry fails this cast, and simpleMerge then skips it.
		if(!BaseMergeStrategy.JSONArrayContains(serverFile, getKey(), (JSONObject) serverMod)) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean merge(JSONArray serverModArr, JSONArray serverFileArr, String fileName) {
		return	this.simpleMerge(serverModArr, serverFileArr, fileName);
	}
	
}
