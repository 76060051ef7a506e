package net.elvolin.state.quest.progress;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An id and an instance id, stored under the same keys "i" and "ii" as IdPair, so either class can
 * read the other's JSON.
 */
final class IdPairAlt implements JSONObjectSerializable {
	private long id;
	
	private long instanceId;

	public IdPairAlt(long id, long instanceId) {
		this.id=id;
		this.instanceId=instanceId;
	}
	
	/**
	 * If the JSON does not parse, the fields keep what was read before the failure and 0
	 * otherwise.
	 */
	public IdPairAlt(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {}
	}
	
	@Override
	public final void fromJSONObject(JSONObject json) throws JSONException {
		this.id=json.getLong("i");
		this.instanceId=json.getLong("ii");
	}

	@Override
	public final JSONObject toJSONObject() throws JSONException {
		JSONObject json=new JSONObject();
		
		json.put("i", id);
		json.put("ii", instanceId);
		
		return json;
	}
}
