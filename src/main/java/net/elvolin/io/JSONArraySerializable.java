/*
 * Contract for objects that convert to and from an org.json JSONArray.
 */
package net.elvolin.io;

import org.json.JSONArray;

public interface JSONArraySerializable
{
	public void fromJSONArray(JSONArray arr);
	public JSONArray toJSONArray();
}
