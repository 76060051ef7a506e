/*
 * Starts one server shared by every test, with a 128 tile overworld, a small second instance, a
 * dungeon template, a portal placeable and prepared player files, then drives game clients over
 * the wire to check paths, directional walking, warps, revival, home and recall, instance triggers
 * and sprite updates. All world and account files are written in start before server.up, so every
 * test sees the same initial state; the server is not restarted, so each test logs in its own
 * accounts. The helpers path, points, move and transition write requests and read frames field by
 * field, so they must follow the frame layouts exactly.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.it.GameClient.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Movement and travel on one server: a 128 tile overworld (spawn 32,32) with a wall of stone at
 * x 38, y 30 to 34, a waypoint "town" at 10,12 and an instance trigger at 100,100 (stepped on at
 * 100,101) that leads into a dungeon made from the template DUNGEON (spawn 4,4, return trigger
 * at 6,5); a second instance, 1, of 16 tiles; dungeons reset after 3 s unoccupied.
 */
public class MovementIT {
	/**
	 * Tile bit flags; a wall tile carries both bits, every other tile only GRASS.
	 */
	private static final int GRASS = 1 << 5, WALL = 1 << 10;

	/**
	 * Created in start and closed in stop; every test talks to this one running server.
	 */
	private static TestServer server;

