package net.elvolin.server.worldgen.defaults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.SubsystemBase;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.environment.IEnvironment;
import net.elvolin.world.environment.calendar.BaseCalendar;
import net.elvolin.world.environment.climate.BaseClimateInformation;
import net.elvolin.world.environment.event.IEnvironmentListener;
import net.elvolin.world.environment.hz.HardinessZone;
import net.elvolin.world.environment.hz.TemperatureGradient;
import net.elvolin.world.environment.weather.BaseWeather;
import net.elvolin.world.environment.weather.BaseWeatherForecast;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default world's environment. Its state lives in the subsystem config "environment": the
 * calendar "time" in seconds, "timeScale" (calendar seconds per real second, default 1), the
 * "calendar" definition for DefaultCalendar, the "hardinessZones", "seasonalItemStatePrefixes" (one
 * per season) and "placeableItemUpdateThreshold" in milliseconds. Each update advances the
 * calendar and every zone, and players in a zone whose weather changed are sent a weather update.
 * A zone's temperature follows its seasonal gradient over the day, coldest at 03:00 and warmest at
 * 15:00.
 */
public class DefaultEnvironment extends SubsystemBase implements IEnvironment {
	private static final Logger logger = LoggerFactory.getLogger(DefaultEnvironment.class);
	
	public static final String CONFIG_ENVIRONMENT                       = "environment";
	
	public static final long   DEFAULT_PLACEABLE_ITEM_UPDATE_THRESHOLD  = 60000l;
	
	private static final String[] DEFAULT_SEASONAL_ITEM_STATE_PREFIXES  = { "spring.", "summer.", "autumn.", "winter." };
	
	private JSONObject                          config;
	
	private DefaultCalendar                     calendar;
	
	private double                              timeScale;
	
	/** Calendar time not yet added, in real milliseconds times the time scale. */
	private double                              pendingMillis;
	
	private Map<Integer, HardinessZone>         hardinessZones;
	
	private String[]                            seasonalItemStatePrefixes;
	
	private long                                placeableItemUpdateThreshold;
	
	private Map<String, IEnvironmentListener>   environmentListeners;
	
	private BaseClimateInformation              climateInformation;
	
	private BaseWeatherForecast                 weatherForecast;
	
	public DefaultEnvironment() {
		config = getConfigObject(CONFIG_ENVIRONMENT);
		
		if(config == null) {
			config = new JSONObject();
		}
		
		calendar                     = new DefaultCalendar(config.optJSONObject("calendar"), config.optLong("time", 0l));
		timeScale                    = config.optDouble("timeScale", 1.0d);
		pendingMillis                = 0.0d;
		placeableItemUpdateThreshold = config.optLong("placeableItemUpdateThreshold", DEFAULT_PLACEABLE_ITEM_UPDATE_THRESHOLD);
		
		// Indexed by season number. A list shorter than the number of seasons gives "" for the
		// seasons it lacks.
		JSONArray prefixes = config.optJSONArray("seasonalItemStatePrefixes");
		
		if(prefixes == null) {
			seasonalItemStatePrefixes = DEFAULT_SEASONAL_ITEM_STATE_PREFIXES;
		} else {
			seasonalItemStatePrefixes = new String[prefixes.length()];
			
			for(int i = 0; i < prefixes.length(); i++) {
				seasonalItemStatePrefixes[i] = prefixes.getString(i);
			}
		}
		
		// Insertion order is kept, so zones update and are dumped in config order. A repeated zone
		// id replaces the earlier zone but keeps its position.
		hardinessZones = new LinkedHashMap<Integer, HardinessZone>();
		
		JSONArray zones = config.optJSONArray("hardinessZones");
		
		if(zones != null) {
			for(int i = 0; i < zones.length(); i++) {
				HardinessZone zone = new HardinessZone(zones.getJSONObject(i));
				
				hardinessZones.put(zone.getId(), zone);
			}
		}
		
		// Registration order is kept. Re-registering an id replaces the listener but keeps its
		// original position.
		environmentListeners = new LinkedHashMap<String, IEnvironmentListener>();
		
		climateInformation   = new BaseClimateInformation();
		weatherForecast      = new BaseWeatherForecast();
		
		logger.info("Environment loaded at {} with {} hardiness zones.", calendar, hardinessZones.size());
	}

