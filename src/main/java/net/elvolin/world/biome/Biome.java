package net.elvolin.world.biome;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.math.Point;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONObject;

/**
 * A biome of a layers preset, built from its entry in the preset's "biomes": "id" (a byte) and
 * "hardinessZone" (the id of the climate zone it belongs to, default 0). Subclasses named by
 * "impl"."class" add behaviour through the hooks below, which do nothing here.
 */
public class Biome {
	/**
	 * Tiles searched in each direction by biomeDistanceUpdate.
	 */
	public static final int BIOME_DISTANCE_RANGE = 8;

	private byte id;

	private int hardinessZone;

	public Biome(JSONObject json) {
		fromJSONObject(json);
	}

	public byte getId() {
		return id;
	}

	public int getHardinessZone() {
		return hardinessZone;
	}

	/**
	 * Runs once the instance's terrain and caches exist.
	 */
	public void init(Instance instance) {
		// Delegates to the terrain overload, so a subclass may override either one.
		init(instance.getTerrain(), instance.getPlaceableItemCache());
	}

	public void init(Terrain terrain, PlaceableItemCache placeableCache) {
	}

	/**
	 * Called on every instance update.
	 */
	public void update(long elapsed, Instance instance) {
	}

	/**
	 * World generation hook, run over the generated maps (per tile, x-major).
	 */
	public void postProcess(Random rand, int size, float[] map, byte[] biomeMap, byte[] waterMap, short[] heightMap) {
	}

	/**
	 * Text naming the place at loc ("text", optional "subText"); empty when there is none.
	 */
	public JSONObject getLocationText(Point loc) {
		return new JSONObject();
	}

	/**
	 * Called when a player arrives on a tile of this biome.
	 */
	public void handlePlayerMovement(PlayerCharacter player, Point zone) {
	}

	public void fromJSONObject(JSONObject json) {
		// The int is narrowed to a byte, so values above 127 wrap negative; 200 becomes -56.
		id = (byte)json.getInt("id");
		hardinessZone = json.optInt("hardinessZone", 0);
	}

	/**
	 * Writes the biome at location (byte), the number of biomes found within
	 * BIOME_DISTANCE_RANGE tiles (byte), then for each of them its id and its distance in tiles
	 * (bytes, Chebyshev, ascending ids), then the location text of the biome at location (UTF of
	 * its JSON). That biome is then told the player moved there.
	 */
	public static void biomeDistanceUpdate(PlayerCharacter player, Point location, Instance instance, EnhancedDataOutputStream out) throws IOException {
		Terrain terrain = instance.getTerrain();

		byte here = terrain.getBiomeAt(location.getX(), location.getY());

		// Keys are signed bytes in ascending order, the order they are written out, so ids above
		// 127 come first.
		Map<Byte,Integer> distances = new TreeMap<>();

		// Covers a 17 by 17 square around location, itself included, so the biome here is always
		// listed at distance 0.
		for(int dx = -BIOME_DISTANCE_RANGE; dx <= BIOME_DISTANCE_RANGE; dx++) {
			for(int dy = -BIOME_DISTANCE_RANGE; dy <= BIOME_DISTANCE_RANGE; dy++) {
				byte biome = terrain.getBiomeAt(location.getX() + dx, location.getY() + dy);
				// Chebyshev distance: dx 3 and dy -5 give 5.
				int distance = Math.max(Math.abs(dx), Math.abs(dy));

				Integer known = distances.get(biome);

				if(known == null || distance < known) {
					distances.put(biome, distance);
				}
			}
		}

		out.writeByte(here);
		out.writeByte(distances.size());

		for(Map.Entry<Byte,Integer> entry : distances.entrySet()) {
			out.writeByte(entry.getKey());
			// Distances run from 0 to BIOME_DISTANCE_RANGE, so they fit a byte.
			out.writeByte(entry.getValue());
		}

		Biome biome = terrain.getBiome(here);

		// An unknown biome still writes "{}", so the reader always finds the text field.
		out.writeUTF((biome != null ? biome.getLocationText(location) : new JSONObject()).toString());

		if(biome != null) {
			// The biome is told only after the whole message is written; an IOException above
			// means it is not told.
			biome.handlePlayerMovement(player, location);
		}
	}
}
