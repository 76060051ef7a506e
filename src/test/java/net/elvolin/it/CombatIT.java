/*
 * Each combat test builds its own server: GameData defines weapons, items, players, NPCs and
 * settlements, writes them into the server's etc folder and only then starts it, so the world
 * holds exactly that data. Clients then send CHARACTER.INTERACTION or MELEE.WEAPON.SWING frames
 * through strike and read the resulting health, stamina, death, experience, currency and
 * durability frames with who and resource. After logout, saved reads the character back from the
 * server's player file so the tests can check the persisted currency, experience, factions and
 * metrics.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.it.GameClient.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Weapons against NPCs and players in a started server: CHARACTER.INTERACTION and
 * MELEE.WEAPON.SWING, health and stamina through the default character stats, death, loot,
 * experience, faction standing, the item death penalty and revival.
 */
public class CombatIT {
	/** A character reference as the server writes it: "npc 3" or "pc Name". */
	static String who(EnhancedDataInputStream in) throws Exception {
		// A first byte of 0 marks an NPC, whose id arrives as a double and is cast to long; any
		// other byte marks a player, whose name follows.
		return in.read() == 0 ? "npc " + (long)in.readDouble() : "pc " + in.readUTF();
	}

	/** A PLAYER.HEALTH or PLAYER.STAMINA frame: "mode who [maximum/]current". */
	static String resource(Frame frame) throws Exception {
		int mode = frame.in.read();

		// Only mode 0 carries a maximum ahead of the current value, as in "0 pc Foe 80/40" on
		// revival; other modes carry the current value alone, as in "3 pc Foe 50".
		return mode + " " + who(frame.in) + " " + (mode == 0 ? frame.in.readInt() + "/" : "") + frame.in.readInt();
	}

	/**
	 * Both commands begin with the weapon's slot byte; only CHARACTER.INTERACTION goes on with two
	 * zero shorts, reference byte 0 for an NPC and the NPC id as a double, while a swing sends the
	 * slot alone.
	 */
	static void strike(GameClient client, String commandId, int slot, int target) throws Exception {
		client.send(commandId, out -> {
			out.writeByte(slot);

			if (commandId.endsWith("INTERACTION")) {
				out.writeShort(0);
				out.writeShort(0);
				out.writeByte(0);
				out.writeDouble(target);
			}
		});
	}

	/**
	 * The player form of an interaction writes reference byte 1 and the character's name where the
	 * NPC form writes 0 and an id.
	 */
	static void strike(GameClient client, int slot, String player) throws Exception {
		client.send("CORE.COMMAND.CHARACTER.INTERACTION", out -> {
			out.writeByte(slot);
			out.writeShort(0);
			out.writeShort(0);
			out.writeByte(1);
			out.writeUTF(player);
		});
	}

