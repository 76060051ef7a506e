/*
 * Declares what an environment offers the rest of the game: its calendar, temperature and weather
 * looked up by location, biome or hardiness zone, item state prefixes tied to season or a
 * placeable item, climate information and a worldwide forecast, plus a registry of named listeners
 * for environment events. It extends IUpdateable, so every implementation must also satisfy that
 * interface.
 */
package net.elvolin.world.environment;

import net.elvolin.Game.IUpdateable;
import net.elvolin.math.Location;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.environment.calendar.BaseCalendar;
import net.elvolin.world.environment.climate.BaseClimateInformation;
import net.elvolin.world.environment.event.IEnvironmentListener;
import net.elvolin.world.environment.hz.HardinessZone;
import net.elvolin.world.environment.weather.BaseWeather;
import net.elvolin.world.environment.weather.BaseWeatherForecast;

public interface IEnvironment extends IUpdateable
{
	public BaseCalendar getCalendar();
	
	public BaseCalendar newCalendar(long time);
	
	public double getTemperatureForLocation(Location location);
	
	public double getTemperatureForBiome(Biome biome);
	
	public double getTemperatureForZone(HardinessZone zone);
	
	public BaseWeather getWeatherForLocation(Location location);
	
	public BaseWeather getWeatherForBiome(Biome biome);
	
	public BaseWeather getWeatherForZone(HardinessZone zone);
	
	/**
	 * Turns a zone number into the HardinessZone object that the ForZone lookups take.
	 */
	public HardinessZone getHardinessZone(int hardinessZone);
	
	public String getItemStatePrefixForSeason(int season);
	
	public long getPlaceableItemUpdateThreshold();
	
	public String getPlaceableItemStatePrefix(PlaceableItemInstance placeableItem);
	
	public void totalWeatherUpdate(PlayerCharacter playerCharacter);
	
	public void registerEnvironmentListener(IEnvironmentListener environmentListener);
	
	/**
	 * Registration takes the listener object itself, but removal is by name, so listeners need
	 * names that tell them apart.
	 */
	public void unregisterEnvironmentListener(String name);
	
	/**
	 * Arguments are passed as untyped varargs, so the event name and its argument order must match
	 * what each listener expects.
	 */
	public void triggerEnvironmentEvent(String eventName, Object...args);
	
	public BaseClimateInformation getClimateInformation();
	
	public BaseWeatherForecast getCurrentWorldwideWeatherForecast();
}
