package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elvolin.io.EnhancedDataInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A server whose world does not exist yet, started with the procedural world generator as its
 * default: the world it makes and loads has settlements, provinces and roads.
 */
public class ProceduralWorldIT {
	private static final int WATER = 1 << 9;

	@Test
	public void aFreshWorldHasSettlementsWithStallsAndVendorsProvincesAndRoadsAndCountsVisits() throws Exception {
		try (TestServer server = TestServer.fresh("procedural", "default.world.gen=net.elvolin.server.worldgen.procedural.ProceduralWorldGen")) {
			server.up();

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

			assertEquals(6, market.getJSONArray("stalls").length());
			assertNotNull(settlement(settlements, "LYCEUM_1"));
			assertNotNull(settlement(settlements, "TRADESMAN_1"));

			int roads = politics.getJSONArray("roads").length();

			for (Object province : politics.getJSONArray("provinces")) {
				roads += ((JSONObject)province).getJSONArray("roads").length();
			}

			assertTrue(politics.getJSONArray("provinces").length() > 0 && roads > 0, politics.toString());

			HttpURLConnection map = (HttpURLConnection)new URL("http://localhost:" + server.csPort + "/csSupport/worldMap/politics").openConnection();

			assertEquals(200, map.getResponseCode());

			try (InputStream in = map.getInputStream()) {
				assertArrayEquals(new byte[] { (byte)0x89, 'P', 'N', 'G' }, in.readNBytes(4));
			}

			// The loaded world holds the town's houses and stalls and its spawned vendor.
			server.awaitLog(npcDef + " with id", 20);

			JSONObject placeables = WorldData.save(server);
			JSONObject npcs = new JSONObject(Files.readString(etc.resolve("instances/0/npcCache.json"))).getJSONObject("npcs");
			JSONObject bounds = town.getJSONObject("bounds");
			int houses = 0, stalls = 0;

			for (String id : placeables.keySet()) {
				JSONObject placeable = placeables.getJSONObject(id);

				if (inside(bounds, placeable.getJSONObject("location"))) {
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

			try (GameClient gm = server.client()) {
				assertNull(gm.login("admin"));
				assertNull(gm.createCharacter("Warden"));
				gm.loadCharacter("Warden");

				// Two tiles out from a gate on dry land, then a walk to the gate.
				int[] from = null, gate = null;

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

				int[] start = from, to = gate;

				gm.send("CORE.COMMAND.PLAYER.PATH", out -> {
					out.writeBoolean(false);
					out.writeShort(to[0] - start[0] + 16);
					out.writeShort(to[1] - start[1] + 10);
				});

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
					out.writeDouble(vendorId);
					out.writeDouble(npcId);
				});

				GameClient.Frame answer = gm.await("CORE.COMMAND.GET.VENDOR");

				assertTrue(answer.in.readBoolean());
				assertEquals(npcDef, answer.in.readUTF());
			}
		}
	}

	/** Warps the GM's character and waits for its move there (the GM's own PLAYER.MOVE frames give mode 0). */
	private static void warp(GameClient gm, int x, int y) throws Exception {
		gm.console("/warp " + x + "," + y);

		while (true) {
			EnhancedDataInputStream in = gm.await("CORE.COMMAND.PLAYER.MOVE").in;

			in.readByte();
			in.readBoolean();
			in.readByte();
			in.readUTF();

			if (in.readBoolean()) {
				in.readDouble();
			}

			if (in.readShort() == x && in.readShort() == y) {
				return;
			}
		}
	}

	private static boolean water(short[] masks, int x, int y) {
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
		return point.getInt("x") >= bounds.getInt("x") && point.getInt("x") < bounds.getInt("x") + bounds.getInt("w")
			&& point.getInt("y") >= bounds.getInt("y") && point.getInt("y") < bounds.getInt("y") + bounds.getInt("h");
	}

