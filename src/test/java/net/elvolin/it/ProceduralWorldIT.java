package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elvolin.io.EnhancedDataInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One server whose world does not exist yet, started with the procedural world generator as its
 * default: the world it makes and loads has settlements with every plot and stall kind, provinces
 * and roads, buildings that lead into their interiors, patrolling guards and lyceums linked by
 * transit, and lyceum quest chains. The GMs visitor, sentry, traveller and pilgrim each play a test
 * of their own.
 */
public class ProceduralWorldIT {
	/**
	 * WATER is bit 9 of a tile's layer mask.
	 */
	private static final int WATER = 1 << 9;

	private static TestServer server;

	@BeforeAll
	public static void start() throws Exception {
		server = TestServer.fresh("procedural", "default.world.gen=net.elvolin.server.worldgen.procedural.ProceduralWorldGen");
		// gms.txt must be written before up for these accounts to start as GMs. Each test plays
		// its own GM on the shared server.
		TestServer.write(server.dir.resolve("dat/gms.txt"), "visitor\nsentry\ntraveller\npilgrim\n");
		server.up();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void aFreshWorldHasSettlementsWithStallsAndVendorsProvincesAndRoadsAndCountsVisits() throws Exception {
		Path etc = server.etc();
		JSONArray settlements = new JSONArray(Files.readString(etc.resolve("settlements.json")));
		JSONObject politics = new JSONObject(Files.readString(etc.resolve("politics.json")));
		JSONObject vendors = new JSONObject(Files.readString(etc.resolve("vendorCache.json")));
		JSONObject spawn = new JSONObject(Files.readString(etc.resolve("instances/0/instance.json"))).getJSONObject("spawn");

		// A market vendor (its vendor instance and NPC definition) of a town that new characters
		// do not enter the world in.
		JSONObject vendor = null, town = null;

		for (String id : vendors.keySet()) {
			String npcDef = vendors.getJSONObject(id).getString("npcDefId");

			if (npcDef.matches("TOWN_\\d+\\.VENDOR\\..*") && !inside(settlement(settlements, npcDef.substring(0, npcDef.indexOf('.'))).getJSONObject("bounds"), spawn)) {
				vendor = vendors.getJSONObject(id);
				town = settlement(settlements, npcDef.substring(0, npcDef.indexOf('.')));
			}
		}

		assertNotNull(vendor, vendors.toString());

		String npcDef = vendor.getString("npcDefId");
		JSONObject market = null;

		for (Object plot : town.getJSONArray("plots")) {
			if (((JSONObject)plot).getString("iClass").endsWith(".MarketPlot")) {
				market = ((JSONObject)plot).getJSONObject("props");
			}
		}

		// The market plot of the chosen town must list exactly 6 stalls.
		assertEquals(6, market.getJSONArray("stalls").length());
		assertNotNull(settlement(settlements, "LYCEUM_1"));
		assertNotNull(settlement(settlements, "TRADESMAN_1"));

		// Roads are counted both at the top level and inside every province; one road anywhere is
		// enough.
		int roads = politics.getJSONArray("roads").length();

		for (Object province : politics.getJSONArray("provinces")) {
			roads += ((JSONObject)province).getJSONArray("roads").length();
		}

		assertTrue(politics.getJSONArray("provinces").length() > 0 && roads > 0, politics.toString());

		HttpURLConnection map = (HttpURLConnection)new URL("http://localhost:" + server.csPort + "/csSupport/worldMap/politics").openConnection();

		assertEquals(200, map.getResponseCode());

		try (InputStream in = map.getInputStream()) {
			// These are the first four bytes of the PNG signature.
			assertArrayEquals(new byte[] { (byte)0x89, 'P', 'N', 'G' }, in.readNBytes(4));
		}

		// The loaded world holds the town's houses and stalls and its spawned vendor.
		server.awaitLog(npcDef + " with id", 20);

		// The vendor's spawn was awaited first. The npc cache is read after this save, so it holds
		// the spawned NPCs.
		JSONObject placeables = WorldData.save(server);
		JSONObject npcs = new JSONObject(Files.readString(etc.resolve("instances/0/npcCache.json"))).getJSONObject("npcs");
		JSONObject bounds = town.getJSONObject("bounds");
		int houses = 0, stalls = 0;

		for (String id : placeables.keySet()) {
			JSONObject placeable = placeables.getJSONObject(id);

			if (inside(bounds, placeable.getJSONObject("location"))) {
				// Only houses and market stalls whose location lies inside the town's bounds are
				// counted.
				houses += placeable.getString("itemDef").equals("HOUSE.SMALL.WOOD") ? 1 : 0;
				stalls += placeable.getString("itemDef").equals("MARKET.STALL") ? 1 : 0;
			}
		}

		assertTrue(houses > 0 && stalls == 6, houses + " houses, " + stalls + " stalls");

		JSONObject merchant = null;

		for (String id : npcs.keySet()) {
			if (npcs.getJSONObject(id).getString("npcDef").equals(npcDef)) {
				merchant = npcs.getJSONObject(id);
			}
		}

		assertTrue(inside(bounds, merchant.getJSONObject("loc")), merchant.toString());

		short[] masks = WorldData.layerMasks(etc);

		try (GameClient gm = server.loaded("admin", "Warden")) {
			// Two tiles out from a gate on dry land, then a walk to the gate.
			int[] from = null, gate = null;

			// Sides are tried in this order and the first dry one is kept. The start lies 3 tiles
			// out and the tile 2 out must be dry too. For a north gate at 100,50 the start is
			// 100,47.
			for (String side : new String[] { "NORTH", "SOUTH", "WEST", "EAST" }) {
				JSONObject at = poi(town, "SETTLEMENT_" + side + "_GATE");
				int x = at.getInt("x"), y = at.getInt("y");
				int dx = side.equals("WEST") ? -1 : side.equals("EAST") ? 1 : 0, dy = side.equals("NORTH") ? -1 : side.equals("SOUTH") ? 1 : 0;
				int[] out = { x + dx * 3, y + dy * 3 };

				if (from == null && !water(masks, out[0], out[1]) && !water(masks, x + dx * 2, y + dy * 2)) {
					from = out;
					gate = new int[] { x, y };
				}
			}

			warp(gm, from[0], from[1]);
			assertFalse(visited(server).contains(town.getString("id")));

			// From 3 tiles out, the step is ±3 on one axis and 0 on the other.
			step(gm, gate[0] - from[0], gate[1] - from[1]);

			// The REST metrics are polled every 200 ms for up to 15 s.
			long end = System.currentTimeMillis() + 15000;

			while (!visited(server).contains(town.getString("id"))) {
				assertTrue(System.currentTimeMillis() < end, "no visit of " + town.getString("id") + ": " + visited(server));
				Thread.sleep(200);
			}

			// The market vendor answers once the GM stands at it.
			JSONObject loc = merchant.getJSONObject("loc");
			long npcId = merchant.getLong("id");
			long vendorId = vendor.getLong("vendorInstanceId");

			warp(gm, loc.getInt("x"), loc.getInt("y"));
			gm.send("CORE.COMMAND.GET.VENDOR", out -> {
				out.writeBoolean(true);
				// Ids go over the wire as doubles.
				out.writeDouble(vendorId);
				out.writeDouble(npcId);
			});

			GameClient.Frame answer = gm.await("CORE.COMMAND.GET.VENDOR");

			assertTrue(answer.in.readBoolean());
			assertEquals(npcDef, answer.in.readUTF());
		}
	}

	/** Warps the GM's character and waits for its move there. */
	private static void warp(GameClient gm, int x, int y) throws Exception {
		gm.console("/warp " + x + "," + y);
		arrive(gm, x, y);
	}

	/** Waits for the GM's character to move to x,y (the GM's own PLAYER.MOVE frames give mode 0). */
	private static void arrive(GameClient gm, int x, int y) throws Exception {
		// There is a 10 s limit overall; each await may also block on its own.
		for (long end = System.currentTimeMillis() + 10000; ; ) {
			assertTrue(System.currentTimeMillis() < end, "no move to " + x + "," + y);

			EnhancedDataInputStream in = gm.await("CORE.COMMAND.PLAYER.MOVE").in;

			// Frames of any other mode are skipped whole.
			if (in.readByte() != 0) {
				continue;
			}

			// These skip the fields before the position. A double follows only when its flag is
			// set.
			in.readBoolean();
			in.readByte();
			in.readUTF();

			if (in.readBoolean()) {
				in.readDouble();
			}

			// y is read only when x matches; a frame that fails is dropped either way.
			if (in.readShort() == x && in.readShort() == y) {
				return;
			}
		}
	}

	private static boolean water(short[] masks, int x, int y) {
		// The map wraps onto a 256x256 grid at index x * 256 + y. For example, x = -1 becomes
		// column 255.
		return (masks[Math.floorMod(x, 256) * 256 + Math.floorMod(y, 256)] & WATER) != 0;
	}

	private static JSONObject settlement(JSONArray settlements, String id) {
		for (Object settlement : settlements) {
			if (((JSONObject)settlement).getJSONObject("props").getString("id").equals(id)) {
				return ((JSONObject)settlement).getJSONObject("props");
			}
		}

		return null;
	}

	private static JSONObject poi(JSONObject settlement, String name) {
		for (Object poi : settlement.getJSONArray("pointsOfInterest")) {
			if (((JSONObject)poi).getString("id").equals(name)) {
				return ((JSONObject)poi).getJSONObject("location").getJSONObject("location");
			}
		}

		return null;
	}

	private static boolean inside(JSONObject bounds, JSONObject point) {
		// Bounds are half open: x lies in [x, x + w) and y in [y, y + h).
		return point.getInt("x") >= bounds.getInt("x") && point.getInt("x") < bounds.getInt("x") + bounds.getInt("w")
			&& point.getInt("y") >= bounds.getInt("y") && point.getInt("y") < bounds.getInt("y") + bounds.getInt("h");
	}

	/** The settlements the GM's character has visited, from the REST metrics. */
	private static String visited(TestServer server) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + server.csPort + "/rest/net/elvolin/player/Warden/metrics").openConnection();