	@BeforeAll
	public static void start() throws Exception {
		server = TestServer.fresh("movement");

		Path etc = server.etc();
		// A 16 tile overworld with spawn 4,4, used as is for instance 1 and the DUNGEON template
		// and, edited by string replace, for instance 0.
		String small = "{\"terrain\":\"overworld\",\"size\":16,\"defaultLayer\":5,\"defaultBiome\":0,\"spawn\":{\"x\":4,\"y\":4},\"trackListing\":{\"tracks\":[],\"interval\":{\"exact\":0}}}";

		// The 3000 ms dungeon timeout is what the dungeon test outlasts with its 4 s sleep.
		TestServer.write(server.dir.resolve("dat/default/world.cfg"), "world.gen=net.elvolin.server.worldgen.defaults.DefaultWorldGen\ndungeon.timeout.interval=3000\n");
		// Lists gm1 to gm4, used through gm, and homebody, whose test also issues /warp.
		TestServer.write(server.dir.resolve("dat/gms.txt"), "gm1\ngm2\ngm3\ngm4\nhomebody\n");
		// replace matches exact substrings of small, so the size and spawn text there must stay
		// written exactly this way, or instance 0 keeps 16 tiles and spawn 4,4.
		TestServer.write(etc.resolve("instances/0/instance.json"), small.replace("\"size\":16", "\"size\":128").replace("\"x\":4,\"y\":4", "\"x\":32,\"y\":32"));
		// The waypoint that /warp town resolves to.
		TestServer.write(etc.resolve("instances/0/waypointCache.json"), "{\"town\":{\"creator\":\"gm1\",\"name\":\"town\",\"origin\":{\"x\":10,\"y\":12}}}");
		// The tile index divided by 128 is x and the remainder is y: tile 4896 gives 4896 / 128 =
		// 38 and 4896 % 128 = 32, a wall tile, while y 29 or 35 at x 38 is grass. The second
		// function gives 0 for every tile.
		WorldData.terrain(etc, 128, tile -> tile / 128 == 38 && tile % 128 >= 30 && tile % 128 <= 34 ? GRASS | WALL : GRASS, tile -> 0);

		// Instance 1 and the template share the small world and start with empty NPC, waypoint and
		// placeable caches.
		for (String dir : new String[] { "instances/1/", "instanceTemplates/DUNGEON/" }) {
			TestServer.write(etc.resolve(dir + "instance.json"), small);
			TestServer.write(etc.resolve(dir + "npcCache.json"), "{}");
			TestServer.write(etc.resolve(dir + "waypointCache.json"), "{}");
			TestServer.write(etc.resolve(dir + "placeableItemCache.json"), "{}");
		}

		WorldData data = new WorldData();
		JSONObject portal = data.placeable("TEST.PORTAL", "main", new String[] { "main" }, new JSONObject());

		// This trigger class turns stepping on the portal's trigger tile into an instance change.
		portal.put("playerTrigger", "net.elvolin.state.item.trigger.player.InstanceTransitionPlayerTrigger");
		// triggerTile and returnTile 0,1 are offsets from the placement, so at 100,100 both point
		// to 100,101: the tile the dungeon test paths to and the one it is returned to. templateId
		// names the template a new instance is built from.
		portal.getJSONObject("props").getJSONObject("states").getJSONObject("main").put("instanceTrigger", new JSONObject("{\"type\":0,"
			+ "\"triggerTile\":{\"x\":0,\"y\":1},\"returnTile\":{\"x\":0,\"y\":1},\"returnPortal\":0,\"templateId\":\"DUNGEON\"}"));
		// A plain tool, a tool with charge 500 and a helm for equipment slot 0, used by the home,
		// recall and sprite tests.
		data.items.put(new JSONObject("{\"itemId\":\"TEST.HOMESTONE\",\"name\":\"Homestone\",\"description\":\"\",\"props\":{\"tool\":{}}}"));
		data.items.put(new JSONObject("{\"itemId\":\"TEST.RECALL\",\"name\":\"Recall\",\"description\":\"\",\"props\":{\"tool\":{\"charge\":500}}}"));
		data.items.put(new JSONObject("{\"itemId\":\"TEST.HELM\",\"name\":\"Helm\",\"description\":\"\",\"equipmentPresence\":{\"hideLayers\":[],\"slots\":[0]},\"props\":{}}"));
		// Stored as placeable "0", the key the next lines read.
		data.place("TEST.PORTAL", 100, 100, "main", null);
		data.placeables.getJSONObject("0").put("placer", "");
		data.write(etc);
		// The template gets a copy of placeable 0, parsed again from its string so the location
		// change stays off the overworld entry, placed at 6,4; with the 0,1 offset its trigger is
		// 6,5, where the dungeon test paths to leave.
		TestServer.write(etc.resolve("instanceTemplates/DUNGEON/placeableItemCache.json"), new JSONObject().put("0", new JSONObject(data.placeables.getJSONObject("0").toString())
			.put("location", new JSONObject().put("x", 6).put("y", 4))).toString());

		// A dead character whose home is in instance 1, and one wearing a helm.
		account("mortal", new JSONObject().put("name", "Mortal").put("dead", true).put("home", new JSONObject("{\"instance\":1,\"location\":{\"x\":7,\"y\":8}}")));
		// Inventory is a list of lists; the helm is the first entry of the first list.
		account("knight", new JSONObject().put("name", "Knight").put("inventory", new JSONArray().put(new JSONArray().put("TEST.HELM"))));
		// The tool is the first entry of the third list, after two empty ones.
		account("homebody", new JSONObject().put("name", "Homebody").put("inventory", new JSONArray().put(new JSONArray()).put(new JSONArray()).put(new JSONArray().put("TEST.HOMESTONE"))));
		// Home at 20,22 of instance 0, where the recall test expects to arrive.
		account("recaller", new JSONObject().put("name", "Recaller").put("home", new JSONObject("{\"instance\":0,\"location\":{\"x\":20,\"y\":22}}"))
			.put("inventory", new JSONArray().put(new JSONArray()).put(new JSONArray()).put(new JSONArray().put("TEST.RECALL"))));

		server.up();
	}

