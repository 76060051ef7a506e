/*
 * Each test starts its own server from GameData, made of items, NPC definitions with behaviours
 * and placements written into server.etc() before server.up, logs in a player and reads the frames
 * the game loop sends to check behaviours, death triggers, areas of effect and a spawner. take
 * waits for the next frame of a command; with a timeout it gives null when none comes. resource,
 * strike and who are CombatIT's frame helpers.
 */
package net.elvolin.it;

import static net.elvolin.it.CombatIT.resource;
import static net.elvolin.it.CombatIT.strike;
import static net.elvolin.it.CombatIT.who;
import static net.elvolin.it.GameData.behavior;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.it.GameClient.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * NPC behaviours (behaviors.json) running in the game loop of a started server, areas of effect,
 * and NPCs spawned by a placed spawner.
 */
public class NpcIT {
	@Test
	public void npcsIdleCycleFaceEvolveAndAttackAPlayerInRange() throws Exception {
		try (TestServer server = TestServer.fresh("behaviours")) {
			GameData data = new GameData();

			// The claw recharges after 1000 ms.
			data.weapon("TEST.CLAW", 3, 1, 0).getJSONObject("props").getJSONObject("weapon").put("recharge", 1000);
			data.player("alice", "Hero", 32, 32, 100, 10);
			// Every 300 ms the sentry cycles into facing direction 0.
			data.npc("TEST.SENTRY", 10).put("behavior", new JSONArray()
				.put(behavior("CORE.CYCLE", new JSONObject().put("transitionDuration", 300).put("cycleStates", new JSONArray().put("CORE.FACE.DIRECTION"))))
				.put(behavior("CORE.FACE.DIRECTION", new JSONObject().put("direction", 0))));
			// The watcher idles 300 ms, then faces direction 3.
			data.npc("TEST.WATCHER", 10).put("behavior", new JSONArray()
				.put(behavior("CORE.IDLE", new JSONObject().put("duration", 300).put("endState", "CORE.FACE.DIRECTION")))
				.put(behavior("CORE.FACE.DIRECTION", new JSONObject().put("direction", 3))));
			// At 34,32 the guard is 2 tiles from the hero at 32,32, within its aggro radius of 3.
			data.npc("TEST.GUARD", 10, "TEST.CLAW").put("behavior", new JSONArray()
				.put(behavior("CORE.AGGRO", new JSONObject().put("aggroRadius", 3).put("leash", 10))));
			// After 500 ms the egg is replaced by a TEST.CHICK.
			data.npc("TEST.EGG", 10).put("behavior", new JSONArray()
				.put(behavior("CORE.EVOLVE", new JSONObject().put("duration", 500).put("evolveToNPC", "TEST.CHICK"))));
			data.npc("TEST.CHICK", 5);

			// place returns each NPC's id, which frames carry as a double.
			int sentry = data.place("TEST.SENTRY", 28, 28), watcher = data.place("TEST.WATCHER", 28, 36);
			int guard = data.place("TEST.GUARD", 34, 32), egg = data.place("TEST.EGG", 32, 38);

			data.write(server.etc());
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Hero");

				Map<Long, Integer> faced = new HashMap<>();

				// A later frame for the same NPC overwrites its entry, so the last direction seen
				// by the time both have turned is what gets checked.
				while (!faced.containsKey((long)sentry) || !faced.containsKey((long)watcher)) {
					Frame orientation = client.take("CORE.COMMAND.PLAYER.ORIENTATION");

					// Byte 1 marks an NPC, then its id as a double and the direction byte.
					assertEquals(1, orientation.in.read(), "an NPC");
					faced.put((long)orientation.in.readDouble(), orientation.in.read());
				}

				assertEquals(0, faced.get((long)sentry), "the cycle moved the sentry to face north");
				assertEquals(3, faced.get((long)watcher), "after idling the watcher faces west");

				String health;

				// Health frames for others are skipped until one names the hero.
				do {
					health = resource(client.take("CORE.COMMAND.PLAYER.HEALTH"));
				} while (!health.contains("pc Hero"));

				assertEquals("3 pc Hero 97", health, "the guard attacks the player in its range");

				// The true flag reads the record as an NPC spawn; the chick appears where the egg
				// stood, 32,38.
				CharacterData chick = new CharacterData(client.take("CORE.COMMAND.SPAWN.NPC").in, true);

				assertEquals("TEST.CHICK", chick.npcDef, "the egg evolves into a chick");
				assertEquals(32, chick.x);
				assertEquals(38, chick.y);
				assertEquals(egg, (long)client.take("CORE.COMMAND.REMOVE.NPC").in.readDouble(), "and is removed");
			}
		}
	}

	@Test
	public void aSlainNpcsDeathBehaviourSetsOffItsAreaOfEffect() throws Exception {
		try (TestServer server = TestServer.fresh("bomb")) {
			GameData data = new GameData();

			data.weapon("TEST.SWORD", 50, 1, 0);
			data.player("alice", "Hero", 32, 32, 100, 10, "TEST.SWORD");
			// 3 is the radius, as the 2 of TEST.QUAKE shows below; FLAMES is the effect applied.
			data.aoe("TEST.BLAST", 3, "FLAMES");
			// The death behaviour's triggeredAction names the class to run and the area of effect
			// it sets off.
			data.npc("TEST.BOMB", 10).put("behavior", new JSONArray().put(behavior("CORE.DEATH", new JSONObject().put("triggeredAction", new JSONObject()
				.put("iClass", "net.elvolin.state.character.trigger.AreaOfEffectTriggeredAction").put("props", new JSONObject().put("areaOfEffectId", "TEST.BLAST"))))));

			// The bomb at 33,32 is one tile from the hero.
			int bomb = data.place("TEST.BOMB", 33, 32);

			data.write(server.etc());
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Hero");

				strike(client, "CORE.COMMAND.CHARACTER.INTERACTION", 0, bomb);
				assertEquals("npc " + bomb, who(client.take("CORE.COMMAND.PLAYER.DEATH").in));

				Frame effect = client.take("CORE.COMMAND.PLAYER.APPLY.EFFECT");

				assertEquals("pc Hero", who(effect.in), "the blast reaches the player beside the bomb");
				assertEquals("FLAMES", effect.in.readUTF());
			}
		}
	}

	@Test
	public void aSlainNpcWhoseDeathBehaviourHasNoActionIsStillRemoved() throws Exception {
		try (TestServer server = TestServer.fresh("dud")) {
			GameData data = new GameData();

			data.weapon("TEST.SWORD", 50, 1, 0);
			data.player("alice", "Hero", 32, 32, 100, 10, "TEST.SWORD");
			// Only a note, no triggeredAction.
			data.npc("TEST.DUD", 10).put("behavior", new JSONArray().put(behavior("CORE.DEATH", new JSONObject().put("note", "no action yet"))));

			int dud = data.place("TEST.DUD", 33, 32);

			data.write(server.etc());
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Hero");

				strike(client, "CORE.COMMAND.CHARACTER.INTERACTION", 0, dud);
				assertEquals("npc " + dud, who(client.take("CORE.COMMAND.PLAYER.DEATH").in));

				// A slain NPC is removed thirty seconds after its death.
				Frame removal = client.take("CORE.COMMAND.REMOVE.NPC", 40000);

				// take with 40000 ms returns null if no removal comes, which this check catches.
				assertNotNull(removal, "the dud is removed though its death behaviour has nothing to set off");
				assertEquals(dud, (long)removal.in.readDouble());
			}
		}
	}

	@Test
	public void aThrownExcavatorsAreaOfEffectSoundsAndReachesTheCharactersWithinItsRadius() throws Exception {
		try (TestServer server = TestServer.fresh("quake")) {
			GameData data = new GameData();

			// Thrown up to 2 tiles, setting off TEST.QUAKE.
			data.item("TEST.EXCAVATOR", new JSONObject().put("type", "EXCAVATOR").put("tool", new JSONObject().put("range", 2).put("aoeId", "TEST.QUAKE")));
			data.player("alice", "Digger", 32, 32, 100, 10, "TEST.EXCAVATOR");
			// Radius 2 around the landing tile, with quake.ogg as its sound.
			data.aoe("TEST.QUAKE", 2, "TREMOR").getJSONObject("props").put("soundEffect", new JSONObject().put("audio", "quake.ogg"));
			data.npc("TEST.MOLE", 10);

			int near = data.place("TEST.MOLE", 35, 32);

			data.place("TEST.MOLE", 36, 32);
			data.write(server.etc());
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				client.enterWorld("Digger");
				// Throws to 33,32: the digger at 32,32 is 1 tile off and the mole at 35,32 is 2,
				// both within radius 2; the mole at 36,32 is 3 off.
				client.send("CORE.COMMAND.THROW.EXCAVATOR", out -> {
					out.writeByte(0);
					out.writeShort(33);
					out.writeShort(32);
				});

				// The removal of the thrown item sounds first.
				while (!client.take("CORE.COMMAND.MISC.PLAY.SOUND").in.readUTF().equals("quake.ogg")) {}

				Set<String> reached = new TreeSet<>();

				// Collects effects until none arrives for 2 s; a failing add means a character was
				// reached twice.
				for (Frame effect; (effect = client.take("CORE.COMMAND.PLAYER.APPLY.EFFECT", 2000)) != null; ) {
					assertTrue(reached.add(who(effect.in)));
					assertEquals("TREMOR", effect.in.readUTF());
				}

				assertEquals(new TreeSet<>(Set.of("npc " + near, "pc Digger")), reached, "the mole three tiles out is outside the radius");
			}
		}
	}

	@Test
	public void aPlacedSpawnerSpawnsItsNpcsByTheirFractionalChances() throws Exception {
		try (TestServer server = TestServer.fresh("spawner")) {
			GameData data = new GameData();

			data.npc("TEST.CHICK", 5);
			data.npc("TEST.DUCKLING", 5);
			// SpawnUpdateAction makes the placeable spawn NPCs as it updates.
			data.world.placeable("TEST.NEST", "main", new String[] {"main"}, new JSONObject().put("updateAction", "net.elvolin.state.item.action.update.SpawnUpdateAction"));

			// At most 16 NPCs, spawned at once since immediateSpawn is set; each entry has chance
			// 0.5.
			long nest = data.world.place("TEST.NEST", 10, 10, "main", new JSONObject().put("respawnLimit", 16).put("respawnRadius", 0).put("respawnRate", 0)
				.put("immediateSpawn", true).put("npcs", new JSONArray().put(new JSONObject().put("id", "TEST.CHICK").put("chance", 0.5))
					.put(new JSONObject().put("id", "TEST.DUCKLING").put("chance", 0.5))));

			data.write(server.etc());
			server.up();
			// Waits for 16 " spawned." log lines, then gives the server time before WorldData.save
			// writes the caches to disk.
			server.awaitLogCount(" spawned.", 16, 20);
			Thread.sleep(1500);
			WorldData.save(server);

			JSONObject npcs = new JSONObject(Files.readString(server.etc().resolve("instances/0/npcCache.json"))).getJSONObject("npcs");
			Map<String, Integer> kinds = new HashMap<>();

			for (String id : npcs.keySet()) {
				// Every cached NPC belongs to the nest.
				assertEquals(nest, npcs.getJSONObject(id).getLong("spawnerId"));
				kinds.merge(npcs.getJSONObject(id).getString("npcDef"), 1, Integer::sum);
			}

			assertEquals(16, npcs.length(), "the spawner's limit");
			assertEquals(Set.of("TEST.CHICK", "TEST.DUCKLING"), kinds.keySet(), "each kind at chance 0.5 is rolled: " + kinds);
		}
	}
}
