package net.elvolin.server.merging;

import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.util.ArtifactUpdater;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MergeStrategiesTest {
	@BeforeAll
	public static void logUpdatesUnderTarget() {
		// The update log the strategies write to otherwise lands in the working directory.
		new ArtifactUpdater() {
			{
				// Set from the initializer of an anonymous subclass, once before any test runs.
				LOG_PATH = "target/";
			}
		};
	}

	@Test
	public void modEntriesJoinTheWorldFileOnlyWhenTheirKeyIsNew() {
		JSONArray world = new JSONArray("[{\"id\":\"sword\",\"v\":1}]");
		JSONArray mod = new JSONArray("[{\"id\":\"sword\",\"v\":2},{\"id\":\"shield\"},{\"id\":\"shield\",\"v\":3}]");

		// sword is already in the world and keeps v 1. The first shield is added; the second, with
		// a duplicate key, is not.
		assertTrue(new SimpleIdMergeStrategy().merge(mod, world, "npcs.json"));
		assertEquals(2, world.length());
		assertEquals(1, world.getJSONObject(0).getInt("v"));
		assertEquals("shield", world.getJSONObject(1).getString("id"));
		assertFalse(world.getJSONObject(1).has("v"));
		// Gives false when nothing was added.
		assertFalse(new SimpleIdMergeStrategy().merge(mod, world, "npcs.json"));

		// Each file's strategy compares its own key.
		JSONArray items = new JSONArray("[{\"id\":\"a\",\"itemId\":\"COIN\"}]");

		// items.json entries compare by itemId: "a" with GEM is new, while "b" with COIN already
		// exists.
		assertTrue(new ItemIdMergeStrategy().merge(new JSONArray("[{\"id\":\"a\",\"itemId\":\"GEM\"},{\"id\":\"b\",\"itemId\":\"COIN\"}]"), items, "items.json"));
		assertEquals(2, items.length());
		assertEquals("GEM", items.getJSONObject(1).getString("itemId"));
	}

	@Test
	public void classNameListsGainOnlyMissingNames() {
		JSONArray commands = new JSONArray("[\"a.Ping\",\"a.Move\"]");

		assertTrue(new SimpleStringMergeStrategy().merge(new JSONArray("[\"a.Move\",\"mod.Dance\"]"), commands, "commands.json"));
		// New names are appended in mod order after the existing ones.
		assertEquals(new JSONArray("[\"a.Ping\",\"a.Move\",\"mod.Dance\"]").toString(), commands.toString());
		assertFalse(new SimpleStringMergeStrategy().merge(new JSONArray("[\"a.Ping\"]"), commands, "commands.json"));
	}
}