	/**
	 * Writes one player file holding a single character; every character starts in instance 0 at
	 * 32,32 with the default appearance.
	 */
	private static void account(String name, JSONObject character) throws IOException {
		character.put("instanceId", 0).put("loc", new JSONObject("{\"x\":32,\"y\":32}")).put("appearances", new JSONArray().put(new JSONObject(GameClient.DEFAULT_APPEARANCE)));
		TestServer.write(server.dir.resolve("dat/default/players/" + name + ".json"), new JSONObject().put("characters", new JSONArray().put(character))
			.put("gameMode", 0).put("debugLevel", 0).put("loc", new JSONObject("{\"0\":{\"x\":32,\"y\":32}}")).toString());
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	/** A GM in the world, warped to x,y of the overworld (off the spawn, where others enter). */
	private static GameClient gm(String account, String character, int x, int y) throws Exception {
		GameClient gm = server.inWorld(account, character);

		// Waits for the mover's own MOVE frame at x,y, so the GM is in place before the test goes
		// on.
		gm.console("/warp " + x + "," + y);
		assertArrayEquals(new int[] { x, y }, at(move(gm.await("CORE.COMMAND.PLAYER.MOVE"))));
		return gm;
	}

	/** Asks for a path from one tile to another; the request gives the target from the screen's left and top edges. */
	private static void path(GameClient client, int fromX, int fromY, int toX, int toY) throws Exception {
		// The screen's left edge is 16 tiles and its top 10 tiles from the character, so the
		// target is sent as an offset from there: from 32,32 to 44,32 sends 12 + 16 = 28 and 0 +
		// 10 = 10. fromX,fromY must be the client's current tile, or the request names a different
		// target.
		client.send("CORE.COMMAND.PLAYER.PATH", out -> {
			out.writeBoolean(false);
			out.writeShort(toX - fromX + 16);
			out.writeShort(toY - fromY + 10);
		});
	}

	/** A PLAYER.PATH frame's points, read past the character's name. */
	private static int[][] points(Frame frame) throws IOException {
		// Every PATH frame these tests read starts with 0; the character's name after it is
		// skipped.
		assertEquals(0, frame.in.readByte());
		frame.in.readUTF();

		// A short count, then that many x,y pairs of shorts.
		int[][] points = new int[frame.in.readShort()][];

		for (int i = 0; i < points.length; i++) {
			points[i] = new int[] { frame.in.readShort(), frame.in.readShort() };
		}

		return points;
	}

	/**
	 * A PLAYER.MOVE frame read through the location: mode (0 for the mover's own frame, 2 for
	 * the others'), x and y; the mover's frame then tells whether terrain chunks follow (1).
	 */
	private static int[] move(Frame frame) throws IOException {
		EnhancedDataInputStream in = frame.in;
		int mode = in.readByte();

		// Fields after the mode are read only to get past them; their order must match the frame,
		// or x and y come from the wrong bytes.
		in.readBoolean();
		in.readByte();
		in.readUTF();

		// A flag says whether an extra double follows.
		if (in.readBoolean()) {
			in.readDouble();
		}

		int x = in.readShort(), y = in.readShort();

		in.readDouble();
		in.readDouble();
		// && reads the terrain flag only for mode 0, since others' frames end before it; when the
		// flag is 1 the stream is left at the chunk data for readChunks.
		return new int[] { mode, x, y, mode == 0 && in.readBoolean() ? 1 : 0 };
	}

	private static int[] at(int[] move) {
		return new int[] { move[1], move[2] };
	}

	/** The instance id, x and y an INSTANCE.TRANSITION frame ends with. */
	private static int[] transition(Frame frame) {
		// The last 12 bytes are a double then two shorts; the instance id arrives as a double and
		// is cut to int.
		ByteBuffer tail = ByteBuffer.wrap(frame.bytes, frame.bytes.length - 12, 12);

		return new int[] { (int)tail.getDouble(), tail.getShort(), tail.getShort() };
	}

	@Test
	public void aPathGoesAroundTheWallAndTheMoverGetsTerrainNearTheEdgeOfWhatItWasSent() throws Exception {
		// Both clients close at the end of the block; the watcher, a GM at 30,40, receives the
		// walker's broadcasts.
		try (GameClient watcher = gm("gm1", "Watcher", 30, 40); GameClient hero = server.inWorld("walker", "Walker")) {
			// The target on the wall: no path, an empty one is sent.
			path(hero, 32, 32, 38, 32);
			// The watcher gets the empty path too.
			assertEquals(0, points(watcher.await("CORE.COMMAND.PLAYER.PATH")).length);

			Frame own = hero.await("CORE.COMMAND.PLAYER.PATH");

			assertEquals(0, points(own).length);
			// The mover's own frame carries one more boolean after the points, false here.
			assertFalse(own.in.readBoolean());

			// 44,32 lies straight across the wall at x 38.
			path(hero, 32, 32, 44, 32);

			int[][] route = points(watcher.await("CORE.COMMAND.PLAYER.PATH"));

			assertArrayEquals(new int[] { 32, 32 }, route[0]);
			assertArrayEquals(new int[] { 44, 32 }, route[route.length - 1]);
			// A straight walk from x 32 to 44 would be 13 points; any detour round the wall needs
			// more.
			assertTrue(route.length > 13, "around the wall, not through it");

			for (int i = 1; i < route.length; i++) {
				// Each step changes x or y by exactly one, so the route has no diagonal or skipped
				// tiles.
				assertEquals(1, Math.abs(route[i][0] - route[i - 1][0]) + Math.abs(route[i][1] - route[i - 1][1]));
				assertFalse(route[i][0] == 38 && route[i][1] >= 30 && route[i][1] <= 34, "through the wall at " + route[i][1]);
			}

			assertEquals(route.length, points(hero.await("CORE.COMMAND.PLAYER.PATH")).length);

			// The mover is sent the terrain around it once its screen nears the edge of the
			// 64 tile square it was sent (at x 44, 4 tiles from it); the others only see it move.
			assertEquals(0, move(hero.await("CORE.COMMAND.PLAYER.MOVE"))[3]);

			// Stays 0 if no frame carries terrain, failing the 64 check.
			int chunks = 0;
			int[] step;

			// Reads the mover's frames up to the step onto 44,32; the one with terrain must come
			// at x 44.
			do {
				Frame frame = hero.await("CORE.COMMAND.PLAYER.MOVE");

				if ((step = move(frame))[3] == 1) {
					assertEquals(44, step[1]);
					// readChunks goes on from where move stopped, just past the terrain flag.
					chunks = hero.readChunks(frame.in).size();
				}
			} while (step[1] != 44 || step[2] != 32);

			assertEquals(64, chunks);

			do {
				// Every step the watcher sees is a mode 2 frame, ending on the same tile.
				assertEquals(2, (step = move(watcher.await("CORE.COMMAND.PLAYER.MOVE")))[0]);
			} while (step[1] != 44 || step[2] != 32);
		}
	}

	@Test
	public void orientationAndDirectionalMovementAreToldToAllAndTheWallStopsTheWalk() throws Exception {
		try (GameClient watcher = gm("gm2", "Onlooker", 30, 40); GameClient hero = server.inWorld("strider", "Strider")) {
			hero.send("CORE.COMMAND.PLAYER.ORIENTATION", out -> out.writeByte(1));

			Frame turned = watcher.await("CORE.COMMAND.PLAYER.ORIENTATION");

			// A leading 0, then the name and the new direction.
			assertEquals(0, turned.in.readByte());
			assertEquals("Strider", turned.in.readUTF());
			assertEquals(1, turned.in.readByte());

			// Facing the way it already faces is not told.
			hero.send("CORE.COMMAND.PLAYER.ORIENTATION", out -> out.writeByte(1));
			// quiet is true when no frame of that kind arrives within the given milliseconds.
			assertTrue(watcher.quiet("CORE.COMMAND.PLAYER.ORIENTATION", 1000));

			// Byte 2 with true starts walking; the broadcast sets only the second of four
			// direction flags, east per the walk below.
			hero.send("CORE.COMMAND.PLAYER.DIRECTIONAL.MOVE", out -> {
				out.writeByte(2);
				out.writeBoolean(true);
			});

			Frame started = watcher.await("CORE.COMMAND.PLAYER.DIRECTIONAL.MOVE");

			started.in.readByte();
			assertEquals("Strider", started.in.readUTF());
			assertArrayEquals(new boolean[] { false, true, false, false }, new boolean[] { started.in.readBoolean(), started.in.readBoolean(), started.in.readBoolean(), started.in.readBoolean() });

			// East from 32,32 until the wall at 38.
			for (int x = 33; x <= 37; x++) {
				// One MOVE per tile from 33 to 37; 38 is wall.
				assertArrayEquals(new int[] { x, 32 }, at(move(watcher.await("CORE.COMMAND.PLAYER.MOVE"))));
			}

			// No move for 1.5 s: the wall stopped the walk, not a slow step.
			assertTrue(watcher.quiet("CORE.COMMAND.PLAYER.MOVE", 1500));

			hero.send("CORE.COMMAND.PLAYER.DIRECTIONAL.MOVE", out -> {
				out.writeByte(2);
				out.writeBoolean(false);
			});

			Frame stopped = watcher.await("CORE.COMMAND.PLAYER.DIRECTIONAL.MOVE");

			stopped.in.readByte();
			stopped.in.readUTF();

			for (int i = 0; i < 4; i++) {
				// All four direction flags are clear.
				assertFalse(stopped.in.readBoolean());
			}

			// Then the x the walk ended at, one tile short of the wall.
			assertEquals(37, stopped.in.readShort());
		}
	}

	@Test
	public void warpsGoToAWaypointToCoordinatesInAnotherInstanceAndToAPlayerAndIgnoreUnknownTargets() throws Exception {
		try (GameClient gm = gm("gm3", "Warper", 30, 40); GameClient hero = server.inWorld("traveller", "Traveller")) {
			// A waypoint name resolves to its origin, 10,12.
			gm.console("/warp town");
			assertArrayEquals(new int[] { 10, 12 }, at(move(gm.await("CORE.COMMAND.PLAYER.MOVE"))));
			// The traveller sees the GM's move as mode 2; copyOf drops the terrain flag.
			assertArrayEquals(new int[] { 2, 10, 12 }, java.util.Arrays.copyOf(move(hero.await("CORE.COMMAND.PLAYER.MOVE")), 3));

			// An unknown waypoint (read as a player name) and coordinates off the map move no one.
			gm.console("/warp nowhere");
			gm.console("/warp 200,5");
			assertTrue(gm.quiet("CORE.COMMAND.PLAYER.MOVE", 1500));

			// x,y:id moves into another instance, told by INSTANCE.TRANSITION instead of a MOVE.
			gm.console("/warp 5,6:1");
			assertArrayEquals(new int[] { 1, 5, 6 }, transition(gm.await("CORE.COMMAND.INSTANCE.TRANSITION")));

			Frame left = hero.await("CORE.COMMAND.PLAYER.INSTANCE.PRESENCE.CHANGE");

			// 0 marks the GM leaving the traveller's instance.
			assertEquals(0, left.in.readByte());
			assertEquals("Warper", left.in.readUTF());

			// The player is brought to the GM, into instance 1.
			gm.console("/warp Traveller");
			// The traveller lands on the GM's tile in instance 1.
			assertArrayEquals(new int[] { 1, 5, 6 }, transition(hero.await("CORE.COMMAND.INSTANCE.TRANSITION")));

			Frame came = gm.await("CORE.COMMAND.PLAYER.INSTANCE.PRESENCE.CHANGE");

			// 1 marks an arrival; a full character record follows.
			assertEquals(1, came.in.readByte());

			CharacterData traveller = new CharacterData(came.in);

			assertEquals("Traveller", traveller.name);
			assertEquals(1, traveller.instanceId);
			assertEquals(5, traveller.x);
		}
	}

	@Test
	public void aDeadCharacterRevivesAtItsHomeInAnotherInstance() throws Exception {
		try (GameClient mortal = server.client()) {
			// login returns null on success.
			assertNull(mortal.login("mortal"));
			mortal.enterWorld("Mortal");
			mortal.send("CORE.COMMAND.PLAYER.REVIVE", out -> {});

			Frame revived = mortal.await("CORE.COMMAND.PLAYER.REVIVE");

			// 1 and the name announce the revival; the move to the stored home, instance 1 at 7,8,
			// follows as a transition.
			assertEquals(1, revived.in.readByte());
			assertEquals("Mortal", revived.in.readUTF());
			assertArrayEquals(new int[] { 1, 7, 8 }, transition(mortal.await("CORE.COMMAND.INSTANCE.TRANSITION")));

			// Only the dead revive.
			mortal.send("CORE.COMMAND.PLAYER.REVIVE", out -> {});
			assertTrue(mortal.quiet("CORE.COMMAND.PLAYER.REVIVE", 1000));
		}
	}

	@Test
	public void aHomeSetWithABeltToolIsWhereUnstuckLeads() throws Exception {
		try (GameClient homebody = server.client()) {
			assertNull(homebody.login("homebody"));
			homebody.enterWorld("Homebody");
			// Each await takes the warp's own MOVE, so the later await sees the next move.
			homebody.console("/warp 20,22");
			homebody.await("CORE.COMMAND.PLAYER.MOVE");
			homebody.send("CORE.COMMAND.SET.HOME", out -> out.writeByte(0));
			assertEquals("Your home is now set here.", homebody.await("CORE.COMMAND.LOG.CONSOLE").in.readUTF());

			homebody.console("/warp 40,40");
			homebody.await("CORE.COMMAND.PLAYER.MOVE");
			// /unstuck leads to the home just set, not to the spawn.
			homebody.console("/unstuck");
			assertArrayEquals(new int[] { 20, 22 }, at(move(homebody.await("CORE.COMMAND.PLAYER.MOVE"))));
		}
	}

	@Test
	public void aRecallToolOnTheBeltTakesTheCharacterHomeOnceCharged() throws Exception {
		try (GameClient recaller = server.client()) {
			assertNull(recaller.login("recaller"));
			recaller.enterWorld("Recaller");
			// The recall answers with a CHARGE.ACTION before the move to the home from the account
			// file.
			recaller.send("CORE.COMMAND.RECALL", out -> out.writeByte(0));
			recaller.await("CORE.COMMAND.CHARGE.ACTION");
			assertArrayEquals(new int[] { 20, 22 }, at(move(recaller.await("CORE.COMMAND.PLAYER.MOVE"))));
		}
	}

	@Test
	public void anInstanceTriggerLeadsIntoADungeonMadeFromItsTemplateWhichResetsWhenLeftUnoccupied() throws Exception {
		try (GameClient delver = gm("gm4", "Delver", 100, 103)) {
			// Walks from the GM's tile 100,103 onto the trigger at 100,101.
			path(delver, 100, 103, 100, 101);
			assertTrue(delver.await("CORE.COMMAND.CLIENT.EXECUTION").in.readUTF().contains("Initializing Instance..."));

			int[] dungeon = transition(delver.await("CORE.COMMAND.INSTANCE.TRANSITION"));

			// Instances 0 and 1 exist, so a new one has a higher id; it starts at the template
			// spawn 4,4.
			assertTrue(dungeon[0] > 1, "a new instance, " + dungeon[0]);
			assertEquals(4, dungeon[1]);
			assertEquals(4, dungeon[2]);

			// Visit 0 leaves and re-enters at once, visit 1 leaves and waits 4 s past the 3 s
			// timeout before re-entering, visit 2 only leaves; each path from 4,4 assumes the
			// entry puts the delver at the template spawn.
			for (int visit = 0; visit < 3; visit++) {
				// The return trigger, linked to the tile below the entry.
				path(delver, 4, 4, 6, 5);
				// Leaving returns to 100,101 in instance 0.
				assertArrayEquals(new int[] { 0, 100, 101 }, transition(delver.await("CORE.COMMAND.INSTANCE.TRANSITION")));

				if (visit == 2) {
					break;
				}

				if (visit == 1) {
					Thread.sleep(4000);
				}

				// Moves off the trigger tile so the next path steps onto it again.
				delver.console("/warp 100,103");
				delver.await("CORE.COMMAND.PLAYER.MOVE");
				path(delver, 100, 103, 100, 101);

				int[] again = transition(delver.await("CORE.COMMAND.INSTANCE.TRANSITION"));

				// Left for less than the timeout it is the same dungeon; after it, a new one.
				assertEquals(visit == 0, again[0] == dungeon[0], "dungeon " + again[0] + " after " + dungeon[0]);
			}
		}
	}

	@Test
	public void takingOffAHelmTellsThePlayersInTheInstanceTheNewSprite() throws Exception {
		try (GameClient knight = server.client()) {
			assertNull(knight.login("knight"));

			// enterWorld returns the character record; its first appearance's imageHash is the
			// sprite before.
			String before = knight.enterWorld("Knight").appearances.getJSONObject(0).getString("imageHash");

			try (GameClient watcher = server.inWorld("squire", "Squire")) {
				knight.send("CORE.COMMAND.REMOVE.INVENTORY.ITEM", out -> {
					out.writeByte(-1);
					out.writeBoolean(true);
					out.writeByte(0);
					out.writeByte(0);
					out.writeByte(0);
					out.writeDouble(-1);
					out.writeDouble(-1);
				});

				// Sent to the other player in the instance.
				Frame sprite = watcher.await("CORE.COMMAND.CHARACTER.SPRITE.UPDATE");

				assertEquals(0, sprite.in.readByte());
				assertEquals("Knight", sprite.in.readUTF());

				String after = sprite.in.readUTF();

				assertNotEquals(before, after);
				// The new hash names a composite the content server at csPort answers with HTTP
				// 200.
				assertEquals(200, ((HttpURLConnection)new URL("http://localhost:" + server.csPort + "/ssAssets/composites/" + after).openConnection()).getResponseCode());
			}
		}
	}
}
