package net.elvolin.server.worldgen.defaults;

import net.elvolin.world.environment.hz.HardinessZone;
import net.elvolin.world.environment.weather.BaseWeather;

import org.json.JSONObject;

/**
 * Weather described entirely by its arguments: "name", "description" and "precipitation" (amount
 * while it lasts, default 0). Precipitation falls as snow while the zone temperature handed to
 * started and update is at or below 0.
 */
public class DefaultWeather extends BaseWeather {
	private String name;
	private String description;
	private double precipitation;
	private double temperature;
	
	public DefaultWeather(String id, HardinessZone hardinessZone, JSONObject args) {
		super(id, hardinessZone, args);
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		name          = json.optString("name", id);
		description   = json.optString("description", "");
		precipitation = json.optDouble("precipitation", 0.0d);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * HardinessZone passes the zone temperature as the intensity.
	 */
	@Override
	public void started(double intensity) {
		temperature = intensity;
	}

	@Override
	public void finished(double intensity) {
		temperature = intensity;
	}

	@Override
	public void update(double intensity, long elapsedMillis) {
		temperature = intensity;
	}

	@Override
	public boolean isSnowing() {
		return precipitation > 0.0d && !(temperature > 0.0d);
	}

	@Override
	public double getPrecipitationAmount() {
		return precipitation;
	}
}
