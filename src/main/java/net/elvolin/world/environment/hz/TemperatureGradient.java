/*
 * Stores a minimum and maximum temperature read from the minTemp and maxTemp JSON keys;
 * HardinessZone hands out one per season through getSeasonalTemp.
 */
package net.elvolin.world.environment.hz;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureGradient implements JSONObjectSerializable {
	private double minTemp;
	
	private double maxTemp;
	
	/**
	 * If a key is missing, the JSONException is dropped and unread values stay 0.0; both values
	 * are stored as given, without ordering them.
	 */
	public TemperatureGradient(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {

		}
	}
	
	/**
	 * @return the minTemp
	 */
	public double getMinTemp() {
		return minTemp;
	}
	
	/**
	 * @return the maxTemp
	 */
	public double getMaxTemp() {
		return maxTemp;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		minTemp = json.getDouble("minTemp");
		maxTemp = json.getDouble("maxTemp");
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		json.put("minTemp", minTemp);
		json.put("maxTemp", maxTemp);
		
		return json;
	}
}
