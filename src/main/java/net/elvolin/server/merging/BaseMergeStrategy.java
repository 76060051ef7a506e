/*
 * Shared merge logic for JSON arrays, where subclasses decide what counts as a duplicate through
 * canMerge and what text names an entry through getIdentifier. simpleMerge walks the mod array and
 * appends each entry that canMerge accepts to the server array, logging each addition.
 */
package net.elvolin.server.merging;

import net.elvolin.util.ArtifactUpdater;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseMergeStrategy implements IEtcFileMergeStrategy {

	public abstract String		getIdentifier(Object obj);
	public abstract boolean		canMerge(Object serverMod, JSONArray serverFile);
	
	/**
	 * Mutates serverFileArr in place and returns true if at least one entry was appended. Appends
	 * land before the next check, so a repeat later in serverModArr is rejected. An entry whose
	 * check or log text throws is skipped without notice.
	 */
	protected boolean simpleMerge(JSONArray serverModArr, JSONArray serverFileArr, String fileName) {
		boolean	merged = false;
		
		for(int i = 0, j=serverModArr.length(); i < j; i++) {
			try {
				if(this.canMerge(serverModArr.get(i), serverFileArr)) {
					this.logUpdate(
							"Added " + getIdentifier(serverModArr.get(i)) + " to /etc/" + 
							fileName + "."
						);
					
					serverFileArr.put(serverModArr.get(i));
					
					merged = true;
				}
			} catch(Exception ex) {}
		}
		
		return merged;
	}
	
	protected void logUpdate(String string) {
		ArtifactUpdater.logUpdate(string);
	}
	
	protected static boolean JSONArrayContains(JSONArray jsonArray, String targetId) {
		for(int i=0,j=jsonArray.length(); i < j; i++) {
			try {
				if(targetId.equals(jsonArray.getString(i))) {
					return true;
				}
			} catch (Exception ex) {}
		}
		
		return false;
	}
	
	/**
	 * Matches when any object element has a value under key equal to targetObj's. Non-object
	 * elements are skipped. If targetObj lacks the key, every comparison throws, so the result is
	 * false.
	 */
	protected static boolean JSONArrayContains(JSONArray jsonArray, String key, JSONObject targetObj) {
		for(int i=0,j=jsonArray.length(); i < j; i++) {
			try {
				if(targetObj.get(key).equals(jsonArray.getJSONObject(i).get(key))) {
					return true;
				}
			} catch (Exception ex) {}
		}
		
		return false;
	}
	
}
