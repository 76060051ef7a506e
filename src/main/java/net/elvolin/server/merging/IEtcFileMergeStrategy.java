/*
 * Contract for folding a mod's JSON array into an /etc file's array.
 */
package net.elvolin.server.merging;

import org.json.JSONArray;

public interface IEtcFileMergeStrategy {
	
	public boolean			merge(JSONArray serverModArr, JSONArray serverFileArr, String fileName);
	
}
