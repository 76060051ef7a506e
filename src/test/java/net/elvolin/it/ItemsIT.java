/*
 * Integration tests for items, tools, crafting, vendors and mail on one server, whose world is
 * assembled in a shared PlayData before startup: item and placeable definitions, recipes,
 * characters with prepared inventories, placed objects, NPCs, a vendor, a quest and one mail.
 * start writes that data, a mannequin sprite mod and several config files into a fresh server and
 * then starts it, keeping the ids of placed objects and NPCs in static fields for the tests to
 * target. Each test logs in characters of its own through play, sends hand-built payloads and
 * collects replies with frames, which accepts them in any order. The item, assigned, removed and
 * currency helpers turn reply fields into short strings for the assertions.
 */
package net.elvolin.it;

import static net.elvolin.it.PlayData.json;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.it.GameClient.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Items, tools, crafting, vendors and mail for characters in a started server, each test with
 * characters of its own standing beside the items, NPCs and vendors the test data gives the world.
 */
public class ItemsIT {
	/**
	 * Filled in start before the server exists; the data is only read when the server starts.
	 */
	private static final PlayData data = new PlayData();
	private static TestServer server;
	/**
	 * Ids of placed objects, NPCs and one cached axe, set in start and written into the payloads
	 * the tests send.
	 */
	private static long stand, ownCrate, othersCrate, ownChest, othersChest, keyedChest, lockedChest, smithsChest, lever, campfire, sheep, goat, merchant, farMerchant, axe;

	private static JSONObject placeable(String id, String extra) {
		// Gives both states a 32x32 hit box and a durability of exactly 100.
		JSONObject def = data.world.placeable(id, "main", new String[] { "main", "on" }, new JSONObject());

		for (String state : new String[] { "main", "on" }) {
			def.getJSONObject("props").getJSONObject("states").getJSONObject(state).put("hitBox", json("{x:0,y:0,w:32,h:32}")).put("durability", json("{exact:100}"));
		}

		// props is taken out of the extra JSON first, so it is merged key by key into the
		// definition's props rather than replacing them whole; every other top-level key is copied
		// over.
		JSONObject more = json(extra), props = more.has("props") ? (JSONObject)more.remove("props") : new JSONObject();

		for (String key : more.keySet()) def.put(key, more.get(key));
		for (String key : props.keySet()) def.getJSONObject("props").put(key, props.get(key));

		return def;
	}

	/**
	 * The recorded placer decides access later: Woodcutter may damage the crate placed with an
	 * empty placer but not the one placed by admin.
	 */
	private static long place(String itemDef, int x, int y, String placer, JSONObject userDefinedData) {
		long id = data.world.place(itemDef, x, y, "main", userDefinedData);

		data.world.placeables.getJSONObject(String.valueOf(id)).put("placer", placer);
		return id;
	}

