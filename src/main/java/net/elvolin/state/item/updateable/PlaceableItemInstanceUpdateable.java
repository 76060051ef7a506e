/*
 * Drives the timed life of one placed item on each game update. It reads the item's definition
 * flags once, then samples temperature and weather at the item's spot on separate timers. Those
 * readings become a multiplier that speeds up, slows down or pauses the respawn clock. When the
 * clock reaches the item's maximum respawn time, the item is asked to evolve, and seasonal items
 * switch their state prefix when the environment reports a new one. Too many dead temperature
 * readings in a row queue the item's removal, a message to its placer and a sound, and end the
 * update.
 */
package net.elvolin.state.item.updateable;

import net.elvolin.Game;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.audio.AudioDefinition;
import net.elvolin.world.environment.IEnvironment;
import net.elvolin.world.environment.hz.TemperatureSensitivity;
import net.elvolin.world.environment.weather.BaseWeather;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceableItemInstanceUpdateable implements Game.IUpdateable {
	private static final Logger logger =
		LoggerFactory.getLogger(PlaceableItemInstanceUpdateable.class);
	
	/**
	 * Per-item counters in milliseconds, except deathCount, which counts dead temperature readings
	 * since the last non-dead one; init resets them all.
	 */
	private long respawnMillis, deathCount, seasonalElapsed, precipitationElapsed, temperatureElapsed;
	
	private PlaceableItemInstance placeableItem;
	
	private IEnvironment environment;
	private Location       location;
	private double         respawnMultiplier, temperature;
	private boolean        seasonal, seasonalLoaded, precipitationSensitive,
	                       precipitationLoaded, temperatureSensitive, temperatureLoaded;
	private double         precipitationSensitivity;
	private BaseWeather    weather;
	private TemperatureSensitivity temperatureSensitivity;
	
	/**
	 * Intervals between the seasonal, precipitation and temperature checks, worked out once from
	 * the environment so the three checks fall at staggered times.
	 */
	private long seasonalThreshold;
	private long precipitationThreshold;
	private long temperatureThreshold;
	
	public PlaceableItemInstanceUpdateable(PlaceableItemInstance placeableItem) {
		this.seasonal                = false;
		this.seasonalLoaded          = false;
		this.precipitationSensitive  = false;
		this.precipitationLoaded     = false;
		this.temperatureSensitive    = false;
		this.temperatureLoaded       = false;
		
		this.placeableItem           = placeableItem;
		
		this.environment             = WorldGenerator.getEnvironment();
		
		this.seasonalThreshold       = this.environment.getPlaceableItemUpdateThreshold();
		// Precipitation waits 25% longer than the base threshold and temperature 33% longer; with
		// a base of 1000 the casts give 1250 and 1330.
		this.precipitationThreshold  = (long)(this.environment.getPlaceableItemUpdateThreshold() + (this.environment.getPlaceableItemUpdateThreshold() * 0.25D));
		this.temperatureThreshold    = (long)(this.environment.getPlaceableItemUpdateThreshold() + (this.environment.getPlaceableItemUpdateThreshold() * 0.33D));
		
		init();
	}
	
	/**
	 * Restarts the respawn clock from the item's current respawn time, taken as seconds and held
	 * here as milliseconds, and clears every counter; the multiplier goes back to 1 until the next
	 * reading.
	 */
	public void init() {
		this.respawnMillis           =
		(long)(this.placeableItem.getCurrentRespawnTime() * 1000);
		
		this.deathCount              = 0L;
		this.seasonalElapsed         = 0L;
		this.precipitationElapsed    = 0L;
		this.temperatureElapsed      = 0L;
		this.respawnMultiplier       = 1D;
	}

	@Override
	public void update(long elapsed) {
		// Definition flags are read once, on the first update where the item has a definition;
		// until then no check runs and the multiplier stays 1.
		if(!this.precipitationLoaded && this.placeableItem.getItemDef() != null) {
			this.precipitationLoaded       = true;
			this.precipitationSensitive    = this.placeableItem.getItemDef().isPrecipitationSensitive();
			this.precipitationSensitivity  = this.placeableItem.getItemDef().getPrecipitationSensitivity();
		}
		
		if(!this.temperatureLoaded && this.placeableItem.getItemDef() != null) {
			this.temperatureLoaded       = true;
			this.temperatureSensitive    = this.placeableItem.getItemDef().isTemperatureSensitive();
			this.temperatureSensitivity  = this.placeableItem.getItemDef().getTemperatureSensitivity();
		}
		
		if(!this.seasonalLoaded && this.placeableItem.getItemDef() != null) {
			this.seasonalLoaded = true;
			this.seasonal       = this.placeableItem.getItemDef().isSeasonal();
		}
		
		//Do Temperature
		if(this.temperatureSensitive) {
			// Time adds up across updates and the environment is sampled only once the sum reaches
			// the threshold; the sum then restarts at zero, dropping any overshoot.
			this.temperatureElapsed += elapsed;
			
			if(this.temperatureElapsed >= this.temperatureThreshold) {
				this.temperatureElapsed = 0L;

				this.location    = new Location(this.placeableItem.getInstanceId(), this.placeableItem.getLocation());
				this.temperature = this.environment.getTemperatureForLocation(this.location);
				
				// Any non-dead reading clears the death count, so removal needs more than 64 dead
				// readings in a row and happens on the 65th.
				if(this.temperatureSensitivity.isDead(this.temperature)) {
					this.deathCount++;

					if(this.deathCount > 64L) {
						logger.info(this.placeableItem.getItemDef().getItemId() + " died due to inhospitable environment.");
						
						// Removal, the placer message and the sound are queued as separate
						// requests, so one that cannot be queued does not stop the others.
						try {
							CommandProperties properties = new CommandProperties();

							properties.setPlaceableItemInstance("placeableItemInstance", this.placeableItem);

							State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.PLACEABLE.ITEM", properties);
						} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
							
						}
						
						// The placer is told only when the item has one and that character is
						// currently active.
						if(this.placeableItem.hasPlacer() &&
						        State.instance().findActiveCharacter(this.placeableItem.getPlacer()) != null) {
							try {
								CommandProperties properties = new CommandProperties();

								properties.setPlayerCharacter("player", State.instance().findCharacter(this.placeableItem.getPlacer()));
						        properties.setString("message", new StringBuilder()
						                                            .append("Your ")
						                                            .append(this.placeableItem.getItemDef().getName())
						                                            .append(" has perished in the harsh environment.")
						                                            .toString());
						        properties.setString("color", "#F00");
						        
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.LOG.CONSOLE", properties);
							} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
								
							}
						}
						
						try {
							CommandProperties properties = new CommandProperties();

							properties.setInstance("instance", State.instance().getWorld().getInstance(this.placeableItem.getInstanceId()));
							properties.setPoint("location", this.placeableItem.getLocation());
							properties.setAudioDefinition("audio", new AudioDefinition("PLANT.SQUISH", 1D, (short)24, (byte)3));
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND", properties);
						} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
						}
						
						// Returning here skips respawn growth and the seasonal check for this
						// update.
						return;
					}
				} else if(this.temperatureSensitivity.isHibernate(this.temperature)) {
					// A multiplier of 0 freezes the respawn clock while the temperature stays in
					// the hibernation range; an ideal temperature makes the clock run 1.5 times as
					// fast.
					this.respawnMultiplier = 0D;
					this.deathCount        = 0L;
				} else if(this.temperatureSensitivity.isIdeal(this.temperature)) {
					this.respawnMultiplier = 1.5D;
					this.deathCount        = 0L;
				} else {
					this.respawnMultiplier = 1D;
					this.deathCount        = 0L;
				}
			}
		} else if(!this.precipitationSensitive) {
			// Items sensitive to neither condition grow at normal speed, while a temperature-only
			// item keeps the multiplier of its last reading between samples.
			this.respawnMultiplier = 1D;
		}
		
		//Do Precipitation
		if(this.precipitationSensitive) {
			this.precipitationElapsed += elapsed;
			
			if(this.precipitationElapsed >= this.precipitationThreshold) {
				this.precipitationElapsed = 0L;

				this.location         = new Location(this.placeableItem.getInstanceId(), this.placeableItem.getLocation());
				this.weather          = this.environment.getWeatherForLocation(this.location);
				// Precipitation adds to whatever multiplier the temperature step left, or to 1 for
				// items that are not temperature sensitive.
				// With no weather it adds 0.
				this.respawnMultiplier = (this.temperatureSensitive ? this.respawnMultiplier : 1D) + (this.precipitationSensitivity * ((this.weather == null) ? 0D : this.weather.getPrecipitationAmount()));
			}
		}
		
		//Do respawning
		this.respawnMillis += (int)(elapsed * this.respawnMultiplier);
		
		// respawnMillis has just grown by the elapsed time scaled by the multiplier, so 40 ms at
		// 1.5 adds 60; the item sees only whole seconds, so 2999 ms shows as 2.
		this.placeableItem.setCurrentRespawnTime((int)(this.respawnMillis  / 1000L));
		
		if(this.placeableItem.getCurrentRespawnTime() >= this.placeableItem.getMaxRespawnTime()) {
			// When the item cannot evolve, its respawn cycle starts again from zero; after a
			// successful evolve the clock is left as it is.
			if(!this.placeableItem.evolve()) {
				this.respawnMillis = 0;
				
				this.placeableItem.setCurrentRespawnTime(0);
			}
		}
		
		//Do Seasonal
		if(this.seasonal) {
			this.seasonalElapsed += elapsed;
			
			if(this.seasonalElapsed >= this.seasonalThreshold) {
				this.seasonalElapsed = 0L;
				
				// The environment picks the prefix the item should have now; a null or unchanged
				// prefix leaves the state alone.
				String statePrefix = this.environment.getPlaceableItemStatePrefix(this.placeableItem); 
				
				if(statePrefix == null || this.placeableItem.getStatePrefix().equals(statePrefix)) {
					return;
				}
				
				this.placeableItem.setStatePrefix(statePrefix);
				// Changing the prefix also resets the current state to the item's base state.
				this.placeableItem.setCurrentState(this.placeableItem.getCurrentBaseState());
			}
		}
	}
}