	/** The account's character as saved once the account has logged out (with its time played). */
	static JSONObject saved(TestServer server, String account) throws Exception {
		// Polls every 100 ms for up to 10 s; until the deadline a file that cannot be read or
		// parsed is simply retried, and after it the exception is rethrown.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
			try {
				JSONObject character = new JSONObject(Files.readString(server.dir.resolve("dat/default/players/" + account + ".json"))).getJSONArray("characters").getJSONObject(0);

				// A character without timePlayed is taken to be not yet saved at logout, so the
				// loop keeps waiting until the assertion below fails it at the deadline.
				if (character.has("timePlayed")) {
					return character;
				}
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}

			assertTrue(System.currentTimeMillis() < end, account + " was not saved");
		}
	}

	@Test
	public void weaponsKillAnNpcWhichDropsLootAndGivesExperienceAndStanding() throws Exception {
		try (TestServer server = TestServer.fresh("combat")) {
			GameData data = new GameData();

			data.weapon("TEST.SWORD", 4, 1, 3);
			data.item("TEST.PELT", new JSONObject());
			data.player("alice", "Hero", 32, 32, 100, 10, "TEST.SWORD");
			// Low and high are both 25, so the kill pays exactly 25 currency, and the pelt entry
			// with a stack size of 2 gives the two pelts counted as looted later.
			data.npc("TEST.RAT", 6).put("awardExperience", 7).put("settlementId", "TEST.TOWN").put("loot", new JSONObject().put("maxDrops", 0)
				.put("drops", new JSONArray().put(new JSONObject().put("chance", 1).put("currency", new JSONObject().put("low", 25).put("high", 25))
					.put("items", new JSONArray().put(new JSONObject().put("chance", 1).put("item", "TEST.PELT").put("stackSize", 2))))));
			// The settlement's two arrays hold faction 1 and faction 2; the kill moves Hero's
			// standing with them to -10 and 5.
			data.settlement("TEST.TOWN", 0, 0, 8, 8, new JSONArray().put(1), new JSONArray().put(2));

			// The first rat stands next to Hero at 32,32; the second is eight tiles away, out of
			// the sword's reach.
			int rat = data.place("TEST.RAT", 33, 32), far = data.place("TEST.RAT", 40, 32);

			// A weapon that takes an arrow, in the hands of a player without the stamina for it.
			data.weapon("TEST.BOW", 4, 1, 3).getJSONObject("props").getJSONObject("weapon").put("reagent", new JSONObject().put("type", "ARROW").put("exact", 1));
			data.item("TEST.ARROW", new JSONObject().put("type", "ARROW")).put("stackable", true);
			// Archer has only 1 stamina, below the bow's cost of 3.
			data.player("bob", "Archer", 32, 34, 100, 1, "TEST.BOW", "TEST.ARROW");

			// The data must be written before up(), since it is only read when the server starts.
			data.write(server.etc());
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Hero");

				strike(client, "CORE.COMMAND.CHARACTER.INTERACTION", 0, rat);

				Frame action = client.take("CORE.COMMAND.ACTION.PERFORMED");

				assertEquals("pc Hero", who(action.in));
				assertEquals("TEST.SWORD", action.in.readUTF());
				assertEquals("WEAPON", action.in.readUTF());
				// The interaction hits at once: the rat's 6 health less the sword's 4 leaves 2.
				assertEquals("3 npc " + rat + " 2", resource(client.take("CORE.COMMAND.PLAYER.HEALTH")));

				strike(client, "CORE.COMMAND.MELEE.WEAPON.SWING", 0, rat);

				// Hero's 10 stamina less the swing's 3 leaves 7, and the rat's remaining 2 health
				// less 4 reaches 0.
				assertEquals("2 pc Hero 7", resource(client.take("CORE.COMMAND.PLAYER.STAMINA")), "the swing costs the weapon's stamina");
				assertEquals("1 npc " + rat + " 0", resource(client.take("CORE.COMMAND.PLAYER.HEALTH")));
				assertEquals("npc " + rat, who(client.take("CORE.COMMAND.PLAYER.DEATH").in));

				Frame experience = client.take("CORE.COMMAND.PLAYER.EXPERIENCE");

				assertEquals(0, experience.in.read());
				assertEquals("pc Hero", who(experience.in));
				assertEquals(7, experience.in.readDouble());

				Frame currency = client.take("CORE.COMMAND.ALTER.CURRENCY");

				assertEquals(0, currency.in.read());
				assertEquals(25, currency.in.readDouble());

				// sync and forget run before the dead rat is struck again, so the null below
				// answers only to these two strikes.
				client.sync();
				client.forget();
				strike(client, "CORE.COMMAND.CHARACTER.INTERACTION", 0, rat);
				strike(client, "CORE.COMMAND.MELEE.WEAPON.SWING", 0, rat);
				assertNull(client.take("CORE.COMMAND.PLAYER.HEALTH", 1000), "a dead NPC is not hit");

				client.forget();
				strike(client, "CORE.COMMAND.CHARACTER.INTERACTION", 0, far);
				// An interaction with the far rat only sends a PLAYER.PATH frame, and no health
				// change may follow within 0.5 s.
				assertNotNull(client.take("CORE.COMMAND.PLAYER.PATH"), "out of range, the attacker walks toward the defender");
				assertNull(client.take("CORE.COMMAND.PLAYER.HEALTH", 500));
			}

			// Read only after the client has closed, because saved waits for the logout save.
			JSONObject hero = saved(server, "alice"), stats = hero.getJSONObject("charStats").getJSONObject("data");

			assertEquals(25, hero.getLong("currency"));
			assertEquals(7, stats.getLong("experience"));
			assertEquals(-10, stats.getJSONObject("factions").getInt("1"), "the town's faction resents the kill");
			assertEquals(5, stats.getJSONObject("factions").getInt("2"), "its opponents welcome it");
			assertEquals(2, hero.getJSONObject("metrics").getJSONObject("core").getJSONObject("metric").getJSONObject("item").getJSONObject("looted")
				.getJSONObject("items").getJSONObject("TEST.PELT").getInt("total"), "the pelts (assigned through ASSIGN.ITEM) are counted as looted");

			JSONObject sword = hero.getJSONObject("metrics").getJSONObject("core").getJSONObject("metric").getJSONObject("item").getJSONObject("used").getJSONObject("items").getJSONObject("TEST.SWORD");

			assertEquals(sword.getInt("total"), sword.getInt("WEAPON"), "each use of the sword is counted as a weapon use");

			try (GameClient archer = server.client()) {
				assertNull(archer.login("bob"));
				archer.enterWorld("Archer");
				// The bow swing is refused for want of stamina, and no arrow may leave the
				// inventory within 1.5 s.
				strike(archer, "CORE.COMMAND.MELEE.WEAPON.SWING", 0, rat);
				assertNull(archer.take("CORE.COMMAND.REMOVE.INVENTORY.ITEM", 1500), "a swing refused for stamina keeps its arrow");
			}
		}
	}

	@Test
	public void aSlainPlayerLosesEquipmentDurabilityAndRevivesAtHalfHealth() throws Exception {
		try (TestServer server = TestServer.fresh("pvp")) {
			GameData data = new GameData();

			// The axe deals 30 at no stamina cost, so Hero can swing until Foe dies.
			data.weapon("TEST.AXE", 30, 1, 0);
			data.item("TEST.MAIL", new JSONObject().put("durability", 50))
				.put("equipmentPresence", new JSONObject().put("hideLayers", new JSONArray()).put("slots", new JSONArray().put(0)));
			data.player("alice", "Hero", 32, 32, 100, 10, "TEST.AXE");
			// The mail is put into Foe's first inventory slot, where the durability update later
			// finds it.
			data.player("bob", "Foe", 33, 32, 80, 10).getJSONArray("inventory").put(0, new JSONArray().put("TEST.MAIL"));
			data.write(server.etc());
			server.up();

			try (GameClient alice = server.client(); GameClient bob = server.client()) {
				assertNull(alice.login("alice"));
				assertNull(bob.login("bob"));
				bob.enterWorld("Foe");
				alice.enterWorld("Hero");

				strike(alice, 0, "Foe");
				// Both the victim and the attacker receive the health frame: Foe's 80 less 30 is
				// 50.
				assertEquals("3 pc Foe 50", resource(bob.take("CORE.COMMAND.PLAYER.HEALTH")));
				assertEquals("3 pc Foe 50", resource(alice.take("CORE.COMMAND.PLAYER.HEALTH")));

				strike(alice, "CORE.COMMAND.MELEE.WEAPON.SWING", 0, 0);
				assertEquals("3 pc Foe 20", resource(bob.take("CORE.COMMAND.PLAYER.HEALTH")));
				strike(alice, "CORE.COMMAND.MELEE.WEAPON.SWING", 0, 0);
				// 20 less 30 stops at 0 rather than going negative, and a death frame follows.
				assertEquals("1 pc Foe 0", resource(bob.take("CORE.COMMAND.PLAYER.HEALTH")));
				assertEquals("pc Foe", who(bob.take("CORE.COMMAND.PLAYER.DEATH").in));

				Frame worn = bob.take("CORE.COMMAND.ITEM.DURABILITY.UPDATE");

				assertEquals("pc Foe", who(worn.in));
				assertEquals(0, worn.in.read());
				assertEquals(0, worn.in.read());
				// 10 % of the mail's 50 durability is 5, which leaves 45.
				assertEquals(45, worn.in.readInt(), "the mail loses the 10 % item death penalty");

				alice.sync();
				alice.forget();
				strike(alice, 0, "Foe");
				assertNull(alice.take("CORE.COMMAND.PLAYER.HEALTH", 1000), "a dead player is not hit");

				// A revive request carries no payload.
				bob.send("CORE.COMMAND.PLAYER.REVIVE", out -> {});
				assertEquals("pc Foe", who(bob.take("CORE.COMMAND.PLAYER.REVIVE").in));
				// Half of Foe's maximum of 80 is 40.
				assertEquals("0 pc Foe 80/40", resource(bob.take("CORE.COMMAND.PLAYER.HEALTH")), "revived at half the maximum health");

				bob.sync();
				bob.forget();
				// By now Foe is alive, so this request must get no reply within 1 s.
				bob.send("CORE.COMMAND.PLAYER.REVIVE", out -> {});
				assertNull(bob.take("CORE.COMMAND.PLAYER.REVIVE", 1000), "only the dead are revived");
			}
		}
	}
}