	/**
	 * Advances the calendar, then each zone; players standing in a zone whose weather changed get
	 * a weather update.
	 */
	@Override
	public void update(long dMillis) {
		// Fractions of a calendar second carry over between updates. With a time scale of 1 and 50
		// ms updates, the calendar gains one second every 20 updates. With a time scale of 60,
		// each such update adds 3 seconds.
		pendingMillis += dMillis * timeScale;
		
		long seconds = (long)(pendingMillis / 1000.0d);
		
		if(seconds > 0) {
			// Only whole seconds are taken out, so the remainder stays below 1000 and no time is
			// lost.
			pendingMillis -= seconds * 1000.0d;
			
			calendar.setTime(calendar.getTime() + seconds);
		}
		
		Set<Integer> changed = new HashSet<Integer>();
		
		for(HardinessZone zone : hardinessZones.values()) {
			BaseWeather before = zone.getCurrentWeather();
			
			// Zones receive the real elapsed milliseconds, not the time-scaled amount.
			zone.update(this, dMillis);
			
			// Compared by identity: a change is seen only when the zone switches to a different
			// weather object. Weather modified in place is not detected.
			if(zone.getCurrentWeather() != before) {
				changed.add(zone.getId());
			}
		}
		
		if(changed.size() > 0) {
			List<PlayerCharacter> players;
			
			// The list is copied under its own lock, and the players are visited outside that
			// lock.
			synchronized(State.instance().listActiveCharacters()) {
				players = new ArrayList<PlayerCharacter>(State.instance().listActiveCharacters());
			}
			
			for(PlayerCharacter pc : players) {
				HardinessZone zone = getHardinessZoneForLocation(new Location(pc.getInstanceId(), pc.getLocation()));
				
				if(zone != null && changed.contains(zone.getId())) {
					totalWeatherUpdate(pc);
				}
			}
		}
	}

	@Override
	public BaseCalendar getCalendar() {
		return calendar;
	}

	@Override
	public BaseCalendar newCalendar(long time) {
		// Uses the same calendar definition as the world calendar, with the given time.
		return new DefaultCalendar(config.optJSONObject("calendar"), time);
	}
	
	/**
	 * The zone of the biome at the location, or null.
	 */
	private HardinessZone getHardinessZoneForLocation(Location location) {
		Terrain terrain = State.instance().getWorld().getInstance(location.getInstanceId()).getTerrain();
		// The zone is null when no biome is found, or when the biome's zone id is not among the
		// configured zones.
		Biome   biome   = terrain.getBiome(terrain.getBiomeAt(location.getLocation().getX(), location.getLocation().getY()));
		
		return biome == null ? null : getHardinessZone(biome.getHardinessZone());
	}

	/**
	 * NaN where no hardiness zone is known.
	 */
	@Override
	public double getTemperatureForLocation(Location location) {
		return getTemperatureForZone(getHardinessZoneForLocation(location));
	}

	@Override
	public double getTemperatureForBiome(Biome biome) {
		return getTemperatureForZone(biome == null ? null : getHardinessZone(biome.getHardinessZone()));
	}

	/**
	 * Between the season's minimum and maximum on a daily cosine, lowest at an eighth of the day
	 * and highest at five eighths. NaN for a null zone.
	 */
	@Override
	public double getTemperatureForZone(HardinessZone zone) {
		if(zone == null) {
			return Double.NaN;
		}
		
		TemperatureGradient gradient = zone.getSeasonalTemp(calendar.getSeason());
		// For example, at 0.125 of the day (03:00) the cosine is 1, so daily is 0 and the minimum
		// applies. At 0.625 (15:00) daily is 1, giving the maximum. At 0.375 (09:00) daily is 0.5,
		// so a 10 to 20 gradient gives 15.
		double              daily    = (1.0d - Math.cos(2.0d * Math.PI * (calendar.getTimeOfDayAsPercent() - 0.125d))) / 2.0d;
		
		return gradient.getMinTemp() + (gradient.getMaxTemp() - gradient.getMinTemp()) * daily;
	}

