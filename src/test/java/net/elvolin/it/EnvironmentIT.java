/*
 * Starts one server for all three tests, after writing environment and world configs, stepped
 * terrain and two placed items into its directories. The tests then check it through a client and
 * the saved world. They share the running server, so its calendar, snow and storm keep advancing
 * between tests.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The default environment in a started server: a zone where a lightning storm snows day and night,
 * its calendar two hours a second from just before the first day of winter (22:00).
 */
public class EnvironmentIT {
	/**
	 * 3 × 3 × 4 × 7 = 252 days of 86400 seconds, or 21,772,800 calendar seconds. The config's time
	 * starts 7200 below this, which the 7200 time scale covers in one real second.
	 */
	private static final long WINTER = 3L * 3 * 4 * 7 * 86400;

	private static TestServer server;
	/**
	 * These are the ids WorldData.place returned, used to find the items again in the saved world
	 * through String.valueOf.
	 */
	private static long seasonal, rod;

	@BeforeAll
	public static void start() throws Exception {
		server = TestServer.fresh("environment");

		JSONObject storm = new JSONObject().put("temperatureGradient", new JSONObject().put("minTemp", -10).put("maxTemp", 10))
			.put("weatherProfile", new JSONObject().put("weather", new JSONArray().put(new JSONObject()
				.put("impl", new JSONObject().put("class", "net.elvolin.server.worldgen.defaults.DefaultWeather")
					.put("args", new JSONObject().put("name", "Storm").put("precipitation", 1.0).put("lightningChance", 1.0)))
				.put("probability", 1.0).put("duration", new JSONObject().put("exact", 100000)))));

		// The same storm profile fills all four seasonal slots, so the weather stays the same
		// whatever season the calendar reaches.
		TestServer.write(server.etc().resolve("subsystems/net/elvolin/server/worldgen/defaults/environment.json"), new JSONObject()
			.put("time", WINTER - 7200).put("timeScale", 7200).put("placeableItemUpdateThreshold", 200)
			.put("hardinessZones", new JSONArray().put(new JSONObject().put("id", 0).put("name", "Tundra").put("snowAccumulates", true)
				.put("seasonalClimateProfiles", new JSONArray().put(storm).put(storm).put(storm).put(storm)))).toString());
		TestServer.write(server.dir.resolve("dat/default/world.cfg"), "world.gen=net.elvolin.server.worldgen.defaults.DefaultWorldGen\nenvironment.snow.accumulation.interval=100\n");

		// 16 by 16 grass tiles, the western half one step higher: snow settles only within two
		// tiles of a change of elevation.
		WorldData.terrain(server.etc(), 16, 1 << 5, tile -> tile / 16 < 8 ? 1 : 0);

		WorldData data = new WorldData();
		String[] seasons = { "spring.", "summer.", "autumn.", "winter." };
		String[] states = new String[4];

		// Each state is a season prefix plus "main", e.g. "winter.main". The first test expects
		// the prefix "winter." and the state "main".
		for (int i = 0; i < 4; i++) states[i] = seasons[i] + "main";
		data.placeable("TEST.SEASONAL", "main", states, new JSONObject().put("seasonal", true));
		data.placeable("TEST.ROD", "standing", new String[] { "standing", "struck" }, new JSONObject()
			.put("lightningSusceptibility", new JSONObject().put("type", 0).put("state", "struck")));
		seasonal = data.place("TEST.SEASONAL", 3, 3, "main", null);
		rod = data.place("TEST.ROD", 8, 8, "standing", null);
		data.write(server.etc());

		server.up();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * Sends a PING carrying 0, skips the first double of the answer and returns the second as the
	 * calendar time.
	 */
	private static double calendarTime(GameClient client) throws Exception {
		client.send("CORE.COMMAND.PING", out -> out.writeDouble(0));

		GameClient.Frame pong = client.await("CORE.COMMAND.PING");

		pong.in.readDouble();
		return pong.in.readDouble();
	}

	@Test
	public void theCalendarAdvancesByItsTimeScaleAndPlaceablesTakeTheNewSeasonsState() throws Exception {
		try (GameClient client = server.client()) {
			assertNull(client.login("player"));

			double before = calendarTime(client);

			Thread.sleep(1500);

			double elapsed = calendarTime(client) - before;

			// At 7200 calendar seconds a real second, 1.5 s gives about 10,800. The bounds of 7200
			// to 21,600 leave room for the two round trips.
			assertTrue(elapsed > 7200 && elapsed < 7200 * 3, "calendar seconds in 1.5 s: " + elapsed);
		}

		JSONObject item = WorldData.save(server).getJSONObject(String.valueOf(seasonal));

		assertEquals("winter.", item.getJSONObject("userDefinedData").getString("statePrefix"));
		assertEquals("main", item.getString("currentState"));
	}

	@Test
	public void snowSettlesAtEachIntervalWhileFreezingAndMeltsInTheWarmthOfTheDay() throws Exception {
		// Splitting yields one more piece than there are matches, so a length above 20 means at
		// least 20 settlings before the first melt.
		server.awaitLog("Snow melted at", 30);

		// About five seconds of freezing night at one settling a tenth of a second.
		assertTrue(server.output().split("Snow accumulated at", -1).length > 20, server.output());
	}

	@Test
	public void lightningStrikesThroughTheEnvironmentListeners() throws Exception {
		server.awaitLog("Starting Weather: Storm", 10);
		Thread.sleep(2000);

		// The rod's lightningSusceptibility names "struck" as the state a strike leaves, and the
		// storm's lightning chance is 1.0.
		assertEquals("struck", WorldData.save(server).getJSONObject(String.valueOf(rod)).getString("currentState"));
	}
}
