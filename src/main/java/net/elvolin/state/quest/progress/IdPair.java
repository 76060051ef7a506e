/*
 * Holds two longs as a value object that round-trips through JSON under the keys "i" and "ii".
 * Because equals and hashCode both use the two fields, instances can serve as set members or map
 * keys.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

final class IdPair implements JSONObjectSerializable {
	private long first;
	
	private long second;

	public IdPair(long first, long second) {
		this.first=first;
		this.second=second;
	}
	
	/**
	 * Errors from fromJSONObject are swallowed, so a missing or non-numeric key leaves that field,
	 * and any field read after it, at 0.
	 */
	public IdPair(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {}
	}
	
	@Override
	public final void fromJSONObject(JSONObject json) throws JSONException {
		this.first=json.getLong("i");
		this.second=json.getLong("ii");
	}

	@Override
	public final JSONObject toJSONObject() throws JSONException {
		JSONObject json=new JSONObject();
		
		json.put("i", first);
		json.put("ii", second);
		
		return json;
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof IdPair && ((IdPair)o).first==first && ((IdPair)o).second==second;
	}
	
	@Override
	public int hashCode() {
		return Long.hashCode(first)*31+Long.hashCode(second);
	}
}