	@Override
	public BaseWeather getWeatherForLocation(Location location) {
		return getWeatherForZone(getHardinessZoneForLocation(location));
	}

	@Override
	public BaseWeather getWeatherForBiome(Biome biome) {
		return getWeatherForZone(biome == null ? null : getHardinessZone(biome.getHardinessZone()));
	}

	@Override
	public BaseWeather getWeatherForZone(HardinessZone zone) {
		return zone == null ? null : zone.getCurrentWeather();
	}

	@Override
	public HardinessZone getHardinessZone(int hardinessZone) {
		return hardinessZones.get(hardinessZone);
	}

	/**
	 * "" for a season without a prefix.
	 */
	@Override
	public String getItemStatePrefixForSeason(int season) {
		// Negative seasons and seasons beyond the configured prefixes also give "".
		return season >= 0 && season < seasonalItemStatePrefixes.length ? seasonalItemStatePrefixes[season] : "";
	}

	@Override
	public long getPlaceableItemUpdateThreshold() {
		return placeableItemUpdateThreshold;
	}

	/**
	 * The prefix of the current season, whatever the item.
	 */
	@Override
	public String getPlaceableItemStatePrefix(PlaceableItemInstance placeableItem) {
		return getItemStatePrefixForSeason(calendar.getSeason());
	}

	/**
	 * Queues DefaultWeatherUpdateCommand for the player; nothing is sent when that command is not
	 * registered.
	 */
	@Override
	public void totalWeatherUpdate(PlayerCharacter playerCharacter) {
		try {
			CommandProperties props = new CommandProperties();
			
			props.setPlayerCharacter("playerCharacter", playerCharacter);
			
			State.instance().getGame().addIncomingRequest(DefaultWeatherUpdateCommand.COMMAND_ID, props);
		} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
		}
	}

	/**
	 * Keyed by the listener's id, so a listener with the same id replaces the earlier one.
	 */
	@Override
	public void registerEnvironmentListener(IEnvironmentListener environmentListener) {
		synchronized(environmentListeners) {
			environmentListeners.put(environmentListener.getId(), environmentListener);
		}
	}

	@Override
	public void unregisterEnvironmentListener(String name) {
		synchronized(environmentListeners) {
			environmentListeners.remove(name);
		}
	}

	/**
	 * Calls every listener whose type equals the event name, in registration order.
	 */
	@Override
	public void triggerEnvironmentEvent(String eventName, Object... args) {
		List<IEnvironmentListener> listeners;
		
		synchronized(environmentListeners) {
			// Iterates over a copy, so listeners can register or unregister during dispatch, and
			// the lock is not held while they run.
			listeners = new ArrayList<IEnvironmentListener>(environmentListeners.values());
		}
		
		for(IEnvironmentListener listener : listeners) {
			if(eventName.equals(listener.getType())) {
				listener.environmentEventOccurred(args);
			}
		}
	}

	@Override
	public BaseClimateInformation getClimateInformation() {
		return climateInformation;
	}

	@Override
	public BaseWeatherForecast getCurrentWorldwideWeatherForecast() {
		return weatherForecast;
	}

	@Override
	protected String[] getDefaultConfigs() {
		return new String[] { CONFIG_ENVIRONMENT };
	}

	@Override
	public void saveState() {
		saveConfigObject(CONFIG_ENVIRONMENT, dumpState());
	}

	/**
	 * The loaded config with the current calendar time and the zones, snow points included.
	 */
	@Override
	public JSONObject dumpState() {
		// Built from a copy, so dumping never alters the loaded config. Calendar time still
		// pending below one second is not saved.
		JSONObject state = new JSONObject(config.toString());
		JSONArray  zones = new JSONArray();
		
		for(HardinessZone zone : hardinessZones.values()) {
			zones.put(zone.toJSONObject());
		}
		
		// Overrides the time from the loaded config with the current calendar time.
		state.put("time", calendar.getTime());
		state.put("hardinessZones", zones);
		
		return state;
	}

	@Override
	public String getNamespace() {
		return "net.elvolin.server.worldgen.defaults";
	}
}
