package net.elvolin.server.worldgen.defaults;

import java.util.List;

import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.environment.hz.HardinessZone;
import net.elvolin.world.environment.weather.BaseWeather;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONObject;

/**
 * Weather described entirely by its arguments: "name", "description", "precipitation" (amount
 * while it lasts, default 0) and "lightningChance" (chance per update, default 0, that lightning
 * strikes a random tile of an active instance; a tile outside this weather's zone is spared).
 * While it precipitates, HardinessZone lets snow settle at or below 0 degrees and melts it above.
 */
public class DefaultWeather extends BaseWeather {
	/**
	 * Event type passed to triggerEnvironmentEvent when lightning strikes.
	 */
	public static final String LIGHTNING_STRIKE = "LIGHTNING.STRIKE";
	
	private String name;
	private String description;
	private double precipitation;
	private double lightningChance;
	
	public DefaultWeather(String id, HardinessZone hardinessZone, JSONObject args) {
		super(id, hardinessZone, args);
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// With no "name" argument the weather's id is shown as its name.
		name            = json.optString("name", id);
		description     = json.optString("description", "");
		precipitation   = json.optDouble("precipitation", 0.0d);
		lightningChance = json.optDouble("lightningChance", 0.0d);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void started(double intensity) {
	}

	@Override
	public void finished(double intensity) {
	}

	/**
	 * Strikes lightning through the environment listeners of type "LIGHTNING.STRIKE", with the
	 * struck location as the argument.
	 */
	@Override
	public void update(double intensity, long elapsedMillis) {
		// Checking the chance first means a weather without lightning draws nothing from the
		// shared random.
		if(lightningChance > 0.0d && WorldGenerator.getRandom().nextDouble() < lightningChance) {
			List     instances = State.instance().getWorld().listActiveInstances();
			// There must be at least one active instance, because nextInt needs a positive bound.
			Instance instance  = (Instance)instances.get(WorldGenerator.getRandom().nextInt(instances.size()));
			Terrain  terrain   = instance.getTerrain();
			// Both coordinates fall in [0, size) of the chosen instance's terrain.
			Point    point     = new Point(WorldGenerator.getRandom().nextInt(terrain.getSize()), WorldGenerator.getRandom().nextInt(terrain.getSize()));
			Biome    biome     = terrain.getBiome(terrain.getBiomeAt(point.getX(), point.getY()));
			
			// A strike outside this zone is dropped, not redrawn, so the real strike rate per
			// update is below lightningChance.
			if(biome != null && biome.getHardinessZone() == hardinessZone.getId()) {
				State.instance().getWorld().getSubsystems().getEnvironment().triggerEnvironmentEvent(LIGHTNING_STRIKE, new Location(instance.getInstanceId(), point));
			}
		}
	}

	@Override
	public boolean isSnowing() {
		// Any precipitation at all counts as snowing; whether it settles or melts depends on
		// HardinessZone's temperature.
		return precipitation > 0.0d;
	}

	@Override
	public double getPrecipitationAmount() {
		return precipitation;
	}
}
