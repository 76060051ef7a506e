/*
 * Merges arrays of plain strings, appending each mod string not already in the server array.
 */
package net.elvolin.server.merging;

import org.json.JSONArray;

public class SimpleStringMergeStrategy extends BaseMergeStrategy {
	
	@Override
	public String getIdentifier(Object obj) {
		return	"String '" + (String) obj + "'";
	}

	@Override
	public boolean canMerge(Object serverMod, JSONArray serverFile) {
		// A non-string mod entry fails the cast here, so simpleMerge skips it.
		if(!BaseMergeStrategy.JSONArrayContains(serverFile, (String) serverMod)) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean merge(JSONArray serverModArr, JSONArray serverFileArr, String fileName) {
		return	this.simpleMerge(serverModArr, serverFileArr, fileName);
	}
	
}