	@BeforeAll
	public static void start() throws Exception {
		// Item definitions in relaxed JSON; the values the tests rely on include the apple's heal
		// of 20, the axe's worth of 40 and durability of 2, and the turf's stamina cost of 100000.
		data.item("{itemId:'TEST.APPLE',stackable:true,worth:5,props:{type:'FOOD',tool:{consumes:1,heals:20}}}");
		data.item("{itemId:'TEST.ALE',props:{type:'DRINK',tool:{consumes:1,appliesModifiers:[],creates:{itemId:'TEST.MUG',exact:1}}}}");
		data.item("{itemId:'TEST.MUG',worth:4}");
		data.item("{itemId:'TEST.AXE',worth:40,props:{type:'AXE',durability:2,tool:{damage:{exact:10},range:3}}}");
		// The two key items differ only in their access handler, which decides who may open the
		// chest holding them.
		data.item("{itemId:'TEST.KEY',props:{type:'KEY',accessHandler:'net.elvolin.state.item.access.FullAccessHandler'}}");
		data.item("{itemId:'TEST.LOCK',props:{type:'KEY',accessHandler:'net.elvolin.state.item.access.PossessorOfKeyAccessHandler'}}");
		data.item("{itemId:'ITEM.KEY.GOLD'}");
		data.item("{itemId:'TEST.SAPLING',stackable:true,props:{tool:{placeable:'TEST.BUSH',range:2,consumes:1}}}");
		data.item("{itemId:'TEST.HOE',props:{type:'HOE',durability:9,tool:{range:2}}}");
		data.item("{itemId:'TEST.SOD',stackable:true,props:{type:'SOD',tool:{range:2,coverLayer:6,minimumLayer:5,consumes:1}}}");
		data.item("{itemId:'TEST.TURF',props:{type:'TURF',tool:{range:2,coverLayer:6,minimumLayer:5,stamina:100000}}}");
		data.item("{itemId:'TEST.WATER',props:{type:'BUCKET',subType:'WATER',tool:{range:2}}}");
		data.item("{itemId:'ITEM.BUCKET.EMPTY'}");
		data.item("{itemId:'TEST.SHEARS',props:{type:'SHEARS',durability:9,tool:{range:2,efficiency:{exact:2}}}}");
		data.item("{itemId:'WOOL.BLOCK',stackable:true}");
		data.item("{itemId:'TEST.PIG.BARREL',props:{type:'ANIMAL.BARREL',tool:{range:2,produces:{npc:'TEST.PIG',frequency:1}}}}");
		data.item("{itemId:'TEST.EGG',props:{type:'EGG',tool:{range:2,aoeId:'NONE',produces:{npc:'TEST.PENGUIN',frequency:1}}}}");
		data.item("{itemId:'TEST.EXCAVATOR',props:{type:'EXCAVATOR',tool:{range:2,aoeId:'NONE'}}}");
		data.item("{itemId:'TEST.TRAP',props:{type:'TRAP.BARREL',tool:{range:2}}}");
		data.item("{itemId:'ITEM.BARREL.GOAT'}");
		data.item("{itemId:'TEST.TAG',stackable:true,props:{type:'NAMETAG',tool:{range:2,consumes:1}}}");
		data.item("{itemId:'TEST.PLANK',stackable:true}");
		data.item("{itemId:'TEST.STOOL'}");
		data.item("{itemId:'TEST.KEYS',props:{type:'ITEM.PAIR',subType:'KEY',tool:{}}}");
		data.item("{itemId:'ITEM.KEY'}");

		placeable("TEST.CRATE", "{props:{susceptible:{AXE:{}}}}");
		placeable("TEST.CHEST", "{keyed:true}");
		placeable("TEST.LEVER", "{props:{allowsDirectStateChange:true,stateChangeRange:2}}");
		placeable("TEST.BUSH", "{}");
		placeable("CRAFT.CAMPFIRE", "{}");

		// The first recipe puts 2 planks in the first of nine cells; the freeform one lists two
		// cells of one plank each, and both consume their planks.
		data.recipes.put(json("{recipeId:'TEST.STOOL.RECIPE',type:0,craftType:'GENERAL',result:{itemId:'TEST.STOOL',stackSize:1},"
			+ "recipe:[{itemId:'TEST.PLANK',stackSize:2,consumed:true},null,null,null,null,null,null,null,null]}"));
		data.recipes.put(json("{recipeId:'TEST.STOOL.FREEFORM',type:2,craftType:'GENERAL',result:{itemId:'TEST.STOOL',stackSize:1},"
			+ "recipe:[{itemId:'TEST.PLANK',stackSize:1,consumed:true},{itemId:'TEST.PLANK',stackSize:1,consumed:true}]}"));

		// Eating, drinking, dropping and destroying
		PlayData.stats(data.character("Eater", 10, 10, 0, "2:0=TEST.APPLE|3", "2:1=TEST.ALE"), "{health:50}");

		// Wear, breakage and damage to placeables
		axe = data.cached("TEST.AXE", null);
		// Inventory entries read block:index=item, with |n for a stack size, or a cached item's id
		// in place of the item.
		data.character("Woodcutter", 20, 10, 0, "2:0=" + axe);
		// The crate stands next to Woodcutter at 20,10, within the axe's range of 3.
		ownCrate = place("TEST.CRATE", 21, 10, "", null);
		othersCrate = place("TEST.CRATE", 20, 11, "admin", null);

		// Access and state changes; the keeper's sprite has the frames an armor stand draws, and it
		// holds gold keys of its own making and of Smith's.
		long ownKey = data.cached("ITEM.KEY.GOLD", null), smithsKey = data.cached("ITEM.KEY.GOLD", null);

		// The two gold keys differ only in their crafter; with them, Keeper may open Smith's
		// locked chest but not admin's.
		data.world.itemCache.getJSONObject(String.valueOf(ownKey)).put("crafter", "Keeper");
		data.world.itemCache.getJSONObject(String.valueOf(smithsKey)).put("crafter", "Smith");
		// The appearance uses the mannequin sprite from the mod added below.
		data.character("Keeper", 30, 10, 0, "2:0=TEST.MUG", "1:0=" + ownKey, "1:1=" + smithsKey).put("appearances", new JSONArray().put(json("{spriteDef:'TEST.MANNEQUIN',layers:{body:{index:0}}}")));
		placeable("TEST.STAND", "{container:true,containerSize:6}").getJSONObject("props").getJSONObject("states").getJSONObject("main")
			.put("contentsRenderer", "net.elvolin.state.item.container.ArmorStandContentsRenderer");
		// The stand starts with one cached mug as its only content.
		stand = place("TEST.STAND", 29, 11, "Keeper", new JSONObject().put("items", new JSONArray().put(data.cached("TEST.MUG", null))));
		ownChest = place("TEST.CHEST", 31, 10, "Keeper", null);
		othersChest = place("TEST.CHEST", 30, 11, "admin", null);
		// The chest with a full-access key is open to Keeper even though admin placed it; the ones
		// holding the lock item depend on the possessor-of-key handler.
		keyedChest = place("TEST.CHEST", 31, 11, "admin", new JSONObject().put("keySlot", data.cached("TEST.KEY", null)));
		lockedChest = place("TEST.CHEST", 30, 9, "admin", new JSONObject().put("keySlot", data.cached("TEST.LOCK", null)));
		smithsChest = place("TEST.CHEST", 31, 9, "Smith", new JSONObject().put("keySlot", data.cached("TEST.LOCK", null)));
		// The lever is one tile from Keeper, within its state-change range of 2.
		lever = place("TEST.LEVER", 29, 10, "Keeper", null);

		// An item pair
		data.character("Pairer", 50, 10, 0, "2:0=TEST.KEYS");

		// Tools on the land
		data.character("Planter", 40, 10, 0, "2:0=TEST.SAPLING|2", "2:1=TEST.HOE", "2:2=TEST.SOD|2", "2:3=TEST.WATER", "2:4=TEST.TURF");
		// The campfire is within the water bucket's range of 2 from Planter at 40,10.
		campfire = place("CRAFT.CAMPFIRE", 41, 11, "", null);

		// Animals
		data.npcDef("TEST.SHEEP", "ANIMAL.SHEEP.ADULT", "{}");
		// The shorn sheep is spawned under this definition once the sheep is shorn.
		data.npcDef("SHORN.WHITE.SHEEP", "HUMAN.MALE", "{}");
		data.npcDef("TEST.PIG", "HUMAN.MALE", "{canBeDomesticated:true}");
		data.npcDef("TEST.PENGUIN", "HUMAN.MALE", "{}");
		data.npcDef("TEST.GOAT", "HUMAN.MALE", "{canBeDomesticated:true,animalType:'GOAT'}");
		// Herder's belt holds slots 0 to 5, so shearing's wool lands in the next free slot, 2:6.
		data.character("Herder", 10, 40, 0, "2:0=TEST.SHEARS", "2:1=TEST.PIG.BARREL", "2:2=TEST.TAG|2", "2:3=TEST.TRAP", "2:4=TEST.EGG", "2:5=TEST.EXCAVATOR");
		// Both animals stand next to Herder at 10,40.
		sheep = data.npc("TEST.SHEEP", 11, 40);
		goat = data.npc("TEST.GOAT", 10, 41);

		// Vendors and repairs
		data.npcDef("TEST.MERCHANT", "HUMAN.MALE", "{props:{repair:true}}");
		merchant = data.npc("TEST.MERCHANT", 41, 40);
		// The far merchant stands at 60,60, out of reach of the buyers near 40,40.
		farMerchant = data.npc("TEST.MERCHANT", 60, 60);
		// The vendor's slot 0 sells five apples and slot 1 the axe.
		data.vendor("TEST.VENDOR", PlayData.slot("TEST.APPLE|5", 0), PlayData.slot("TEST.AXE", 600000));
		// Vendor instance 1 is the id that every vendor request below sends first.
		data.vendorInstance(1, "TEST.VENDOR", "TEST.MERCHANT");
		// Both axes have lost half their durability.
		data.character("Buyer", 40, 40, 200, "2:0=" + data.cached("TEST.AXE", json("{durability:1}")), "1:0=TEST.MUG");
		// Pauper has no currency, so buying and repairing are both refused.
		data.character("Pauper", 40, 41, 0, "2:0=" + data.cached("TEST.AXE", json("{durability:1}")));

		List<String> full = new ArrayList<>();

		// Hoarder's 45 slots in block 1 and 10 in block 2 are all taken by mugs; with 1000
		// currency, only the lack of room can refuse the purchase.
		for (int i = 0; i < 45; i++) full.add("1:" + i + "=TEST.MUG");
		for (int i = 0; i < 10; i++) full.add("2:" + i + "=TEST.MUG");

		data.character("Hoarder", 42, 41, 1000, full.toArray(new String[0]));

		// Crafting, and a quest to craft two stools
		PlayData.stats(data.character("Crafter", 10, 50, 0, "1:0=TEST.PLANK|3", "1:1=TEST.MUG", "1:2=TEST.PLANK"), "{advancements:['CRAFTING.SKILL.GENERAL.LEVEL0']}");
		// Novice has planks in the crafting grid (block 4) but lacks the crafting advancement
		// Crafter has.
		data.character("Novice", 11, 50, 0, "4:0=TEST.PLANK|2");

		JSONObject stools = new GameData().quest("TEST.STOOLS", "TEST.MERCHANT");

		// The quest is met once two TEST.STOOL items are crafted; "stools" is the requirement id
		// the quest update reports.
		stools.getJSONArray("requirements").put(GameData.condition("progress.ItemCrafted", json("{itemId:'TEST.STOOL',count:2}")).put("id", "stools"));

		// Mail
		data.character("Sender", 30, 50, 0).put("draft", json("{sender:'Sender',subject:'',body:'',attachments:[" + data.cached("TEST.MUG", null) + "]}"));
		data.character("Receiver", 31, 50, 0);

		// The stale mail is put in the mail cache for Receiver and must not be in the inbox at
		// login.
		String stale = json("{sender:'Elder',receiver:'Receiver',subject:'Stale',body:'',sent:'2000-01-01T00:00:00.000',attachments:["
			+ data.cached("TEST.MUG", null) + "]}").toString();

		// fresh() makes the server folder, into which all data and config is written before up().
		server = TestServer.fresh("items");
		data.write(server.etc());

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String frames = "{fps:1,baseOffset:{x:0,y:0},frameRegion:{w:32,h:32},frames:[{x:0,y:0}]}";

		// A blank 32x32 PNG serves as the mannequin's body layer image.
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", body);
		server.addMod("test.mannequin", true, Map.of("test/mannequin/body.png", body.toByteArray(),
			"test/mannequin/mod.json", ("{name:'Mannequin',description:'',version:'1.0',manifest:{SPR:[{key:'TEST.MANNEQUIN',def:'test.mannequin'}],"
				+ "IMG:[{key:'test.mannequin.body',def:'test.mannequin.body',spriteLayerImage:true}]}}").getBytes(),
			"test/mannequin/Definition.json", ("{name:'Mannequin',baseSprite:'test.mannequin',defaultFrameSet:'idle',frameSets:{idle:" + frames + ",idleDown:" + frames + "},"
				+ "layers:[{id:'body',name:'Body',isBaseLayer:true,options:[{name:'Plain',image:'body'}]}]}").getBytes()));

		// Markup 2, repair discount 0.5 and at most one item kept for buyback drive the vendor
		// test's numbers.
		TestServer.write(server.dir.resolve("dat/default/world.cfg"), "world.gen=net.elvolin.server.worldgen.defaults.DefaultWorldGen\n"
			+ "vendor.markup=2.0\nvendor.repair.discount=0.5\nvendor.max.buyback=1\n");
		TestServer.write(server.etc().resolve("mailCache.json"), "{'1':" + stale + "}");
		TestServer.write(server.etc().resolve("quests.json"), json("{procedural:{},progress:[],resolvers:[],triggers:[],conditions:{completion:[],abandon:[]}}")
			.put("quests", new JSONArray().put(stools)).toString());
		TestServer.write(server.etc().resolve("manifest.json"), "{SPR:[{key:'HUMAN.MALE',def:'net.elvolin.server.worldgen.defaults.sprites.human.male'},"
			+ "{key:'ANIMAL.SHEEP.ADULT',def:'net.elvolin.server.worldgen.defaults.sprites.human.male'}],"
			+ "IMG:[{key:'human.body',def:'net.elvolin.server.worldgen.defaults.sprites.human.body',spriteLayerImage:true}]}");
		// The instance's track listing plays TEST.TUNE for the music test.
		TestServer.write(server.etc().resolve("instances/0/instance.json"), "{terrain:'overworld',size:64,defaultLayer:5,defaultBiome:0,spawn:{x:32,y:32},"
			+ "trackListing:{tracks:['TEST.TUNE'],interval:{exact:1000}}}");

		server.up();
	}

