/*
 * Describes one possible weather of a season: a probability share for WeatherProfile's draw, a
 * duration definition turned into minutes on demand, and an optional implementation class with
 * arguments. weatherInstance builds a BaseWeather from that class by reflection. It maps to the
 * JSON keys impl (class, args), probability and duration.
 */
package net.elvolin.world.environment.hz;

import java.lang.reflect.Constructor;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.util.FastMath;
import net.elvolin.world.environment.weather.BaseWeather;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather implements JSONObjectSerializable {
	private String implClass;

	private JSONObject implArgs;
	
	private double probability;
	
	private JSONObject durationDefinition;
	
	public Weather(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {

		}
	}
	
	/**
	 * @return the probability
	 */
	public double getProbability() {
		return probability;
	}
	
	/**
	 * @return the duration
	 */
	public int getDuration() {
		// The definition is evaluated through FastMath on each call rather than once at load; a
		// JSONException from it yields 0 minutes.
		try {
			return FastMath.valueFromRandomDefinition(durationDefinition);
		} catch(JSONException e) {
			return 0;
		}
	}
	
	/**
	 * @return the implClass
	 */
	public String getImplClass() {
		return implClass;
	}
	
	/**
	 * @return the implArgs
	 */
	public JSONObject getImplArgs() {
		return implArgs;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		// impl is optional, but when present it needs both class and args; without it both stay
		// null and weatherInstance returns null.
		if(json.has("impl")) {
			implClass = json.getJSONObject("impl").getString("class");
			implArgs = json.getJSONObject("impl").getJSONObject("args");
		} else {
			implClass = null;
			implArgs = null;
		}
		
		probability = json.getDouble("probability");
		
		durationDefinition = json.getJSONObject("duration");
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		if(implClass != null) {
			JSONObject impl = new JSONObject();
			
			json.put("impl", impl);
			
			impl.put("class", implClass);
			impl.put("args", implArgs);
		}
		
		json.put("probability", probability);
		json.put("duration", durationDefinition);
		
		return json;
	}
	
	/**
	 * Instantiates the configured weather implementation class, or returns
	 * null if none is configured or it cannot be created.
	 */
	public BaseWeather weatherInstance(String id, HardinessZone hardinessZone) {
		BaseWeather instance = null;
		
		// Loaded through this class's loader, the class needs a public constructor taking (String,
		// HardinessZone, JSONObject); any failure in lookup or construction returns null.
		if(implClass != null && implArgs != null) {
			try {
				Class impl = Weather.class.getClassLoader().loadClass(implClass);
				Constructor ctor = impl.getConstructor(
					new Class[] { String.class, HardinessZone.class, JSONObject.class }
				);
				
				instance = (BaseWeather)ctor.newInstance(new Object[] { id, hardinessZone, implArgs });
			} catch (Exception e) {
				
			}
		}
		
		return instance;
	}
}
