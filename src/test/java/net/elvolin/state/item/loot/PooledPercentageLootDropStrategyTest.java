package net.elvolin.state.item.loot;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.elvolin.server.worldgen.WorldGenerator;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PooledPercentageLootDropStrategyTest {
	@AfterEach
	public void forgetTheRandom() {
		WorldGenerator.setRandom(null);
	}

	@Test
	public void oneEntryIsPickedByItsShareOfTheCumulativeChance() {
		// A fixed seed gives the same 10000 picks on every run. forgetTheRandom clears it
		// afterwards.
		WorldGenerator.setRandom(new Random(7));

		JSONObject entry = new JSONObject("{\"lootSet\":[{\"id\":\"A\",\"chance\":0.2},{\"id\":\"B\",\"chance\":0.5},{\"id\":\"C\",\"chance\":0.3}]}");
		Map<String, Integer> picks = new HashMap<>();

		for (int i = 0; i < 10000; i++) {
			JSONObject drop = new PooledPercentageLootDropStrategy().dropFromLootSet(entry);

			assertFalse(drop.has("chance"));
			picks.merge(drop.getString("id"), 1, Integer::sum);
		}

		// Each count must lie within 250 of its chance times 10000, e.g. B at 0.5 allows 4750 to
		// 5250.
		assertEquals(2000, picks.get("A"), 250);
		assertEquals(5000, picks.get("B"), 250);
		assertEquals(3000, picks.get("C"), 250);
		// The definition itself keeps its chances.
		assertTrue(entry.getJSONArray("lootSet").getJSONObject(0).has("chance"));

		// Chances that never reach the roll fall to the last entry.
		JSONObject unreached = new JSONObject("{\"lootSet\":[{\"id\":\"A\",\"chance\":0},{\"id\":\"B\",\"chance\":0}]}");

		assertEquals("B", new PooledPercentageLootDropStrategy().dropFromLootSet(unreached).getString("id"));
	}
}