	@AfterAll
	public static void stop() throws Exception {
		// start may fail before server is assigned, and the null check keeps the failure from
		// being hidden by another exception.
		if (server != null) {
			server.close();
		}
	}

	/** A client playing the character, whose account is its name in lower case. */
	private static GameClient play(String name) throws Exception {
		// Fails the test if login returns any refusal message; the account name is the character
		// name in lower case.
		GameClient client = server.client();

		assertNull(client.login(name.toLowerCase()));
		client.loadCharacter(name);
		return client;
	}

	/** The first frame of each command, in whatever order they come; fails after 10 s. */
	private static Map<String, EnhancedDataInputStream> frames(GameClient client, String... commandIds) throws Exception {
		// Frames of other commands, and repeats of one already taken, are read and dropped;
		// commands are matched by the opcode looked up for each id.
		Map<String, EnhancedDataInputStream> frames = new HashMap<>();
		Map<Integer, String> wanted = new HashMap<>();

		for (String id : commandIds) wanted.put(client.opCode("CORE.COMMAND." + id), id);

		for (long end = System.currentTimeMillis() + 10000; frames.size() < commandIds.length; ) {
			// Each wait is at least 1 ms, so past the deadline one more frame is still waited for,
			// and a null then fails the test.
			Frame frame = client.next(Math.max(1, end - System.currentTimeMillis()));

			assertNotNull(frame, "missing " + wanted.values() + " besides " + frames.keySet());

			if (wanted.containsKey(frame.opCode) && !frames.containsKey(wanted.get(frame.opCode))) {
				frames.put(wanted.get(frame.opCode), frame.in);
			}
		}

		return frames;
	}

	private static EnhancedDataInputStream frame(GameClient client, String commandId) throws Exception {
		return frames(client, commandId).get(commandId);
	}

	private static void send(GameClient client, String commandId, GameClient.Payload payload) throws IOException {
		client.send("CORE.COMMAND." + commandId, payload);
	}

	private static boolean quiet(GameClient client, String commandId) throws Exception {
		return client.quiet("CORE.COMMAND." + commandId, 1500);
	}

