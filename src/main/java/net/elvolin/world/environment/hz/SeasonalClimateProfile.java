/*
 * Holds one season's temperature range and weather options, read from and written to the
 * temperatureGradient and weatherProfile JSON keys; HardinessZone keeps one per season, indexed by
 * calendar season.
 */
package net.elvolin.world.environment.hz;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SeasonalClimateProfile implements JSONObjectSerializable {
	private TemperatureGradient temperatureGradient;
	
	private WeatherProfile weatherProfile;
	
	/**
	 * A missing key's JSONException is dropped here, leaving that field null, and weatherProfile
	 * too when the gradient is the one missing, since it is read second.
	 */
	public SeasonalClimateProfile(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * @return the temperatureGradient
	 */
	public TemperatureGradient getTemperatureGradient() {
		return temperatureGradient;
	}
	
	/**
	 * @return the weatherProfile
	 */
	public WeatherProfile getWeatherProfile() {
		return weatherProfile;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		temperatureGradient = new TemperatureGradient(json.getJSONObject("temperatureGradient"));
		weatherProfile = new WeatherProfile(json.getJSONObject("weatherProfile"));
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		json.put("temperatureGradient", temperatureGradient.toJSONObject());
		json.put("weatherProfile", weatherProfile.toJSONObject());
		
		return json;
	}
}
