/*
 * Reads nothing from its input and always serialises to an empty JSON object.
 */
package net.elvolin.world.environment.weather;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONObject;

public class BaseWeatherForecast implements JSONObjectSerializable {
	@Override
	public void fromJSONObject(JSONObject json) {

	}

	@Override
	public JSONObject toJSONObject() {
		return new JSONObject();
	}
}
