package net.elvolin.state.quest.progress;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance id and an item instance id, stored under the same keys "i" and "ii" as IdPair, so
 * either class can read the other's JSON.
 */
final class IdPairAlt implements JSONObjectSerializable {
	private long instanceId;
	
	private long itemInstanceId;

	public IdPairAlt(long instanceId, long itemInstanceId) {
		this.instanceId=instanceId;
		this.itemInstanceId=itemInstanceId;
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
		this.instanceId=json.getLong("i");
		this.itemInstanceId=json.getLong("ii");
	}

	@Override
	public final JSONObject toJSONObject() throws JSONException {
		JSONObject json=new JSONObject();
		
		json.put("i", instanceId);
		json.put("ii", itemInstanceId);
		
		return json;
	}
}
