package net.elvolin.it;

import java.io.IOException;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test data for playing with items, written into a world's etc/ and players/ before its first
 * start: item definitions and placed items (through WorldData), cached items with known ids, NPC
 * definitions and placed NPCs, vendors and their instances, recipes, and one account per
 * character, the character standing at a given tile with given items. JSON is given in the lenient
 * form org.json reads (unquoted keys, single quotes).
 */
public class PlayData {
	/**
	 * Characters use this appearance as is; NPC definitions swap in their own sprite.
	 */
	public static final String APPEARANCE = "{spriteDef:'HUMAN.MALE',layers:{body:{index:0}}}";

	public final WorldData world = new WorldData();
	public final JSONArray npcs = new JSONArray(), vendors = new JSONArray(), recipes = new JSONArray();
	public final JSONObject npcCache = new JSONObject(), vendorCache = new JSONObject(), accounts = new JSONObject();

	/**
	 * NPC ids count from 0 and cached item ids from 1000. write() stores nextNpc as the next free
	 * NPC id.
	 */
	private long nextNpc = 0, nextItem = 1000;

	public static JSONObject json(String text) {
		return new JSONObject(text);
	}

	/** An item definition; its name is its id unless given. */
	public JSONObject item(String json) {
		// Any given description is overwritten with an empty one.
		JSONObject def = json(json).put("description", "");

		if (!def.has("name")) def.put("name", def.getString("itemId"));
		if (!def.has("props")) def.put("props", new JSONObject());

		world.items.put(def);
		return def;
	}

	/** A cached item of the definition (e.g. "TEST.AXE" or "TEST.APPLE|3"); returns its id. */
	public long cached(String item, JSONObject userDefinedData) {
		long id = nextItem++;
		// "TEST.APPLE|3" gives definition TEST.APPLE with stackSize 3. Without "|" no stackSize
		// key is written.
		String[] split = item.split("\\|");
		JSONObject instance = new JSONObject().put("itemDef", split[0]).put("itemInstanceId", id);

		if (split.length > 1) instance.put("stackSize", Integer.parseInt(split[1]));
		if (userDefinedData != null) instance.put("userDefinedData", userDefinedData);

		world.itemCache.put(String.valueOf(id), instance);
		return id;
	}

	/**
	 * A character of its own account (the name in lower case) at x,y with the currency; items are
	 * "block:index=item" (an item id, "id|stack" or a cached item id), e.g. "2:0=TEST.APPLE|3".
	 */
	public JSONObject character(String name, int x, int y, long currency, String... items) {
		JSONArray blocks = new JSONArray();

		// There are always five blocks, 0 to 4; a block index outside them throws.
		for (int block = 0; block < 5; block++) blocks.put(new JSONArray());

		for (String item : items) {
			// Splitting on ':' and '=' only, "2:0=TEST.APPLE|3" becomes ["2", "0", "TEST.APPLE|3"]
			// and the '|' survives.
			String[] at = item.split("[:=]");
			// A value of digits only is taken as a cached item id and stored as a long; anything
			// else stays a string.
			Object value = at[2].matches("\\d+") ? (Object)Long.parseLong(at[2]) : at[2];

			// Putting at an index pads the slots before it with JSON nulls, so slots can be given
			// in any order.
			blocks.getJSONArray(Integer.parseInt(at[0])).put(Integer.parseInt(at[1]), value);
		}

		JSONObject character = new JSONObject().put("name", name).put("loc", new JSONObject().put("x", x).put("y", y))
			.put("currency", currency).put("inventory", blocks).put("appearances", new JSONArray().put(json(APPEARANCE)));

		// Each character gets its own account, keyed by the lower-cased name. A second character
		// with the same lower-case name replaces the first account.
		accounts.put(name.toLowerCase(), new JSONObject().put("gameMode", 0).put("debugLevel", 0)
			.put("loc", json("{'0':{x:0,y:0}}")).put("characters", new JSONArray().put(character)));
		return character;
	}

	/** Character stats data (health, stamina, advancements, ...) for a character. */
	public static void stats(JSONObject character, String data) {
		character.put("charStats", new JSONObject().put("className", "net.elvolin.server.worldgen.defaults.DefaultCharacterStats").put("data", json(data)));
	}

	/** An NPC definition with the given sprite and extra keys (props, ...). */
	public JSONObject npcDef(String id, String sprite, String json) {
		JSONObject def = json(json).put("id", id).put("name", id).put("inventory", new JSONArray())
			.put("appearances", new JSONArray().put(json(APPEARANCE).put("spriteDef", sprite)));

		npcs.put(def);
		return def;
	}

	/** Places an NPC of the definition (with the definition's props) at x,y; returns its id. */
	public long npc(String npcDef, int x, int y) {
		long id = nextNpc++;
		JSONObject def = null;

		// If several definitions share the id, the last one wins. The definition must have been
		// added with npcDef first, or def stays null.
		for (int i = 0; i < npcs.length(); i++) {
			if (npcs.getJSONObject(i).getString("id").equals(npcDef)) def = npcs.getJSONObject(i);
		}

		JSONObject npc = new JSONObject().put("id", id).put("npcDef", npcDef).put("loc", new JSONObject().put("x", x).put("y", y));

		// The definition's own props object is put, not a copy.
		if (def.has("props")) npc.put("props", def.getJSONObject("props"));

		npcCache.put(String.valueOf(id), npc);
		return id;
	}

	/** A vendor definition of slots "class:item" (SimpleVendorSlot or RechargingVendorSlot with a recharge in ms). */
	public void vendor(String vendorId, JSONObject... slots) {
		vendors.put(new JSONObject().put("vendorId", vendorId).put("icon", "").put("slots", new JSONArray(slots)));
	}

	public static JSONObject slot(String item, long recharge) {
		JSONObject props = new JSONObject().put("item", item);

		// A recharge of 0 or less makes a SimpleVendorSlot with no recharge key.
		if (recharge > 0) props.put("recharge", recharge);

		return new JSONObject().put("iClass", "net.elvolin.state.vendor.slot." + (recharge > 0 ? "Recharging" : "Simple") + "VendorSlot").put("props", props);
	}

	/** A vendor instance of the vendor bound to the NPC definition. */
	public void vendorInstance(long id, String vendorId, String npcDef) {
		vendorCache.put(String.valueOf(id), new JSONObject().put("vendorInstanceId", id).put("vendorDefId", vendorId)
			.put("npcDefId", npcDef).put("slotProps", new JSONObject()));
	}

	public void write(Path etc) throws IOException {
		world.write(etc);
		TestServer.write(etc.resolve("npcs.json"), npcs.toString());
		TestServer.write(etc.resolve("instances/0/npcCache.json"), new JSONObject().put("nextNpcId", nextNpc).put("npcs", npcCache).toString());
		TestServer.write(etc.resolve("vendors.json"), vendors.toString());
		TestServer.write(etc.resolve("vendorCache.json"), vendorCache.toString());
		TestServer.write(etc.resolve("recipes.json"), recipes.toString());

		for (String account : accounts.keySet()) {
			// Account files go in players/, next to etc/.
			TestServer.write(etc.resolveSibling("players").resolve(account + ".json"), accounts.getJSONObject(account).toString());
		}
	}
}
