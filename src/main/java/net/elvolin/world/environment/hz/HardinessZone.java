/*
 * Tracks the weather and snow cover of one climate zone. Each update call advances the current
 * weather on a minute-based calendar clock and, while it snows, adds or removes snow on terrain of
 * this zone's biomes. update reads the current season's SeasonalClimateProfile. When the current
 * weather's duration has run out, it asks that profile's WeatherProfile for the next Weather and
 * builds a BaseWeather from it. Each snow step queues terrain edit requests with the game and
 * fires SNOW.ACCUMULATED or SNOW.MELTED through the environment. It also keeps the drawn points in
 * a list that is saved with the zone, so they can be melted later in the order they fell.
 */
package net.elvolin.world.environment.hz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.environment.IEnvironment;
import net.elvolin.world.environment.calendar.BaseCalendar;
import net.elvolin.world.environment.weather.BaseWeather;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardinessZone implements JSONObjectSerializable {
	/**
	 * Most random points tried per matching biome in one snow step before that biome is given up
	 * for the step; used when environment.snow.accumulation.bailout is not configured.
	 */
	public static final int DEFAULT_SNOW_ACCUMULATION_BAILOUT = 16;
	
	/**
	 * Amount of summed update delta that must pass while snowing between two snow steps; used when
	 * environment.snow.accumulation.interval is not configured.
	 */
	public static final long DEFAULT_SNOW_ACCUMULATION_INTERVAL = 5000l;
	
	private static final Logger logger = LoggerFactory.getLogger(HardinessZone.class);
	
	/**
	 * Zone number; a biome belongs to this zone when its getHardinessZone() equals it, and weather
	 * instances built here are named HZ_ followed by it.
	 */
	private int id;
	
	private String name;
	
	private boolean snowAccumulates;
	
	private SeasonalClimateProfile[] seasonalClimateProfiles;
	
	// configuration option (defaults exist)
	private int snowAccumulationBailout;
	
	// configuration option (defaults exist)
	private long snowAccumulationInterval;
	
	private long snowAccumulationElapsed;
	
	/**
	 * Calendar minute (time divided by seconds per minute) at which the current weather began; 0
	 * means nothing has been timed yet and makes update start the clock.
	 */
	private long weatherStartTime;
	
	private BaseWeather currentWeather;
	
	/**
	 * Length of the current weather in calendar minutes; update sets 0 for clear skies.
	 */
	private long weatherDuration;
	
	/**
	 * Locations where snow was drawn, oldest first; melting takes from the front, and the list is
	 * saved to and loaded from JSON as snowPoints.
	 */
	private List snowPoints;
	
	/**
	 * A JSONException from fromJSONObject is dropped here, so a zone with a missing key keeps
	 * whatever was read before it; snowPoints still exists because it is created first.
	 */
	public HardinessZone(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * @return the currentWeather
	 */
	public BaseWeather getCurrentWeather() {
		return currentWeather;
	}
	
	/**
	 * Replaces the weather outside the timed cycle: the old weather is finished, and the new one
	 * is started, at the zone's current temperature. The new one is timed from the current
	 * calendar minute, and null means clear skies for durationMinutes.
	 */
	public void setCurrentWeather(BaseWeather currentWeather, long durationMinutes) {
		IEnvironment env = State.instance().getWorld().getSubsystems().getEnvironment();
		
		double temp = env.getTemperatureForZone(this);
		
		finishWeather(temp);
		
		this.weatherStartTime = env.getCalendar().getTime() / env.getCalendar().getSecondsInMinute();
		this.currentWeather = currentWeather;
		this.weatherDuration = durationMinutes;
		
		if(this.currentWeather != null) {
			this.currentWeather.started(temp);
		}
		
		logger.info(
			"Starting Weather: " +
			(this.currentWeather == null ? "None (Clear Skies)" : this.currentWeather.getName()) +
			" with a duration of " +
			this.weatherDuration +
			" minutes in " +
			getName() +
			"."
		);
	}
	
	/**
	 * Advances the weather timer, then runs the snow step while snowing in a zone with
	 * snowAccumulates set. If the season has no weathers, the timer block is skipped, and the
	 * current weather neither changes nor gets update calls.
	 */
	public void update(IEnvironment env, long delta) {
		// getSeason() is used as an index directly here, so it must lie within the profile array,
		// unlike getSeasonalTemp, which falls back to profile 0.
		if(seasonalClimateProfiles[env.getCalendar().getSeason()].getWeatherProfile().hasWeather()) {
			// First timed call: a duration of 0 makes the next call that is at least one minute
			// later draw a weather.
			if(weatherStartTime == 0) {
				weatherStartTime = env.getCalendar().getTime() / env.getCalendar().getSecondsInMinute();
				weatherDuration = 0;
			} else {
				double temp = env.getTemperatureForZone(this);
				long currentMinute = env.getCalendar().getTime() / env.getCalendar().getSecondsInMinute();
				
				// Strict comparison: with start 100 and duration 30, minute 130 still updates the
				// weather and minute 131 replaces it.
				if(weatherDuration < currentMinute - weatherStartTime) {
					finishWeather(temp);
					
					weatherStartTime = currentMinute;
					
					BaseCalendar cal = env.getCalendar();
					
					Weather nextWeather = seasonalClimateProfiles[cal.getSeason()].getWeatherProfile().determineWeather(cal);
					
					// No weather hit by the draw means clear skies with duration 0, so another
					// draw follows a minute later.
					if(nextWeather == null) {
						currentWeather = null;
						weatherDuration = 0;
					} else {
						// Named HZ_ plus the zone id, e.g. HZ_3; if no implementation is
						// configured or it cannot be built this is null, giving clear skies that
						// still last the drawn duration.
						currentWeather = nextWeather.weatherInstance("HZ_" + this.getId(), this);
						weatherDuration = nextWeather.getDuration();
					}
					
					if(currentWeather != null) {
						currentWeather.started(temp);
					}
					
					logger.info(
						"Starting Weather: " +
						(currentWeather == null ? "None (Clear Skies)" : currentWeather.getName()) +
						" with a duration of " +
						weatherDuration +
						" minutes in " +
						getName() +
						"."
					);
				} else {
					if(currentWeather != null) {
						currentWeather.update(temp, delta);
					}
				}
			}
		}
		
		// Both accumulation and melting run only while the current weather reports snowing, and
		// the elapsed counter grows only then.
		if(snowAccumulates && currentWeather != null && currentWeather.isSnowing()) {
			// snow accumulating logic
			
			// One accumulation or melt step per interval of snowing.
			if(snowAccumulationElapsed >= snowAccumulationInterval) {
				// The check runs before delta is added: with interval 5000 and delta 1000, the
				// sixth snowing call runs the first step and every fifth call after that runs
				// another.
				snowAccumulationElapsed = 0;
				
				// do we melt snow yet?
				
				double temp = env.getTemperatureForZone(this);
				
				// Written as !(temp > 0.0), so 0.0 and NaN accumulate snow; only temperatures
				// above zero melt it.
				if(!(temp > 0.0)) {
					// accumulate snow on random points of this zone's biomes
					
					List instances = State.instance().getWorld().listActiveInstances();
					
					for(Iterator it = instances.iterator(); it.hasNext();) {
						Instance inst = (Instance)it.next();
						
						Terrain terrain = inst.getTerrain();
						
						short tersize = terrain.getSize();
						
						Collection<Byte> instbiomes = terrain.listBiomeIds();
						
						int snowlayers = State.instance().getWorld().getTileset().getLayers(inst.getLayersPreset()).length();
						
						int snow = -1;
						
						// Finds the first layer of the instance's preset marked snow; if none is
						// marked, snow stays -1 and the instance is skipped.
						for(int layerindex = 0; layerindex < snowlayers; layerindex++) {
							if(State.instance().getWorld().getTileset().isLayer(inst.getLayersPreset(), layerindex, "snow")) {
								snow = layerindex;
								break;
							}
						}
						
						if(snow >= 0) {
							byte biome;
							
							for(Iterator it2 = instbiomes.iterator(); it2.hasNext();) {
								biome = (Byte) it2.next();
								
								Biome bios = terrain.getBiome(biome);
								
								if(bios.getHardinessZone() == getId()) {
									int attempt = 0;
									
									// The labeled block lets break point leave the attempt loop
									// after the first accepted point, whether or not its edit
									// succeeded, so each biome gets at most one point per step.
									point: {
										// Tries random points in [0, tersize) on both axes; a
										// point is accepted only if it lies in this biome and
										// elevationChangeInRangeOf(pt, 2) holds. With the default
										// of 16, a biome whose 16 tries all miss gets no snow this
										// step.
										while(attempt < snowAccumulationBailout) {
											Point pt = new Point(
												WorldGenerator.getRandom().nextInt(tersize),
												WorldGenerator.getRandom().nextInt(tersize)
											);
											
											if(terrain.getBiomeAt(pt.x, pt.y) == biome && terrain.elevationChangeInRangeOf(pt, 2)) {
												try {
													CommandProperties props = new CommandProperties();
													Location loc = new Location(inst.getInstanceId(), pt);
													
													props.setInstance("instance", inst);
													props.set("chunksUpdated",
														terrain.updateLayers(
															null,
															snow,
															pt.getX(),
															pt.getY(),
															Terrain.TERRAIN_EDIT_MODE_DRAW
														)
													);
													
													State.instance().getGame().addIncomingRequest("CORE.COMMAND.EDIT.TERRAIN", props);
													
													// Recorded only after the edit request is queued; an
													// exception before this skips the record and the
													// event for this point.
													snowPoints.add(
														new Location(
															inst.getInstanceId(),
															pt
														)
													);
													
													env.triggerEnvironmentEvent("SNOW.ACCUMULATED", loc);
													
													logger.info("Snow accumulated at " + pt + " in instance " + inst.getInstanceId());
												} catch(Exception e) {
													
												}
												break point;
											}
											
											attempt++;
										}
									}
								}
							}
						}
						
					}
				} else {
					// Melts one point per step, the oldest first. The point is removed even when
					// its instance is no longer active or its top layer is no longer snow, and is
					// then dropped without an edit.
					if(snowPoints.size() > 0) {
						Location loc = (Location)snowPoints.remove(0);
						
						if(State.instance().getWorld().hasActiveInstance(loc.getInstanceId())) {
							Instance inst = State.instance().getWorld().getInstance(loc.getInstanceId());
							
							Terrain terrain = inst.getTerrain();
							
							int snow = terrain.getTopmostLayerAt(loc.getLocation().getX(), loc.getLocation().getY());
							
							// Erases only while the topmost layer at the point is still a snow
							// layer, so snow covered by another layer is left in place.
							if(State.instance().getWorld().getTileset().isLayer(inst.getLayersPreset(), snow, "snow")) {
								try {
									CommandProperties props = new CommandProperties();
									
									props.setInstance("instance", inst);
									props.set("chunksUpdated",
										terrain.updateLayers(
											null,
											snow,
											loc.getLocation().getX(),
											loc.getLocation().getY(),
											Terrain.TERRAIN_EDIT_MODE_ERASE
										)
									);
									
									State.instance().getGame().addIncomingRequest("CORE.COMMAND.EDIT.TERRAIN", props);
									
									env.triggerEnvironmentEvent("SNOW.MELTED", loc);
									
									logger.info("Snow melted at " + loc.getLocation() + " in instance " + loc.getInstanceId());
								} catch(Exception e) {
									
								}
							}
						}
					}
				}
			}
			
			snowAccumulationElapsed += delta;
		}
	}
	
	/**
	 * Finishes the current weather, if any, and logs; currentWeather is not cleared, so each
	 * caller assigns the next weather right after.
	 */
	private void finishWeather(double temp) {
		if(this.currentWeather != null) {
			currentWeather.finished(temp);
		}
		
		logger.info(
			"Finishing Weather: " +
			(this.currentWeather == null ? "None (Clear Skies)" : this.currentWeather.getName()) +
			" in " +
			getName() +
			"."
		);
	}
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the snowAccumulates
	 */
	public boolean snowAccumulates() {
		return snowAccumulates;
	}
	
	/**
	 * Out-of-range seasons fall back to the first profile: with four profiles, season 4 or -1
	 * returns profile 0's gradient.
	 */
	public TemperatureGradient getSeasonalTemp(int season) {
		if(season >= 0 && season < seasonalClimateProfiles.length) {
			return seasonalClimateProfiles[season].getTemperatureGradient();
		} else {
			return seasonalClimateProfiles[0].getTemperatureGradient();
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		// Created before any key is read, so the list exists even when parsing stops early with a
		// JSONException.
		snowPoints = new ArrayList();
		
		id = json.getInt("id");
		name = json.getString("name");
		
		// Missing or null means false, matching toJSONObject, which writes the key only when true.
		snowAccumulates = json.has("snowAccumulates") && !json.isNull("snowAccumulates") ? json.getBoolean("snowAccumulates") : false;
		
		seasonalClimateProfiles = new SeasonalClimateProfile[json.getJSONArray("seasonalClimateProfiles").length()];
		
		for(int i=0;i<seasonalClimateProfiles.length;i++) {
			seasonalClimateProfiles[i] = new SeasonalClimateProfile(json.getJSONArray("seasonalClimateProfiles").getJSONObject(i));
		}
		
		// When WorldGenerator.isNoState() is true, or snow does not accumulate, bailout and
		// interval stay 0 and persisted snowPoints are not loaded.
		if(!WorldGenerator.isNoState()) {
			if(snowAccumulates) {
				snowAccumulationBailout =
					State.instance().getWorld().getWorldConfigProperty(
						"environment.snow.accumulation.bailout",
						DEFAULT_SNOW_ACCUMULATION_BAILOUT
					);
				
				snowAccumulationInterval =
					State.instance().getWorld().getWorldConfigProperty(
						"environment.snow.accumulation.interval",
						DEFAULT_SNOW_ACCUMULATION_INTERVAL
					);
				
				snowAccumulationElapsed = 0;
				
				// initialize snow points if persisted
				if(json.has("snowPoints") && !json.isNull("snowPoints")) {
					JSONArray snowa = json.getJSONArray("snowPoints");
					
					for(int i=0;i<snowa.length();i++) {
						snowPoints.add(new Location(snowa.getJSONObject(i)));
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		JSONArray climate = new JSONArray();
		
		json.put("id", this.id);
		json.put("name", this.name);
		// Put before it is filled; org.json stores the JSONArray object itself, so the profiles
		// added next still appear in the output.
		json.put("seasonalClimateProfiles", climate);
		
		for(int i=0;i<seasonalClimateProfiles.length;i++) {
			climate.put(seasonalClimateProfiles[i].toJSONObject());
		}
		
		if(snowAccumulates) {
			json.put("snowAccumulates", snowAccumulates);
			
			// Written only for a snow zone with points; an absent key loads back as an empty list.
			if(snowPoints.size() > 0) {
				JSONArray snow = new JSONArray();
				
				json.put("snowPoints", snow);
				
				for(Iterator it = snowPoints.iterator();it.hasNext();) {
					snow.put(((Location)it.next()).toJSONObject());
				}
			}
		}
		
		return json;
	}
}
