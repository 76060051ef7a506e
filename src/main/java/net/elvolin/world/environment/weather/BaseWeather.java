/*
 * Base for weather types that holds an id, a hardiness zone and a JSON args object. The
 * constructor hands args to fromJSONObject so subclasses can read their settings, and those same
 * args go to the client along with the concrete class name. By default a weather reports no snow
 * and zero precipitation, and update does nothing.
 */
package net.elvolin.world.environment.weather;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.world.environment.hz.HardinessZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWeather implements JSONObjectSerializable {
	protected HardinessZone hardinessZone;
	
	protected JSONObject args;
	
	protected String id;
	
	public BaseWeather(String id, HardinessZone hardinessZone, JSONObject args) {
		this.id=id;
		this.hardinessZone=hardinessZone;
		this.args=args;
		
		try {
			// This runs inside the superclass constructor, before subclass field initializers, and
			// those initializers can overwrite what fromJSONObject set. A JSONException here is
			// ignored.
			this.fromJSONObject(this.args);
		} catch (JSONException e) {
			
		}
	}
	
	public abstract String getName();
	
	public abstract String getDescription();
	
	public abstract void started(double intensity);
	
	public abstract void finished(double intensity);
	
	public void update(double intensity, long elapsedMillis) {
		
	}
	
	public boolean isSnowing() {
		return false;
	}
	
	public double getPrecipitationAmount() {
		return 0d;
	}
	
	public String getClientSideImplClass() {
		return this.getClass().getCanonicalName();
	}
	
	public JSONObject getClientSideImplArgs() {
		return this.getArgs();
	}
	
	@Override
	public void fromJSONObject(JSONObject json) {

	}

	@Override
	public JSONObject toJSONObject() {
		// Rebuilds args from its string form, so edits to the result do not reach args, unlike
		// getArgs.
		return new JSONObject(this.args.toString());
	}
	
	public String getId() {
		return this.id;
	}
	
	public JSONObject getArgs() {
		return this.args;
	}
	
	public HardinessZone getHardinessZone() {
		return this.hardinessZone;
	}
}
