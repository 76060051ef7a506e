/*
 * Checks advancement purchases and an NPC-kill achievement end to end. The test writes game data
 * with one player, three advancements, one achievement and a rat, then starts the server. A client
 * makes refused and accepted purchases and strikes the rat, and afterwards the test reads the
 * player's saved record. Purchases are sends that wait for no answer, so a refusal shows only as
 * the absence of a reply.
 */
package net.elvolin.it;

import static net.elvolin.it.CombatIT.saved;
import static net.elvolin.it.CombatIT.strike;
import static net.elvolin.it.CombatIT.who;
import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.it.GameClient.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Progression in a started server: advancements bought with experience (PLAYER.PURCHASE.ADVANCEMENT)
 * and achievements earned from metrics.
 */
public class ProgressionIT {
	/**
	 * Sends the advancement id and waits for nothing; callers take or rule out the reply
	 * themselves.
	 */
	static void purchase(GameClient client, String advancement) throws Exception {
		client.send("CORE.COMMAND.PLAYER.PURCHASE.ADVANCEMENT", out -> out.writeUTF(advancement));
	}

	@Test
	public void advancementsAreBoughtWithExperienceAndAchievementsEarnedFromMetrics() throws Exception {
		try (TestServer server = TestServer.fresh("progression")) {
			GameData data = new GameData();

			data.weapon("TEST.SWORD", 50, 1, 0);
			// Alice starts with 25 experience, which covers NOVICE and ADEPT at 10 each but never
			// LEGEND at 1000.
			GameData.stats(data.player("alice", "Hero", 32, 32, 100, 10, "TEST.SWORD"), new JSONObject().put("experience", 25).put("lifetimeExperience", 25));
			data.advancements.put(new JSONObject().put("id", "TEST.NOVICE").put("cost", 10))
				.put(new JSONObject().put("id", "TEST.ADEPT").put("cost", 10).put("prerequisite", "TEST.NOVICE"))
				.put(new JSONObject().put("id", "TEST.LEGEND").put("cost", 1000));
			data.achievements.put(new JSONObject().put("achievement", "net.elvolin.state.achievement.combat.NPCKillAchievement").put("id", "TEST.FIRST.BLOOD")
				.put("name", "First blood").put("category", "COMBAT").put("requirement", "Slay a creature.").put("iconId", "").put("points", 5)
				.put("props", new JSONObject().put("count", 1)).put("awards", new JSONArray().put(new JSONObject()
					.put("impl", "net.elvolin.state.achievement.award.TitleAchievementAward").put("args", new JSONObject().put("title", "Slayer")))));
			// The rat awards no experience, so the kill leaves experience and lifetime experience
			// where the purchases left them.
			data.npc("TEST.RAT", 5).put("awardExperience", 0);

			int rat = data.place("TEST.RAT", 33, 32);

			data.write(server.etc());
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Hero");

				// ADEPT is refused because NOVICE is not owned yet, and LEGEND because 1000
				// exceeds 25; a sync and then a short take that yields null show that neither
				// produced a reply.
				purchase(client, "TEST.ADEPT");
				purchase(client, "TEST.LEGEND");
				client.sync();
				assertNull(client.take("CORE.COMMAND.PLAYER.ADVANCEMENT", 500), "neither without its prerequisite nor beyond the experience");

				// Buying NOVICE before ADEPT meets the prerequisite, so both purchases are
				// answered in this order.
				for (String advancement : new String[] {"TEST.NOVICE", "TEST.ADEPT"}) {
					purchase(client, advancement);

					Frame bought = client.take("CORE.COMMAND.PLAYER.ADVANCEMENT");

					assertEquals(0, bought.in.read());
					assertEquals("pc Hero", who(bought.in));
					assertEquals(advancement, bought.in.readUTF());
				}

				// Spending sends an experience frame for the buyer, whose first byte the test
				// expects to be 1.
				Frame experience = client.take("CORE.COMMAND.PLAYER.EXPERIENCE");

				assertEquals(1, experience.in.read(), "experience lost");
				assertEquals("pc Hero", who(experience.in));

				// Buying NOVICE again, with 5 experience left, must draw no reply.
				purchase(client, "TEST.NOVICE");
				client.sync();
				assertNull(client.take("CORE.COMMAND.PLAYER.ADVANCEMENT", 500), "an advancement is bought once");

				// The strike kills the rat, which meets the achievement's count of 1 and so sends
				// the achievement frame.
				strike(client, "CORE.COMMAND.CHARACTER.INTERACTION", 0, rat);

				Frame achievement = client.take("CORE.COMMAND.PLAYER.ACHIEVEMENT");

				assertEquals("pc Hero", who(achievement.in));
				assertEquals("TEST.FIRST.BLOOD", achievement.in.readUTF());
				assertTrue(achievement.in.readDouble() > 0, "the time it was awarded");
			}

			// The saved record shows 25 - 10 - 10 = 5 experience, lifetime experience still at 25,
			// the advancements in purchase order and the achievement.
			JSONObject stats = saved(server, "alice").getJSONObject("charStats").getJSONObject("data");

			assertEquals(5, stats.getLong("experience"));
			assertEquals(25, stats.getLong("lifetimeExperience"));
			assertEquals(new JSONArray().put("TEST.NOVICE").put("TEST.ADEPT").toString(), stats.getJSONArray("advancements").toString());
			assertTrue(stats.getJSONObject("achievements").has("TEST.FIRST.BLOOD"));
		}
	}
}
