package net.elvolin.world.environment.climate;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONObject;

/**
 * Base holder for climate information. It carries no data of its own and
 * serializes to an empty JSONObject.
 */
public class BaseClimateInformation implements JSONObjectSerializable {
	@Override
	public void fromJSONObject(JSONObject json) {

	}
	
	@Override
	public JSONObject toJSONObject() {
		// Returning a fresh object means callers may add to it without affecting later calls.
		return new JSONObject();
	}
}
