/*
 * Holds the weather options of one season and picks the next weather for HardinessZone by one
 * random draw over their cumulative probabilities.
 */
package net.elvolin.world.environment.hz;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.world.environment.calendar.BaseCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherProfile implements JSONObjectSerializable {
	private Weather[] weathers;
	
	public WeatherProfile(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {

		}
	}
	
	/**
	 * False for an empty weather array, which makes HardinessZone skip its weather timing for that
	 * season.
	 */
	public boolean hasWeather() {
		return weathers.length > 0;
	}
	
	/**
	 * Picks a weather by its cumulative probability, or null if none is hit.
	 */
	public Weather determineWeather(BaseCalendar cal) {
		Weather w = null;
		
		if(hasWeather()) {
			// One draw in [0, 1) is compared with running sums. With probabilities 0.3 and 0.5, a
			// draw of 0.65 passes 0.3 and stops at 0.8, picking the second. A draw of 0.9 hits
			// none and returns null, meaning clear skies.
			double prob = WorldGenerator.getRandom().nextDouble();
			double pos = 0.0;
			
			for(Weather weathr : weathers) {
				pos += weathr.getProbability();
				
				if(prob < pos) {
					w = weathr;
					break;
				}
			}
		}
		
		return w;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		weathers = new Weather[json.getJSONArray("weather").length()];
		
		for(int i=0;i<weathers.length;i++) {
			weathers[i] = new Weather(json.getJSONArray("weather").getJSONObject(i));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		JSONArray weatherz = new JSONArray();
		
		json.put("weather", weatherz);
		
		for(int i=0;i<weathers.length;i++) {
			weatherz.put(weathers[i].toJSONObject());
		}
		
		return json;
	}
}