		try (InputStream in = connection.getInputStream()) {
			JSONObject metric = new JSONObject(new String(in.readAllBytes())).optJSONObject("core");

			// "" means no core metrics yet. A missing path reads as "null", so a contains() check
			// stays false.
			return metric == null ? "" : String.valueOf(metric.optQuery("/metric/settlement/visited/settlements"));
		}
	}

	@Test
	public void aTownHasATavernABarracksAndACemeteryAndTheMarketsHaveEveryStallKind() throws Exception {
		Set<String> stalls = new TreeSet<>();
		boolean town = false;

		for (Object settlement : new JSONArray(Files.readString(server.etc().resolve("settlements.json")))) {
			JSONArray plots = ((JSONObject)settlement).getJSONObject("props").optJSONArray("plots");
			Set<String> kinds = new HashSet<>();

			// Settlements without plots and plots without stalls add nothing.
			for (int i = 0; plots != null && i < plots.length(); i++) {
				JSONArray market = plots.getJSONObject(i).getJSONObject("props").optJSONArray("stalls");

				kinds.add(kind(plots.get(i)));

				for (int j = 0; market != null && j < market.length(); j++) {
					stalls.add(kind(market.get(j)));
				}
			}

			// At least one settlement must hold all five plot kinds at once.
			town |= kinds.containsAll(Set.of("TavernPlot", "BarracksPlot", "SmallCemeteryPlot", "MarketPlot", "SmallHomePlot"));
		}

		assertTrue(town);
		assertEquals(new TreeSet<>(Set.of("AlchemyStall", "ArmorerStall", "BlacksmithingStall", "BrewingStall", "CarpentryStall", "ClothingStall", "CookingStall",
			"FarmingStall", "GeneralStall", "GoldsmithingStall", "LivestockStall", "RepairStall", "ResearchStall", "SmeltingStall", "TinkeringStall")), stalls);
	}

	@Test
	public void aPlayerWhoWalksIntoTheLyceumTheTavernOrTheBarracksArrivesInsideWhereItsNpcsStandAndWalksOutAgain() throws Exception {
		Path etc = server.etc();
		JSONObject placeables = new JSONObject(Files.readString(etc.resolve("instances/0/placeableItemCache.json")));

		try (GameClient gm = server.loaded("visitor", "Visitor")) {
			for (String kind : new String[] { "LYCEUM_", "TAVERN_", "BARRACKS_" }) {
				String template = null;

				for (String id : placeables.keySet()) {
					// If several buildings carry the prefix, the last one's template is used.
					if (placeables.getJSONObject(id).getJSONObject("userDefinedData").optString("instanceTriggerTemplateId").startsWith(kind)) {
						template = placeables.getJSONObject(id).getJSONObject("userDefinedData").getString("instanceTriggerTemplateId");
					}
				}

				int[] inside = enter(gm, template);
				JSONObject placed = new JSONObject(), standing = new JSONObject();

				for (Object spawner : new JSONObject(Files.readString(etc.resolve("instanceTemplates/" + template + "/instance.json"))).getJSONArray("placeables")) {
					// Only each spawner's first NPC is checked. Its spawn must show in the log
					// before the cache is saved.
					String npc = (String)((JSONObject)spawner).query("/userDefinedData/npcs/0/id");

					placed.put(npc, ((JSONObject)spawner).getJSONObject("loc"));
					server.awaitLog(npc + " with id", 20);
				}

				WorldData.save(server);

				JSONObject npcs = new JSONObject(Files.readString(etc.resolve("instances/" + inside[0] + "/npcCache.json"))).getJSONObject("npcs");

				for (String id : npcs.keySet()) {
					standing.put(npcs.getJSONObject(id).getString("npcDef"), npcs.getJSONObject(id).getJSONObject("loc"));
				}

				// similar() compares the npcDef-to-location maps, so every NPC stands exactly
				// where its spawner puts it.
				assertTrue(placed.length() > 0 && placed.similar(standing), template + ": " + placed + " placed, " + standing + " standing");

				// The door inside, one tile below the arrival, leads back to the entrance.
				assertArrayEquals(new int[] { 0, inside[1], inside[2] }, leave(gm));
			}
		}
	}

	@Test
	public void aBarracksGuardWalksItsPatrol() throws Exception {
		JSONArray npcs = new JSONArray(Files.readString(server.etc().resolve("npcs.json")));
		Map<Long, JSONArray> routes = new HashMap<>();
		long end = System.currentTimeMillis() + 20000;

		// The spawned guards whose definitions got a patrol (its route's waypoints) at generation.
		while (routes.isEmpty()) {
			assertTrue(System.currentTimeMillis() < end, "no patrolling guard spawned");
			Thread.sleep(100);

			for (Object npc : npcs) {
				// Only definitions with a patrol path count. Every spawn of such a definition
				// shares its route.
				Object route = ((JSONObject)npc).optQuery("/behavior/0/params/patrols/0/path");
				// The id is quoted so that its dots match literally.
				Matcher spawned = Pattern.compile(Pattern.quote(((JSONObject)npc).getString("id")) + " with id (\\d+) spawned").matcher(server.output());

				while (route != null && spawned.find()) {
					routes.put(Long.parseLong(spawned.group(1)), (JSONArray)route);
				}
			}
		}

		try (GameClient gm = server.loaded("sentry", "Sentry")) {
			Map<Long, Set<String>> seen = new HashMap<>();

			// Until a guard is seen on three tiles of its route.
			while (seen.values().stream().allMatch(tiles -> tiles.size() < 3)) {
				assertTrue(System.currentTimeMillis() < end, "no guard walked: " + seen);

				EnhancedDataInputStream in = gm.await("CORE.COMMAND.PLAYER.MOVE").in;

				in.readByte();
				in.readBoolean();

				// A byte of 1 means an NPC whose id follows as a double. Anything else becomes -1,
				// which is never a guard.
				long npc = in.readByte() == 1 ? (long)in.readDouble() : -1;

				// Frames of other movers are not read any further.
				if (routes.containsKey(npc)) {
					if (in.readBoolean()) {
						in.readDouble();
					}

					int x = in.readShort(), y = in.readShort();

					assertTrue(onRoute(routes.get(npc), x, y), "guard " + npc + " at " + x + "," + y + " off its patrol " + routes.get(npc));
					// Tiles are keyed as "x,y", so three distinct tiles are needed.
					seen.computeIfAbsent(npc, id -> new HashSet<>()).add(x + "," + y);
				}
			}
		}
	}

	@Test
	public void aTransitChoiceTakesAPlayerWhoVisitedTheOtherLyceumThere() throws Exception {
		JSONArray settlements = new JSONArray(Files.readString(server.etc().resolve("settlements.json")));
		JSONObject here = settlement(settlements, "LYCEUM_1").getJSONObject("transitDestination"), there = settlement(settlements, "LYCEUM_2").getJSONObject("transitDestination");

		server.awaitLog("DIALOGUE.TRANSIT.LYCEUM_1 with id", 20);

		// The transit NPC's runtime id is only known from its spawn log line.
		Matcher transit = Pattern.compile("DIALOGUE\\.TRANSIT\\.LYCEUM_1 with id (\\d+) spawned").matcher(server.output());

		assertTrue(transit.find());

		long npcId = Long.parseLong(transit.group(1));

		try (GameClient gm = server.loaded("traveller", "Traveller")) {
			// A visit to the other lyceum, then to the tile below the transit NPC.
			warp(gm, there.getInt("x"), there.getInt("y"));
			// Visiting LYCEUM_2 first is what makes the transit there available.
			warp(gm, here.getInt("x"), here.getInt("y"));
			gm.send("CORE.COMMAND.DIALOG.TRIGGER", out -> {
				out.writeUTF("TRANSIT.GREETING");
				out.writeDouble(npcId);
				out.writeByte(0);
			});
			arrive(gm, there.getInt("x"), there.getInt("y"));
		}
	}

	/** Asks for a path from the GM's tile to the tile dx,dy from it (the request counts from the screen's left and top edges). */
	private static void step(GameClient gm, int dx, int dy) throws Exception {
		gm.send("CORE.COMMAND.PLAYER.PATH", out -> {
			out.writeBoolean(false);
			// The GM's tile sits at column 16, row 10 of the request. For example, dx = 0, dy = -1
			// is sent as 16, 9.
			out.writeShort(dx + 16);
			out.writeShort(dy + 10);
		});
	}

	/** The instance id, x and y an INSTANCE.TRANSITION frame ends with. */
	private static int[] transition(GameClient.Frame frame) {
		// The frame ends in a double (8 bytes) and two shorts (2 each), read big-endian.
		ByteBuffer tail = ByteBuffer.wrap(frame.bytes, frame.bytes.length - 12, 12);

		return new int[] { (int)tail.getDouble(), tail.getShort(), tail.getShort() };
	}

	/** The plot's or stall's runtime class name. */
	private static String kind(Object definition) {
		String iClass = ((JSONObject)definition).getString("iClass");

		return iClass.substring(iClass.lastIndexOf('.') + 1);
	}

	/** Whether x,y lies between two waypoints of the looping route that follow each other. */
	private static boolean onRoute(JSONArray route, int x, int y) {
		for (int i = 0; i < route.length(); i++) {
			// The index wraps, so the last waypoint pairs with the first.
			JSONObject a = route.getJSONObject(i), b = route.getJSONObject((i + 1) % route.length());

			// This tests the inclusive box between two waypoints, which is the segment itself when
			// they share an x or a y.
			if (x >= Math.min(a.getInt("x"), b.getInt("x")) && x <= Math.max(a.getInt("x"), b.getInt("x"))
				&& y >= Math.min(a.getInt("y"), b.getInt("y")) && y <= Math.max(a.getInt("y"), b.getInt("y"))) {
				return true;
			}
		}

		return false;
	}

	@Test
	public void aLyceumsQuestChainHasAStepOfEachProceduralKindAndAPlayerPlaysItToItsEnd() throws Exception {
		Path etc = server.etc();
		Map<Integer, JSONObject> chain = new TreeMap<>();
		List<String> kinds = new ArrayList<>();

		for (Object quest : new JSONObject(Files.readString(etc.resolve("quests.json"))).getJSONArray("quests")) {
			String questId = ((JSONObject)quest).getString("questId");

			if (questId.startsWith("LYCEUM_1.CHAIN_0_")) {
				// The step number is the suffix after the last '_', so LYCEUM_1.CHAIN_0_3 is step
				// 3. The TreeMap keeps steps in order.
				chain.put(Integer.parseInt(questId.substring(questId.lastIndexOf('_') + 1)), (JSONObject)quest);
				kinds.add(((JSONObject)quest).getJSONArray("requirements").getJSONObject(0).getString("id"));
			}
		}

		// A step of each kind: the plain and the preset delivery, proximity, collection, craft,
		// damage and kill.
		Collections.sort(kinds);
		// The list is sorted, so the two deliveries sit next to each other.
		assertEquals(List.of("COLLECT.RESOURCE", "CRAFT.ITEM", "DAMAGE.PLACEABLE", "DELIVER.ITEM", "DELIVER.ITEM", "KILL.NPC", "NPC.PROXIMITY"), kinds);

		// Every step is given at the lyceum's elder; the first one's letter is named as the quest
		// names it.
		String elder = chain.get(0).getJSONObject("trigger").getString("referenceId"), transit = chain.get(0).getJSONObject("resolver").getString("referenceId");
		String letter = chain.get(0).getJSONObject("trigger").getJSONObject("props").getJSONArray("assignItems").getString(0);
		// For an elder id A.B.OUTSIDE.QUEST, the interior is LYCEUM_B.
		String interior = "LYCEUM_" + elder.split("\\.")[1];
		JSONObject inside = new JSONObject();

		assertTrue(elder.matches("LYCEUM_1\\.\\w+\\.OUTSIDE\\.QUEST"), elder);

		for (Object item : new JSONArray(Files.readString(etc.resolve("items.json")))) {
			if (((JSONObject)item).getString("itemId").equals(letter)) {
				assertTrue(chain.get(0).getString("summary").contains("<b>" + ((JSONObject)item).getString("name") + "</b>"), item.toString());
			}
		}

		for (Object spawner : new JSONObject(Files.readString(etc.resolve("instanceTemplates/" + interior + "/instance.json"))).getJSONArray("placeables")) {
			inside.put((String)((JSONObject)spawner).query("/userDefinedData/npcs/0/id"), ((JSONObject)spawner).getJSONObject("loc"));
		}

		// The farming stall's vendor sells the herbs and the shears, the smithy's the practice sword.
		Map<String, JSONObject> stalls = new HashMap<>();
		JSONObject vendors = new JSONObject(Files.readString(etc.resolve("vendorCache.json")));

		for (String id : vendors.keySet()) {
			stalls.put(vendors.getJSONObject(id).getString("vendorDefId"), vendors.getJSONObject(id));
		}

		// All four NPCs must have spawned before the save, or the cache would miss them.
		for (String npc : new String[] { elder, transit, stalls.get("FARMING.GOODS").getString("npcDefId"), stalls.get("BLACKSMITHING.GOODS").getString("npcDefId") }) {
			server.awaitLog(npc + " with id", 20);
		}

		WorldData.save(server);

		JSONObject npcs = new JSONObject(Files.readString(etc.resolve("instances/0/npcCache.json"))).getJSONObject("npcs");
		JSONObject at = new JSONObject();

		for (String id : npcs.keySet()) {
			// The map is keyed by npcDef; if a definition spawned twice, the last one is kept.
			at.put(npcs.getJSONObject(id).getString("npcDef"), npcs.getJSONObject(id));
		}

		try (GameClient player = server.loaded("pilgrim", "Pilgrim")) {
			// 0: the letter, carried to the transit NPC.
			accept(player, at.getJSONObject(elder), chain.get(0));
			visit(player, at.getJSONObject(transit));
			handIn(player, chain.get(0));

			// 1: the offering, carried to the father inside the lyceum.
			accept(player, at.getJSONObject(elder), chain.get(1));
			enter(player, interior);
			// The player stands one tile above the father.
			warp(player, inside.getJSONObject(chain.get(1).getJSONObject("resolver").getString("referenceId")).getInt("x"), inside.getJSONObject(chain.get(1).getJSONObject("resolver").getString("referenceId")).getInt("y") - 1);
			handIn(player, chain.get(1));
			leave(player);

			// 2: a visit to the hearthtender inside.
			accept(player, at.getJSONObject(elder), chain.get(2));
			enter(player, interior);

			String hearthtender = (String)chain.get(2).query("/requirements/0/props/npcId");

			warp(player, inside.getJSONObject(hearthtender).getInt("x"), inside.getJSONObject(hearthtender).getInt("y") + 1);
			// Updates are drained until the proximity requirement reports true.
			while (!QuestIT.update(player.take("CORE.COMMAND.QUEST.UPDATED")).startsWith(chain.get(2).getString("questId") + " NPC.PROXIMITY true")) {
			}

			leave(player);
			visit(player, at.getJSONObject(elder));
			handIn(player, chain.get(2));

			// 3: three herbs, bought at the farming stall.
			accept(player, at.getJSONObject(elder), chain.get(3));
			buy(player, at.getJSONObject(stalls.get("FARMING.GOODS").getString("npcDefId")), stalls.get("FARMING.GOODS"), 0, "RESOURCE.HERB");
			visit(player, at.getJSONObject(elder));
			handIn(player, chain.get(3));

			// 4: a herbal tea, brewed from the herbs the elder gives.
			accept(player, at.getJSONObject(elder), chain.get(4));

			long[] herbs = assigned(player, "RESOURCE.HERB");

			// The herbs move from the slot they were given into the crafting grid before the
			// pattern query.
			player.send("CORE.COMMAND.MOVE.INVENTORY.ITEM", out -> {
				out.writeByte((int)herbs[0]);
				out.writeByte((int)herbs[1]);
				out.writeByte(4);
				out.writeByte(0);
				out.writeByte(2);
			});
			player.take("CORE.COMMAND.MOVE.INVENTORY.ITEM");
			player.send("CORE.COMMAND.CRAFTING.PATTERN.QUERY", out -> out.writeUTF("BREWING"));

			GameClient.Frame pattern = player.take("CORE.COMMAND.CRAFTING.PATTERN.QUERY");

			assertTrue(pattern.in.readBoolean(), "the brewing advancement lets the grid's herbs match the recipe");
			assertEquals("HERBAL.TEA", pattern.in.readUTF());
			player.send("CORE.COMMAND.CRAFT.ITEM", out -> out.writeUTF("BREWING"));
			assertTrue(player.take("CORE.COMMAND.CRAFT.ITEM").in.readBoolean());
			assigned(player, "HERBAL.TEA");
			handIn(player, chain.get(4));

			// 5: a hedge of the lyceum trimmed with shears from the farming stall; its cutting is
			// brought back.
			accept(player, at.getJSONObject(elder), chain.get(5));

			long shears = buy(player, at.getJSONObject(stalls.get("FARMING.GOODS").getString("npcDefId")), stalls.get("FARMING.GOODS"), 1, "TOOL.SHEARS")[2];
			// This gives the hedge's id and the free tile below it, where the player stands.
			long[] hedge = hedge(etc);

			warp(player, (int)hedge[1], (int)hedge[2]);

			// Two cuts are made, each acknowledged with the hedge's id.
			for (int cut = 0; cut < 2; cut++) {
				player.send("CORE.COMMAND.DAMAGE.PLACEABLE", out -> {
					out.writeDouble(hedge[0]);
					out.writeDouble(shears);
				});
				assertEquals(hedge[0], (long)player.take("CORE.COMMAND.DAMAGE.PLACEABLE").in.readDouble());
			}

			assigned(player, "FENCE.BUSH");
			visit(player, at.getJSONObject(elder));
			handIn(player, chain.get(5));

			// 6: a bout with the housecarl inside, with a practice sword from the smithy's stall.
			accept(player, at.getJSONObject(elder), chain.get(6));

			String housecarl = (String)chain.get(6).query("/requirements/0/props/npcId");

			long[] sword = buy(player, at.getJSONObject(stalls.get("BLACKSMITHING.GOODS").getString("npcDefId")), stalls.get("BLACKSMITHING.GOODS"), 0, "WEAPON.PRACTICE.SWORD");
			enter(player, interior);
			warp(player, inside.getJSONObject(housecarl).getInt("x"), inside.getJSONObject(housecarl).getInt("y") + 1);

			// Swings of the sword on the belt until the housecarl falls.
			assertEquals(2, sword[0]);

			GameClient.Frame death = null;

			// Up to 10 swings are made, each waiting 1.5 s for the housecarl's death.
			for (int swing = 0; swing < 10 && death == null; swing++) {
				player.send("CORE.COMMAND.MELEE.WEAPON.SWING", out -> out.writeByte((int)sword[1]));
				death = player.take("CORE.COMMAND.PLAYER.DEATH", 1500);
			}

			assertNotNull(death, "the housecarl was not bested");

			leave(player);
			visit(player, at.getJSONObject(elder));
			handIn(player, chain.get(6));
		}
	}

	/** Takes the step at the NPC that gives it (the NPC as saved in the npc cache). */
	private static void accept(GameClient player, JSONObject giver, JSONObject step) throws Exception {
		visit(player, giver);
		assertTrue(QuestIT.quest(player, "CORE.COMMAND.QUEST.ACCEPTED", step.getString("questId")).in.readBoolean(), step.getString("questId"));
	}

	/** Hands the step in where the player stands, is told it is completed and is paid 10. */
	private static void handIn(GameClient player, JSONObject step) throws Exception {
		GameClient.Frame completed = null;

		// The hand-in is retried for up to 15 s, since the requirement may not yet have
		// registered.
		for (long end = System.currentTimeMillis() + 15000; completed == null && System.currentTimeMillis() < end; ) {
			completed = QuestIT.quest(player, "CORE.COMMAND.QUEST.COMPLETED", step.getString("questId"));
		}

		assertNotNull(completed, step.getString("questId") + " could not be handed in");
		assertTrue(completed.in.readBoolean());
		assertEquals(step.getString("questId"), completed.in.readUTF());

		GameClient.Frame currency = player.take("CORE.COMMAND.ALTER.CURRENCY");

		// A reward has mode 0, where a purchase in buy() has 1.
		assertEquals(0, currency.in.read());
		assertEquals(10, currency.in.readDouble(), step.getString("questId"));
	}

	private static void visit(GameClient player, JSONObject npc) throws Exception {
		warp(player, npc.getJSONObject("loc").getInt("x"), npc.getJSONObject("loc").getInt("y"));
	}

	/** Buys the item of the vendor's slot at its NPC; the slot type, slot index and id it is given. */
	private static long[] buy(GameClient player, JSONObject npc, JSONObject vendor, int slot, String itemId) throws Exception {
		visit(player, npc);
		player.send("CORE.COMMAND.PURCHASE.ITEM.VENDOR", out -> {
			out.writeDouble(vendor.getLong("vendorInstanceId"));
			out.writeDouble(npc.getLong("id"));
			out.writeByte(slot);
			out.writeBoolean(false);
		});
		assertEquals(1, player.take("CORE.COMMAND.ALTER.CURRENCY").in.read(), "paid");

		return assigned(player, itemId);
	}

	/** The slot type, slot index and id of the next item of the definition given to the player. */
	private static long[] assigned(GameClient player, String itemId) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			EnhancedDataInputStream in = player.take("CORE.COMMAND.ASSIGN.ITEM").in;

			in.readByte();
			in.readUTF();

			long[] slot = { in.readByte(), in.readByte(), 0 };

			// slot[2] is set only when the item flag is true. Negative ids and other items are
			// skipped.
			if (in.readBoolean() && (slot[2] = (long)in.readDouble()) >= 0 && in.readUTF().equals(itemId)) {
				return slot;
			}
		}

		throw new AssertionError("no " + itemId + " given");
	}

	/** A hedge of the overworld, and a tile beside it that no placeable stands on: id, x, y. */
	private static long[] hedge(Path etc) throws Exception {
		JSONObject placeables = new JSONObject(Files.readString(etc.resolve("instances/0/placeableItemCache.json")));
		Set<String> taken = new HashSet<>();

		for (String id : placeables.keySet()) {
			taken.add(placeables.getJSONObject(id).getJSONObject("location").getInt("x") + "," + placeables.getJSONObject(id).getJSONObject("location").getInt("y"));
		}

		for (String id : placeables.keySet()) {
			JSONObject loc = placeables.getJSONObject(id).getJSONObject("location");

			// Only the origin tiles of placeables are checked, not their footprints.
			if (placeables.getJSONObject(id).getString("itemDef").equals("FENCE.BUSH") && !taken.contains(loc.getInt("x") + "," + (loc.getInt("y") + 1))) {
				return new long[] { Long.parseLong(id), loc.getInt("x"), loc.getInt("y") + 1 };
			}
		}

		throw new AssertionError("no hedge");
	}

	/** Walks into the interior whose template is named from its building's entrance. */
	private static int[] enter(GameClient player, String template) throws Exception {
		JSONObject placeables = new JSONObject(Files.readString(server.etc().resolve("instances/0/placeableItemCache.json")));
		JSONObject building = null, entrance = null;

		for (String id : placeables.keySet()) {
			if (placeables.getJSONObject(id).getJSONObject("userDefinedData").optString("instanceTriggerTemplateId").equals(template)) {
				building = placeables.getJSONObject(id);
			}
		}

		for (Object item : new JSONArray(Files.readString(server.etc().resolve("items.json")))) {
			if (((JSONObject)item).getString("itemId").equals(building.getString("itemDef"))) {
				// The trigger tile is an offset from the building's location.
				entrance = (JSONObject)((JSONObject)item).query("/props/states/main/instanceTrigger/triggerTile");
			}
		}

		int x = building.getJSONObject("location").getInt("x") + entrance.getInt("x"), y = building.getJSONObject("location").getInt("y") + entrance.getInt("y");

		// A step from the tile below the entrance onto it.
		warp(player, x, y + 1);
		step(player, 0, -1);

		int[] arrival = transition(player.await("CORE.COMMAND.INSTANCE.TRANSITION"));

		// Instance 0 is the overworld, so a real interior has a higher id.
		assertTrue(arrival[0] > 0, template + " in instance " + arrival[0]);
		return new int[] { arrival[0], x, y };
	}

	/** Walks out through the door inside, one tile below the arrival (from the tile above it). */
	private static int[] leave(GameClient player) throws Exception {
		// Stepping 2 down from 64,63 reaches 64,65, the door one tile below an arrival at 64,64.
		warp(player, 64, 63);
		step(player, 0, 2);

		return transition(player.await("CORE.COMMAND.INSTANCE.TRANSITION"));
	}
}