	/** A slot as the server writes it: "ITEM.ID|stack", null when empty. */
	private static String item(EnhancedDataInputStream in) throws IOException {
		// A false flag means an empty slot; otherwise an id double and a string are skipped around
		// the item id, and after the stack short two bytes are skipped, then two optional large
		// strings.
		if (!in.readBoolean()) {
			return null;
		}

		in.readDouble();

		String id = in.readUTF();

		in.readUTF();

		int stack = in.readShort();

		in.skipBytes(2);

		for (int i = 0; i < 2; i++) if (in.readBoolean()) in.readLargeUTF();

		return id + "|" + stack;
	}

	/** An ASSIGN.ITEM frame: "name block:index ITEM|stack" for a character, "#id block:index ..." for a placeable. */
	private static String assigned(EnhancedDataInputStream in) throws IOException {
		// An owner byte of 0 means a character name follows; anything else means a placeable id as
		// a double.
		String owner = in.readByte() == 0 ? in.readUTF() : "#" + (long)in.readDouble();

		return owner + " " + in.readByte() + ":" + in.readByte() + " " + item(in);
	}

	/** A REMOVE.INVENTORY.ITEM frame for a character: "name block:index left". */
	private static String removed(EnhancedDataInputStream in) throws IOException {
		// Only character frames are expected, and the last byte is the count left in the slot.
		assertEquals(0, in.readByte());
		return in.readUTF() + " " + in.readByte() + ":" + in.readByte() + " " + in.readByte();
	}

	/** An ALTER.CURRENCY frame: "mode amount balance". */
	private static String currency(EnhancedDataInputStream in) throws IOException {
		// Mode 1 is sent when the character pays, 0 when it is paid, as in "1 50 150" for a
		// purchase and "0 4 74" for a sale.
		int mode = in.readByte();

		return mode + " " + (long)in.readDouble() + " " + (long)in.readDouble();
	}

