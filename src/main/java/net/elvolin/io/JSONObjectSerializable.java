/*
 * Contract for objects that convert to and from an org.json JSONObject.
 */
package net.elvolin.io;

import org.json.JSONObject;

public interface JSONObjectSerializable
{
	public void fromJSONObject(JSONObject json);
	public JSONObject toJSONObject();
}
