/*
 * Describes how something reacts to the ambient temperature through three independent ranges: a
 * survival range, a hibernation band and an ideal band, each tested by its own predicate. In JSON,
 * min and max sit at the top level, beside hibernate and ideal objects that hold their own min and
 * max.
 */
package net.elvolin.world.environment.hz;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureSensitivity implements JSONObjectSerializable {
	private double minTemp;
	
	private double maxTemp;
	
	private double hibernateMinTemp;
	
	private double hibernateMaxTemp;
	
	private double idealMinTemp;
	
	private double idealMaxTemp;
	
	public TemperatureSensitivity(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Dead strictly outside [min, max]: with min -10 and max 40, -10 and 40 survive while -10.1
	 * does not. A NaN temperature is never dead, since both comparisons are false.
	 */
	public boolean isDead(double ambientTemp) {
		return ambientTemp < getMinTemp() || ambientTemp > getMaxTemp();
	}
	
	/**
	 * Both ends are inclusive. The bands are not checked against each other, so if they overlap,
	 * one temperature can be both hibernate and ideal.
	 */
	public boolean isHibernate(double ambientTemp) {
		return ambientTemp >= getHibernateMinTemp() && ambientTemp <= getHibernateMaxTemp();
	}
	
	public boolean isIdeal(double ambientTemp) {
		return ambientTemp >= getIdealMinTemp() && ambientTemp <= getIdealMaxTemp();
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
	
	/**
	 * @return the hibernateMinTemp
	 */
	public double getHibernateMinTemp() {
		return hibernateMinTemp;
	}
	
	/**
	 * @return the hibernateMaxTemp
	 */
	public double getHibernateMaxTemp() {
		return hibernateMaxTemp;
	}
	
	/**
	 * @return the idealMinTemp
	 */
	public double getIdealMinTemp() {
		return idealMinTemp;
	}
	
	/**
	 * @return the idealMaxTemp
	 */
	public double getIdealMaxTemp() {
		return idealMaxTemp;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		// Read in this order; a missing key throws, and the constructor drops the exception,
		// leaving that bound and every later one at 0.0.
		minTemp = json.getDouble("min");
		maxTemp = json.getDouble("max");
		
		hibernateMinTemp = json.getJSONObject("hibernate").getDouble("min");
		hibernateMaxTemp = json.getJSONObject("hibernate").getDouble("max");
		
		idealMinTemp = json.getJSONObject("ideal").getDouble("min");
		idealMaxTemp = json.getJSONObject("ideal").getDouble("max");
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		
		JSONObject hibernate = new JSONObject();
		JSONObject ideal = new JSONObject();
		
		json.put("hibernate", hibernate);
		json.put("ideal", ideal);
		
		json.put("min", minTemp);
		json.put("max", maxTemp);
		
		hibernate.put("min", hibernateMinTemp);
		hibernate.put("max", hibernateMaxTemp);
		
		ideal.put("min", idealMinTemp);
		ideal.put("max", idealMaxTemp);
		
		return json;
	}
}
