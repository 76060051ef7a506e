package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Update actions of placed items in a started server: a candle and a campfire burn down, the
 * campfire melts the snow on its tile and its four neighbours, and dungeon switches follow the
 * weights on their tiles.
 */
public class PlaceableActionsIT {
	private static final String ACTION = "net.elvolin.state.item.action.update.";
	/**
	 * These are bits of a tile's layer mask: GRASS is bit 5 (32) and SNOW is bit 11 (2048).
	 */
	private static final int GRASS = 1 << 5, SNOW = 1 << 11;

	/**
	 * This builds a one-tile placeable grounded at its own 0,0, impassable there, with an exact
	 * starting durability.
	 */
	private static JSONObject burning(int durability) {
		return new JSONObject().put("main", new JSONObject().put("groundingPoint", new JSONObject().put("x", 0).put("y", 0))
			.put("impassable", new JSONArray().put(0)).put("durability", new JSONObject().put("exact", durability)));
	}

	@Test
	public void candlesAndCampfiresBurnDownCampfiresMeltSnowAndDungeonSwitchesFollowWeights() throws Exception {
		try (TestServer server = TestServer.fresh("actions")) {
			WorldData data = new WorldData();

			data.placeable("TEST.CANDLE", "main", new String[] { "main" }, new JSONObject().put("updateAction", ACTION + "CandleUpdateAction")
				.put("susceptible", new JSONObject().put("ENVIRONMENT", new JSONObject()))).getJSONObject("props").put("states", burning(60000));
			// A campfire melts one tile at each sixth of its durability in milliseconds.
			data.placeable("TEST.CAMPFIRE", "main", new String[] { "main" }, new JSONObject().put("updateAction", ACTION + "CampfireUpdateAction")
				.put("susceptible", new JSONObject().put("ENVIRONMENT", new JSONObject()))).getJSONObject("props").put("states", burning(4800));
			data.placeable("TEST.DUNGEON.SWITCH", "off", new String[] { "on", "off" }, new JSONObject().put("updateAction", ACTION + "DungeonSwitchUpdateAction"));
			data.placeable("TEST.WEIGHT", "main", new String[] { "main" }, new JSONObject().put("type", "WEIGHT"));

			long candle = data.place("TEST.CANDLE", 2, 2, "main", null);
			data.place("TEST.CAMPFIRE", 8, 8, "main", null);
			// Placed "off" under the weight at 12,2, this switch must turn on.
			long pressed = data.place("TEST.DUNGEON.SWITCH", 12, 2, "off", null);
			// Placed "on" with no weight, this switch must turn off.
			long released = data.place("TEST.DUNGEON.SWITCH", 12, 4, "on", null);

			data.place("TEST.WEIGHT", 12, 2, "main", null);
			data.write(server.etc());

			// The 16x16 terrain starts with every tile grass and snow.
			WorldData.terrain(server.etc(), 16, GRASS | SNOW, tile -> 0);

			server.up();
			Thread.sleep(5000);

			JSONObject saved = WorldData.save(server);

			int durability = saved.getJSONObject(String.valueOf(candle)).getInt("currentDurability");

			// Every two seconds of burning takes the time burnt off its durability.
			assertTrue(durability < 60000 - 2000 && durability > 60000 - 3 * 2100, "durability " + durability);

			assertEquals("on", saved.getJSONObject(String.valueOf(pressed)).getString("currentState"));
			assertEquals("off", saved.getJSONObject(String.valueOf(released)).getString("currentState"));

			short[] mask = WorldData.layerMasks(server.etc());

			// The index is x * 16 + y. At 4800 / 6 = 800 ms per tile, the campfire's tile and its
			// four neighbours melt within 4 s.
			for (int[] tile : new int[][] { { 8, 8 }, { 8, 7 }, { 8, 9 }, { 7, 8 }, { 9, 8 } }) {
				assertEquals(GRASS, mask[tile[0] * 16 + tile[1]], "tile " + tile[0] + "," + tile[1]);
			}

			// A diagonal tile is not a neighbour, so it keeps its snow.
			assertEquals(GRASS | SNOW, mask[7 * 16 + 7]);
		}
	}
}