	private static void point(net.elvolin.io.EnhancedDataOutputStream out, int x, int y) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
	}

	private static void npc(net.elvolin.io.EnhancedDataOutputStream out, long npcId) throws IOException {
		out.writeByte(0);
		out.writeDouble(npcId);
	}

	@Test
	public void foodHealsDrinkLeavesItsMugAndItemsAreDroppedOrDestroyed() throws Exception {
		try (GameClient client = play("Eater")) {
			// The apple in 2:0 is eaten, so its stack of 3 drops to 2.
			send(client, "CONSUME.FOOD", out -> { out.writeByte(0); out.writeByte(0); out.writeBoolean(false); });
			assertEquals("Eater 2:0 2", removed(frame(client, "REMOVE.INVENTORY.ITEM")));

			// Healed by the apple's 20 from the 50 the character had.
			for (EnhancedDataInputStream health; ; ) {
				// Health frames are read until the value reaches 70, the 50 the character had plus
				// 20; mode 0 frames carry a maximum first, which is skipped.
				int mode = (health = frame(client, "PLAYER.HEALTH")).readByte();

				health.readByte();
				health.readUTF();

				if (mode == 0) health.readInt();
				if (health.readInt() >= 70) break;
			}

			// The ale in 2:1 is used up, and its mug is assigned into the same slot.
			send(client, "CONSUME.DRINK", out -> { out.writeByte(0); out.writeByte(1); out.writeBoolean(false); });

			Map<String, EnhancedDataInputStream> drunk = frames(client, "REMOVE.INVENTORY.ITEM", "ASSIGN.ITEM");

			assertEquals("Eater 2:1 0", removed(drunk.get("REMOVE.INVENTORY.ITEM")));
			assertEquals("Eater 2:1 TEST.MUG|0", assigned(drunk.get("ASSIGN.ITEM")));

			// One apple dropped from the stack, then the mug destroyed; each removal sounds.
			send(client, "REMOVE.INVENTORY.ITEM", out -> { out.writeByte(-1); out.writeBoolean(false); out.writeByte(2); out.writeByte(0); out.writeByte(1); out.writeDouble(-1); out.writeDouble(-1); });
			// One apple of the remaining 2 is dropped, leaving 1.
			assertEquals("Eater 2:0 1", removed(frame(client, "REMOVE.INVENTORY.ITEM")));
			// This payload differs from the drop above in its boolean, set to true, and in its
			// slot, 2:1, holding the mug.
			send(client, "REMOVE.INVENTORY.ITEM", out -> { out.writeByte(-1); out.writeBoolean(true); out.writeByte(2); out.writeByte(1); out.writeByte(0); out.writeDouble(-1); out.writeDouble(-1); });

			Map<String, EnhancedDataInputStream> destroyed = frames(client, "REMOVE.INVENTORY.ITEM", "MISC.PLAY.SOUND");

			assertEquals("Eater 2:1 0", removed(destroyed.get("REMOVE.INVENTORY.ITEM")));
			assertEquals("DELETE", destroyed.get("MISC.PLAY.SOUND").readUTF());
		}

	}

	@Test
	public void toolsWearOnPlaceablesTheirOwnerMayDamageAndBreak() throws Exception {
		try (GameClient client = play("Woodcutter")) {
			// No reply within 1.5 s means the damage was refused.
			send(client, "DAMAGE.PLACEABLE", out -> { out.writeDouble(othersCrate); out.writeDouble(axe); });
			assertTrue(quiet(client, "DAMAGE.PLACEABLE"), "someone else's crate");

			// The axe's durability of 2 drops to 1, reported with mode 1, the character's name,
			// slot 2:0 and the new value.
			send(client, "DAMAGE.PLACEABLE", out -> { out.writeDouble(ownCrate); out.writeDouble(axe); });

			Map<String, EnhancedDataInputStream> hit = frames(client, "DAMAGE.PLACEABLE", "ITEM.DURABILITY.UPDATE");

			assertEquals(ownCrate, (long)hit.get("DAMAGE.PLACEABLE").readDouble());

			EnhancedDataInputStream wear = hit.get("ITEM.DURABILITY.UPDATE");

			assertEquals(1, wear.readByte());
			assertEquals("Woodcutter", wear.readUTF());
			assertEquals("2:0 1", wear.readByte() + ":" + wear.readByte() + " " + wear.readInt());

			// The last of its durability breaks the axe, which leaves the belt.
			send(client, "DAMAGE.PLACEABLE", out -> { out.writeDouble(ownCrate); out.writeDouble(axe); });

			// With no durability left, the axe is removed and a break sound is played.
			Map<String, EnhancedDataInputStream> broken = frames(client, "REMOVE.INVENTORY.ITEM", "MISC.PLAY.SOUND");

			assertEquals("Woodcutter 2:0 0", removed(broken.get("REMOVE.INVENTORY.ITEM")));
			assertEquals("TOOL.BREAK", broken.get("MISC.PLAY.SOUND").readUTF());
		}
	}

	@Test
	public void accessFollowsThePlacerOrTheKeysHandlerAndPlaceablesTellTheirChanges() throws Exception {
		try (GameClient client = play("Keeper")) {
			// All five checks are sent first, and their replies are read in the same order as the
			// chests in this array.
			for (long chest : new long[] { ownChest, othersChest, keyedChest, lockedChest, smithsChest }) {
				send(client, "CHECK.ACCESS", out -> out.writeDouble(chest));
			}

			assertTrue(frame(client, "CHECK.ACCESS").readBoolean(), "own chest");
			assertFalse(frame(client, "CHECK.ACCESS").readBoolean(), "someone else's chest");
			assertTrue(frame(client, "CHECK.ACCESS").readBoolean(), "a key with full access");
			assertFalse(frame(client, "CHECK.ACCESS").readBoolean(), "a gold key of its own making");
			assertTrue(frame(client, "CHECK.ACCESS").readBoolean(), "a gold key of the placer's making");

			// The reply holds the chest's user data as a large string in JSON form, which has the
			// keySlot set at placement.
			send(client, "GET.USER.DEFINED.DATA", out -> { out.writeBoolean(true); out.writeDouble(0); out.writeDouble(keyedChest); });
			assertTrue(json(frame(client, "GET.USER.DEFINED.DATA").readLargeUTF()).has("keySlot"));

			// Only a player within reach takes from the stand.
			try (GameClient far = play("Pairer")) {
				// Pairer stands at 50,10, about 20 tiles from the stand at 29,11; block 5 together
				// with the stand's id points at the stand's contents.
				send(far, "REMOVE.INVENTORY.ITEM", out -> { out.writeByte(-1); out.writeBoolean(false); out.writeByte(5); out.writeByte(0); out.writeByte(0); out.writeDouble(stand); out.writeDouble(-1); });
				assertTrue(quiet(far, "REMOVE.INVENTORY.ITEM"), "a stand out of reach");
			}

			// Taking the mug off the armor stand redraws its contents for the players who see it.
			send(client, "REMOVE.INVENTORY.ITEM", out -> { out.writeByte(-1); out.writeBoolean(false); out.writeByte(5); out.writeByte(0); out.writeByte(0); out.writeDouble(stand); out.writeDouble(-1); });

			// The redraw frame carries the stand's id and JSON with the foreground contents
			// overlay.
			EnhancedDataInputStream redrawn = frames(client, "REMOVE.INVENTORY.ITEM", "USER.DEFINED.DATA.UPDATED").get("USER.DEFINED.DATA.UPDATED");

			assertEquals(1, redrawn.readByte());
			assertEquals(stand, (long)redrawn.readDouble());
			assertTrue(redrawn.readBoolean() && json(redrawn.readUTF()).has("foregroundContentsOverlay"));

			// Keeper is within the lever's range of 2, so the change to "on" is echoed back.
			send(client, "PLACEABLE.STATE.CHANGE", out -> { out.writeDouble(lever); out.writeUTF("on"); out.writeByte(0); });

			EnhancedDataInputStream changed = frame(client, "PLACEABLE.STATE.CHANGE");

			assertEquals(lever, (long)changed.readDouble());
			assertEquals("on", changed.readUTF());
		}
	}

	@Test
	public void toolsPlantTillCoverAndPutOutFiresInRange() throws Exception {
		try (GameClient client = play("Planter")) {
			// 44,10 is 4 tiles from Planter at 40,10, beyond the sapling's range of 2.
			send(client, "PLACE.ITEM", out -> { out.writeByte(1); out.writeByte(0); point(out, 44, 10); });
			assertTrue(quiet(client, "PLACE.ITEM"), "out of range");

			// 41,9 is in range; the sapling stack of 2 drops to 1.
			send(client, "PLACE.ITEM", out -> { out.writeByte(1); out.writeByte(0); point(out, 41, 9); });

			Map<String, EnhancedDataInputStream> placed = frames(client, "PLACE.ITEM", "REMOVE.INVENTORY.ITEM", "MISC.PLAY.SOUND");

			assertEquals("Planter 2:0 1", removed(placed.get("REMOVE.INVENTORY.ITEM")));

			send(client, "TILL.EARTH", out -> { out.writeByte(1); point(out, 44, 10); });
			assertTrue(quiet(client, "EDIT.TERRAIN"), "out of range");

			// The hoe in slot 1 tills 39,9, and its wear comes with mode 1.
			send(client, "TILL.EARTH", out -> { out.writeByte(1); point(out, 39, 9); });
			assertEquals(1, frames(client, "EDIT.TERRAIN", "ITEM.DURABILITY.UPDATE").get("ITEM.DURABILITY.UPDATE").readByte());

			// Turf costs more stamina than the planter has, so the ground stays as it was for the sod.
			send(client, "PLACE.GROUNDCOVER", out -> { out.writeByte(4); point(out, 40, 12); out.writeUTF("TURF"); });
			assertTrue(quiet(client, "EDIT.TERRAIN"), "too tired for turf");
			send(client, "PLACE.GROUNDCOVER", out -> { out.writeByte(2); point(out, 40, 12); out.writeUTF("SOD"); });
			assertEquals("Planter 2:2 1", removed(frames(client, "EDIT.TERRAIN", "REMOVE.INVENTORY.ITEM").get("REMOVE.INVENTORY.ITEM")));

			// The water bucket in slot 3 empties: the full bucket is removed and an empty one
			// takes its slot while the campfire is removed.
			send(client, "EXTINGUISH.FIRE", out -> { out.writeDouble(campfire); out.writeByte(3); });

			Map<String, EnhancedDataInputStream> doused = frames(client, "REMOVE.INVENTORY.ITEM", "ASSIGN.ITEM", "REMOVE.PLACEABLE.ITEM");

			assertEquals("Planter 2:3 0", removed(doused.get("REMOVE.INVENTORY.ITEM")));
			assertEquals("Planter 2:3 ITEM.BUCKET.EMPTY|0", assigned(doused.get("ASSIGN.ITEM")));
		}

		// The save is checked for a bush placed by Planter and for the campfire being gone.
		JSONObject saved = WorldData.save(server);
		boolean bush = false, fire = false;

		for (String id : saved.keySet()) {
			JSONObject placed = saved.getJSONObject(id);

			bush |= placed.getString("itemDef").equals("TEST.BUSH") && placed.getString("placer").equals("Planter");
			fire |= placed.getString("itemDef").equals("CRAFT.CAMPFIRE");
		}

		assertTrue(bush && !fire, saved.toString());
	}

	@Test
	public void anItemPairOnTheBeltBecomesTwoItemsOfItsSubtypeSharingANewPairId() throws Exception {
		try (GameClient client = play("Pairer")) {
			// The pair item in belt slot 0 is used.
			send(client, "ITEM.PAIR", out -> out.writeByte(0));

			Map<String, EnhancedDataInputStream> paired = frames(client, "REMOVE.INVENTORY.ITEM", "ASSIGN.ITEM");

			assertEquals("Pairer 2:0 0", removed(paired.get("REMOVE.INVENTORY.ITEM")));

			for (EnhancedDataInputStream in : new EnhancedDataInputStream[] { paired.get("ASSIGN.ITEM"), frame(client, "ASSIGN.ITEM") }) {
				// Both assignments are read as raw UTF-8 text and searched for the key item and
				// the pair id 1, without decoding their fields.
				String assigned = new String(in.readAllBytes(), StandardCharsets.UTF_8);

				assertTrue(assigned.contains("ITEM.KEY") && assigned.contains("{\"itemPairId\":1}"), assigned);
			}
		}
	}

	@Test
	public void animalsAreShornFreedNamedTrappedAndHatched() throws Exception {
		try (GameClient client = play("Herder")) {
			// The shears' efficiency of exactly 2 yields two wool blocks, and the sheep is
			// replaced by a spawned SHORN.WHITE.SHEEP.
			send(client, "USE.SHEARS", out -> { out.writeByte(0); point(out, 11, 40); npc(out, sheep); });

			Map<String, EnhancedDataInputStream> shorn = frames(client, "ASSIGN.ITEM", "ITEM.DURABILITY.UPDATE", "SPAWN.NPC");

			assertEquals("Herder 2:6 WOOL.BLOCK|2", assigned(shorn.get("ASSIGN.ITEM")));
			assertEquals("SHORN.WHITE.SHEEP", new CharacterData(shorn.get("SPAWN.NPC"), true).npcDef);

			// The barrel in slot 1 is used up and the pig spawns.
			send(client, "OPEN.ANIMAL.BARREL", out -> { out.writeByte(1); point(out, 9, 39); });

			Map<String, EnhancedDataInputStream> freed = frames(client, "REMOVE.INVENTORY.ITEM", "SPAWN.NPC");
			CharacterData pig = new CharacterData(freed.get("SPAWN.NPC"), true);

			assertEquals("Herder 2:1 0", removed(freed.get("REMOVE.INVENTORY.ITEM")));
			assertEquals("TEST.PIG", pig.npcDef);

			// Interacting with a character makes it the target the name tag and the trap act on.
			send(client, "CHARACTER.INTERACTION", out -> { out.writeByte(2); point(out, 9, 39); npc(out, (long)pig.npcId); });
			// The tag in slot 2 names the pig, and its stack of 2 drops to 1.
			send(client, "NAME.PET", out -> { out.writeByte(0); out.writeByte(2); out.writeUTF("Wilbur"); });

			Map<String, EnhancedDataInputStream> named = frames(client, "NAME.PET", "REMOVE.INVENTORY.ITEM");

			assertEquals((long)pig.npcId, (long)named.get("NAME.PET").readDouble());
			assertEquals("Wilbur", named.get("NAME.PET").readUTF());
			assertEquals("Herder 2:2 1", removed(named.get("REMOVE.INVENTORY.ITEM")));

			send(client, "CHARACTER.INTERACTION", out -> { out.writeByte(2); point(out, 10, 41); npc(out, goat); });
			// The goat barrel goes into slot 1, which was left empty when the pig's barrel was
			// opened.
			send(client, "TRAP.ANIMAL", out -> { out.writeByte(0); out.writeByte(3); });
			assertEquals("Herder 2:1 ITEM.BARREL.GOAT|0", assigned(frame(client, "ASSIGN.ITEM")));

			// The egg in slot 4 is used up and a penguin spawns.
			send(client, "THROW.PENGUIN.EGG", out -> { out.writeByte(4); point(out, 11, 41); });

			Map<String, EnhancedDataInputStream> hatched = frames(client, "REMOVE.INVENTORY.ITEM", "SPAWN.NPC");

			assertEquals("Herder 2:4 0", removed(hatched.get("REMOVE.INVENTORY.ITEM")));
			assertEquals("TEST.PENGUIN", new CharacterData(hatched.get("SPAWN.NPC"), true).npcDef);

			send(client, "THROW.EXCAVATOR", out -> { out.writeByte(5); point(out, 11, 39); });
			assertEquals("Herder 2:5 0", removed(frame(client, "REMOVE.INVENTORY.ITEM")));
			// sync runs before the client closes, after the last command this test sends.
			client.sync();
		}
	}

	@Test
	public void vendorsSellAtTheirMarkupBuyBackAndRefuseWhatCannotBePaidOrCarried() throws Exception {
		try (GameClient client = play("Buyer")) {
			send(client, "GET.VENDOR", out -> { out.writeBoolean(true); out.writeDouble(1); out.writeDouble(farMerchant); });
			// The far merchant is out of range, so the reply's flag is false.
			assertFalse(frame(client, "GET.VENDOR").readBoolean(), "out of range");

			send(client, "GET.VENDOR", out -> { out.writeBoolean(true); out.writeDouble(1); out.writeDouble(merchant); });

			EnhancedDataInputStream vendor = frame(client, "GET.VENDOR");

			assertTrue(vendor.readBoolean());
			assertEquals("TEST.MERCHANT", vendor.readUTF());

			// Worth 5 times 5 apples times the markup of 2.
			send(client, "PURCHASE.ITEM.VENDOR", out -> { out.writeDouble(1); out.writeDouble(merchant); out.writeByte(0); out.writeBoolean(false); });

			Map<String, EnhancedDataInputStream> apples = frames(client, "ALTER.CURRENCY", "ASSIGN.ITEM");

			// Buyer had 200, so 200 less 50 leaves 150; the apples go to 2:1 because the axe is in
			// 2:0.
			assertEquals("1 50 150", currency(apples.get("ALTER.CURRENCY")));
			assertEquals("Buyer 2:1 TEST.APPLE|5", assigned(apples.get("ASSIGN.ITEM")));

			// The axe slot recharges once sold.
			send(client, "PURCHASE.ITEM.VENDOR", out -> { out.writeDouble(1); out.writeDouble(merchant); out.writeByte(1); out.writeBoolean(false); });
			// The axe's worth of 40 times the markup of 2 is 80, and 150 less 80 leaves 70.
			assertEquals("1 80 70", currency(frames(client, "ALTER.CURRENCY", "ASSIGN.ITEM", "UPDATE.VENDOR.SLOT").get("ALTER.CURRENCY")));
			send(client, "PURCHASE.ITEM.VENDOR", out -> { out.writeDouble(1); out.writeDouble(merchant); out.writeByte(1); out.writeBoolean(false); });
			// Right after the sale the axe slot is not yet available again.
			assertEquals("Item is currently unavailable for purchase.", frame(client, "PURCHASE.ITEM.VENDOR").readUTF());

			// Sold items are kept for buyback, at most vendor.max.buyback of them.
			send(client, "SELL.ITEM.VENDOR", out -> { out.writeByte(1); out.writeByte(0); out.writeBoolean(false); out.writeBoolean(false); out.writeBoolean(false); });

			// The mug sells for its worth of 4 without markup: 70 plus 4 is 74.
			Map<String, EnhancedDataInputStream> mug = frames(client, "REMOVE.INVENTORY.ITEM", "ALTER.CURRENCY", "UPDATE.VENDORED.ITEMS");

			assertEquals("Buyer 1:0 0", removed(mug.get("REMOVE.INVENTORY.ITEM")));
			assertEquals("0 4 74", currency(mug.get("ALTER.CURRENCY")));
			assertEquals(1, mug.get("UPDATE.VENDORED.ITEMS").readByte());

			send(client, "SELL.ITEM.VENDOR", out -> { out.writeByte(2); out.writeByte(1); out.writeBoolean(false); out.writeBoolean(false); out.writeBoolean(false); });

			Map<String, EnhancedDataInputStream> sold = frames(client, "ALTER.CURRENCY", "UPDATE.VENDORED.ITEMS");

			// The five apples sell for 5 each, 25 in all: 74 plus 25 is 99; with room for one
			// buyback item, the apples replace the mug.
			assertEquals("0 25 99", currency(sold.get("ALTER.CURRENCY")));
			assertEquals(1, sold.get("UPDATE.VENDORED.ITEMS").readByte());
			sold.get("UPDATE.VENDORED.ITEMS").readDouble();
			assertEquals("TEST.APPLE", sold.get("UPDATE.VENDORED.ITEMS").readUTF(), "the mug dropped from the buyback list");

			send(client, "PURCHASE.ITEM.VENDOR", out -> { out.writeDouble(1); out.writeDouble(merchant); out.writeByte(0); out.writeBoolean(true); });

			Map<String, EnhancedDataInputStream> bought = frames(client, "ALTER.CURRENCY", "ASSIGN.ITEM", "UPDATE.VENDORED.ITEMS");

			// The true flag buys back from the buyback list at the 25 paid for the apples, 99 less
			// 25 leaving 74, and the list is left empty.
			assertEquals("1 25 74", currency(bought.get("ALTER.CURRENCY")));
			assertEquals("Buyer 2:1 TEST.APPLE|5", assigned(bought.get("ASSIGN.ITEM")));
			assertEquals(0, bought.get("UPDATE.VENDORED.ITEMS").readByte());

			// The axe lost half its durability: worth 40, half of it, times markup 2 and discount 0.5.
			send(client, "GET.REPAIR", out -> out.writeDouble(merchant));
			assertTrue(frame(client, "GET.REPAIR").readBoolean());
			send(client, "REPAIR.ITEM", out -> { out.writeDouble(merchant); out.writeBoolean(true); out.writeByte(2); out.writeByte(0); });

			Map<String, EnhancedDataInputStream> repaired = frames(client, "ALTER.CURRENCY", "ITEM.DURABILITY.UPDATE");

			// 40 times one half (the durability lost) times the markup of 2 times the discount of
			// 0.5 is 20, and 74 less 20 leaves 54.
			assertEquals("1 20 54", currency(repaired.get("ALTER.CURRENCY")));
			// The skipped 10 bytes are a mode byte, a 2-byte string length plus the 5 bytes of
			// "Buyer", and a 2-byte slot; the durability is back to 2.
			repaired.get("ITEM.DURABILITY.UPDATE").skipBytes(1 + 2 + "Buyer".length() + 2);
			assertEquals(2, repaired.get("ITEM.DURABILITY.UPDATE").readInt());

			// Selling one of the five apples pays for one.
			send(client, "SELL.ITEM.VENDOR", out -> { out.writeByte(2); out.writeByte(1); out.writeBoolean(false); out.writeBoolean(true); out.writeBoolean(false); });
			// The second true flag sells just one apple for 5: 54 plus 5 is 59.
			assertEquals("0 5 59", currency(frames(client, "SELL.ITEM.VENDOR", "ALTER.CURRENCY").get("ALTER.CURRENCY")));
		}

		try (GameClient client = play("Pauper")) {
			send(client, "PURCHASE.ITEM.VENDOR", out -> { out.writeDouble(1); out.writeDouble(merchant); out.writeByte(0); out.writeBoolean(false); });
			// Five apples cost 50, more than Pauper's 0.
			assertEquals("You do not posess the funds required to purchase this item.", frame(client, "PURCHASE.ITEM.VENDOR").readUTF());
			send(client, "REPAIR.ITEM", out -> { out.writeDouble(merchant); out.writeBoolean(true); out.writeByte(2); out.writeByte(0); });
			// The repair would cost 20, which Pauper cannot pay, so no durability update comes
			// back.
			assertTrue(quiet(client, "ITEM.DURABILITY.UPDATE"), "a repair that cannot be paid");
		}

		try (GameClient client = play("Hoarder")) {
			send(client, "PURCHASE.ITEM.VENDOR", out -> { out.writeDouble(1); out.writeDouble(merchant); out.writeByte(0); out.writeBoolean(false); });
			// Every inventory slot is full, so the apples have nowhere to go.
			assertEquals("You have no room in your inventory to place this item.", frame(client, "PURCHASE.ITEM.VENDOR").readUTF());
		}
	}

	@Test
	public void aPlayerFillsTheCraftingGridAndCraftsWhatItMatchesAtItsCraftingLevel() throws Exception {
		try (GameClient client = play("Crafter")) {
			send(client, "QUEST.ACCEPTED", out -> out.writeUTF("TEST.STOOLS"));
			assertTrue(frame(client, "QUEST.ACCEPTED").readBoolean());

			// Two of the three planks go to the grid; the mug cannot join them or go to a worn slot.
			send(client, "MOVE.INVENTORY.ITEM", out -> { out.writeByte(1); out.writeByte(0); out.writeByte(4); out.writeByte(0); out.writeByte(2); });

			EnhancedDataInputStream moved = frame(client, "MOVE.INVENTORY.ITEM");

			// One move reply carries both assignments: 1 plank left in 1:0 and 2 in grid slot 4:0.
			assertEquals("Crafter 1:0 TEST.PLANK|1", assigned(moved));
			assertEquals("Crafter 4:0 TEST.PLANK|2", assigned(moved));
			// The mug is sent to the occupied grid slot and then to a worn slot in block 0;
			// neither gets a reply within 1.5 s.
			send(client, "MOVE.INVENTORY.ITEM", out -> { out.writeByte(1); out.writeByte(1); out.writeByte(4); out.writeByte(0); out.writeByte(1); });
			send(client, "MOVE.INVENTORY.ITEM", out -> { out.writeByte(1); out.writeByte(1); out.writeByte(0); out.writeByte(0); out.writeByte(1); });
			assertTrue(quiet(client, "MOVE.INVENTORY.ITEM"));

			send(client, "CRAFTING.PATTERN.QUERY", out -> out.writeUTF("GENERAL"));

			EnhancedDataInputStream pattern = frame(client, "CRAFTING.PATTERN.QUERY");

			assertTrue(pattern.readBoolean());
			// The query names the matching recipe, its result and its count.
			assertEquals("TEST.STOOL.RECIPE TEST.STOOL 1", pattern.readUTF() + " " + pattern.readUTF() + " " + pattern.readByte());

			// The craft takes the planks and counts for the quest; nothing is left to craft a second time.
			send(client, "CRAFT.ITEM", out -> out.writeUTF("GENERAL"));

			Map<String, EnhancedDataInputStream> crafted = frames(client, "CRAFT.ITEM", "ASSIGN.ITEM", "QUEST.UPDATED");

			assertTrue(crafted.get("CRAFT.ITEM").readBoolean());
			// The crafted stool goes to belt slot 2:0, and the quest gets its first update.
			assertEquals("Crafter 2:0 TEST.STOOL|0", assigned(crafted.get("ASSIGN.ITEM")));
			send(client, "CRAFT.ITEM", out -> out.writeUTF("GENERAL"));
			// The planks were consumed, so the grid no longer matches anything.
			assertFalse(frame(client, "CRAFT.ITEM").readBoolean());

			// Single planks in two slots make the freeform stool, which takes both and is the quest's second.
			send(client, "MOVE.INVENTORY.ITEM", out -> { out.writeByte(1); out.writeByte(0); out.writeByte(4); out.writeByte(0); out.writeByte(1); });
			// The plank left in 1:0 and the single one in 1:2 go to grid slots 4:0 and 4:1.
			send(client, "MOVE.INVENTORY.ITEM", out -> { out.writeByte(1); out.writeByte(2); out.writeByte(4); out.writeByte(1); out.writeByte(1); });
			send(client, "CRAFT.ITEM", out -> out.writeUTF("GENERAL"));
			crafted = frames(client, "CRAFT.ITEM", "ASSIGN.ITEM", "QUEST.UPDATED");

			EnhancedDataInputStream quest = crafted.get("QUEST.UPDATED");

			assertEquals("Crafter 2:1 TEST.STOOL|0", assigned(crafted.get("ASSIGN.ITEM")));
			// The second stool meets the quest's requirement, reported as true.
			assertEquals("TEST.STOOLS stools true", quest.readUTF() + " " + quest.readUTF() + " " + quest.readBoolean());
			// Moving from either grid slot back to the inventory gets no reply, which shows both
			// were emptied.
			send(client, "MOVE.INVENTORY.ITEM", out -> { out.writeByte(4); out.writeByte(0); out.writeByte(1); out.writeByte(0); out.writeByte(1); });
			send(client, "MOVE.INVENTORY.ITEM", out -> { out.writeByte(4); out.writeByte(1); out.writeByte(1); out.writeByte(2); out.writeByte(1); });
			assertTrue(quiet(client, "MOVE.INVENTORY.ITEM"), "both slots debited");
		}

		try (GameClient client = play("Novice")) {
			send(client, "CRAFTING.PATTERN.QUERY", out -> out.writeUTF("GENERAL"));
			// Novice's two planks lie in the grid, but without the advancement no recipe matches
			// and no craft succeeds.
			assertFalse(frame(client, "CRAFTING.PATTERN.QUERY").readBoolean());
			send(client, "CRAFT.ITEM", out -> out.writeUTF("GENERAL"));
			assertFalse(frame(client, "CRAFT.ITEM").readBoolean());
		}
	}

	@Test
	public void mailIsDraftedSentWithItsAttachmentReceivedOnLoginReadAndRemovedWhileOldMailExpired() throws Exception {
		long mailId;

		try (GameClient client = play("Sender")) {
			// Mode 2 saves the draft and is echoed with an id, then sender, receiver and subject.
			send(client, "MAIL", out -> { out.writeByte(2); out.writeUTF("Receiver"); out.writeUTF("Greetings"); out.writeLargeUTF("A mug for you."); });

			EnhancedDataInputStream draft = frame(client, "MAIL");

			assertEquals(2, draft.readByte());
			draft.readDouble();
			assertEquals("Sender Receiver Greetings", draft.readUTF() + " " + draft.readUTF() + " " + draft.readUTF());

			// Mode 0 sends the mail; the reply's mode 4 carries the new mail's id, used by the
			// receiver below.
			send(client, "MAIL", out -> { out.writeByte(0); out.writeUTF("Receiver"); out.writeUTF("Greetings"); out.writeLargeUTF("A mug for you."); });

			EnhancedDataInputStream sent = frame(client, "MAIL");

			assertEquals(4, sent.readByte());
			mailId = (long)sent.readDouble();
		}

		try (GameClient client = server.client()) {
			assertNull(client.login("receiver"));

			// The character data sent at load holds the inbox, searched here as UTF-8 text.
			String inbox = new String(client.loadCharacter("Receiver").bytes, StandardCharsets.UTF_8);

			assertTrue(inbox.contains("Greetings") && inbox.contains("TEST.MUG"), "the mail and its attachment in the inbox");
			assertFalse(inbox.contains("Stale"), "expired");

			send(client, "MAIL", out -> { out.writeByte(3); out.writeDouble(mailId); });

			EnhancedDataInputStream read = frame(client, "MAIL");

			// Marking the mail read (mode 3) is echoed with mode 3 and the same id; removing it
			// (mode 1) is answered with mode 5.
			assertEquals("3 " + mailId, read.readByte() + " " + (long)read.readDouble());

			send(client, "MAIL", out -> { out.writeByte(1); out.writeDouble(mailId); });

			EnhancedDataInputStream removed = frame(client, "MAIL");

			assertEquals("5 " + mailId, removed.readByte() + " " + (long)removed.readDouble());
		}
	}

	@Test
	public void theInstancesMusicReachesItsPlayers() throws Exception {
		try (GameClient client = play("Novice")) {
			// The instance's track listing sends its only track to a player who enters.
			assertEquals("TEST.TUNE", frame(client, "MISC.PLAY.MUSIC").readUTF());
		}
	}
}