	/** The settlements the GM's character has visited, from the REST metrics. */
	private static String visited(TestServer server) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + server.csPort + "/rest/net/elvolin/player/Warden/metrics").openConnection();

		try (InputStream in = connection.getInputStream()) {
			JSONObject metric = new JSONObject(new String(in.readAllBytes())).optJSONObject("core");

			return metric == null ? "" : String.valueOf(metric.query("/metric/settlement/visited/settlements"));
		}
	}

	@Test
	public void aLyceumsQuestChainHasAStepOfEachProceduralKindAndItsStepsAreGivenDoneAndRewardedAtItsNpcs() throws Exception {
		try (TestServer server = TestServer.fresh("lyceumQuests", "default.world.gen=net.elvolin.server.worldgen.procedural.ProceduralWorldGen")) {
			server.up();

			Path etc = server.etc();
			JSONObject first = null;
			List<String> steps = new ArrayList<>();

			for (Object quest : new JSONObject(Files.readString(etc.resolve("quests.json"))).getJSONArray("quests")) {
				if (((JSONObject)quest).getString("questId").startsWith("LYCEUM_1.CHAIN_0_")) {
					steps.add(((JSONObject)quest).getJSONArray("requirements").getJSONObject(0).getString("id"));
					first = ((JSONObject)quest).getString("questId").endsWith("_0") ? (JSONObject)quest : first;
				}
			}

			// A step of each kind: the plain and the preset delivery, proximity, collection, craft,
			// damage and kill.
			Collections.sort(steps);
			assertEquals(List.of("COLLECT.RESOURCE", "CRAFT.ITEM", "DAMAGE.PLACEABLE", "DELIVER.ITEM", "DELIVER.ITEM", "KILL.NPC", "NPC.PROXIMITY"), steps);

			// The first step is given at the lyceum's elder and handed in at another of its NPCs; the
			// elder gives an item of its own, named as the quest names it.
			String elder = first.getJSONObject("trigger").getString("referenceId"), resolver = first.getJSONObject("resolver").getString("referenceId");
			String letter = first.getJSONObject("trigger").getJSONObject("props").getJSONArray("assignItems").getString(0);

			for (Object item : new JSONArray(Files.readString(etc.resolve("items.json")))) {
				if (((JSONObject)item).getString("itemId").equals(letter)) {
					assertTrue(first.getString("summary").contains("<b>" + ((JSONObject)item).getString("name") + "</b>"), item.toString());
				}
			}

			assertTrue(elder.matches("LYCEUM_1\\.\\w+\\.OUTSIDE\\.QUEST"), elder);
			server.awaitLog(elder + " with id", 20);
			server.awaitLog(resolver + " with id", 20);
			WorldData.save(server);

			JSONObject npcs = new JSONObject(Files.readString(etc.resolve("instances/0/npcCache.json"))).getJSONObject("npcs");
			JSONObject at = new JSONObject();

			for (String id : npcs.keySet()) {
				at.put(npcs.getJSONObject(id).getString("npcDef"), npcs.getJSONObject(id).getJSONObject("loc"));
			}

			try (GameClient player = server.client()) {
				assertNull(player.login("admin"));
				assertNull(player.createCharacter("Pilgrim"));
				player.loadCharacter("Pilgrim");

				warp(player, at.getJSONObject(elder).getInt("x"), at.getJSONObject(elder).getInt("y"));
				assertTrue(QuestIT.quest(player, "CORE.COMMAND.QUEST.ACCEPTED", "LYCEUM_1.CHAIN_0_0").in.readBoolean());

				// The letter the elder gave is delivered once the player is at the resolver.
				warp(player, at.getJSONObject(resolver).getInt("x"), at.getJSONObject(resolver).getInt("y"));

				GameClient.Frame completed = null;

				for (long end = System.currentTimeMillis() + 15000; completed == null && System.currentTimeMillis() < end; ) {
					completed = QuestIT.quest(player, "CORE.COMMAND.QUEST.COMPLETED", "LYCEUM_1.CHAIN_0_0");
				}

				assertNotNull(completed, "the letter was not delivered");
				assertTrue(completed.in.readBoolean());
				assertEquals("LYCEUM_1.CHAIN_0_0", completed.in.readUTF());

				GameClient.Frame currency = player.take("CORE.COMMAND.ALTER.CURRENCY");

				assertEquals(0, currency.in.read());
				assertEquals(10, currency.in.readDouble());

				warp(player, at.getJSONObject(elder).getInt("x"), at.getJSONObject(elder).getInt("y"));
				assertTrue(QuestIT.quest(player, "CORE.COMMAND.QUEST.ACCEPTED", "LYCEUM_1.CHAIN_0_1").in.readBoolean());
			}
		}
	}
}
