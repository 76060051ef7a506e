package net.elvolin.it;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content a test gives the world before its first start: player accounts with one character each,
 * NPC definitions and placed NPCs, modifiers, areas of effect, settlements, quests, dialogue,
 * advancements and achievements (items and placed items go through {@link WorldData}).
 */
public class GameData {
	public static final String HUMAN = "{\"spriteDef\":\"HUMAN.MALE\",\"layers\":{\"body\":{\"index\":0}}}";
	public static final String STATS = "net.elvolin.server.worldgen.defaults.DefaultCharacterStats";
	public static final String MODIFIER = "net.elvolin.state.item.equipment.modifier.ArcHelmModifier";
	/**
	 * Ends with a dot so that class names such as "trigger.NPCTrigger" can be appended directly.
	 */
	public static final String QUEST = "net.elvolin.state.quest.";

	public final WorldData world = new WorldData();
	public final JSONObject accounts = new JSONObject();
	public final JSONArray npcs = new JSONArray();
	public final JSONObject placedNpcs = new JSONObject();
	public final JSONArray modifiers = new JSONArray();
	public final JSONArray aoes = new JSONArray();
	public final JSONArray settlements = new JSONArray();
	public final JSONArray advancements = new JSONArray();
	public final JSONArray achievements = new JSONArray();
	public final JSONArray dialogue = new JSONArray();
	public final JSONArray quests = new JSONArray();

	/**
	 * Counts every id place() hands out; write() stores it as nextNpcId in npcCache.json, so ids
	 * the world gives later follow the placed ones.
	 */
	private int nextNpc = 0;

	public static JSONObject json(String text) {
		return new JSONObject(text);
	}

	/** {"exact": n}, a random definition that always gives n. */
	public static JSONObject exact(int n) {
		return new JSONObject().put("exact", n);
	}

	/**
	 * A character of its own account at (x, y) in the overworld with the given health and stamina
	 * (no regeneration); the item ids fill the hotbar. Returns its JSON for more keys.
	 */
	public JSONObject player(String account, String name, int x, int y, int health, int stamina, String... hotbar) {
		// Instance 0 is the overworld. Inventory blocks 0 and 1 start empty and block 2 is the
		// hotbar.
		JSONObject character = new JSONObject().put("name", name).put("instanceId", 0).put("loc", new JSONObject().put("x", x).put("y", y))
			.put("appearances", new JSONArray().put(json(HUMAN))).put("baseHealth", health).put("baseStamina", stamina)
			.put("baseHealthRegenRate", 0).put("baseStaminaRegenRate", 0)
			.put("inventory", new JSONArray().put(new JSONArray()).put(new JSONArray()).put(new JSONArray(hotbar)));

		// The account keeps its own location per instance id, here "0", matching the character's.
		// gameMode 0 keeps the account out of edit mode, which GmEditIT sets with 1.
		accounts.put(account, new JSONObject().put("characters", new JSONArray().put(character)).put("gameMode", 0).put("debugLevel", 0)
			.put("loc", new JSONObject().put("0", new JSONObject().put("x", x).put("y", y))));
		return character;
	}

	/** Sets the character's stats data (health, experience, advancements, modifiers ...). */
	public static JSONObject stats(JSONObject character, JSONObject data) {
		// Replaces any stats the character already had.
		return character.put("charStats", new JSONObject().put("className", STATS).put("data", data));
	}

	/** An item definition with the given props. */
	public JSONObject item(String itemId, JSONObject props) {
		JSONObject def = new JSONObject().put("itemId", itemId).put("name", itemId).put("description", "").put("props", props);

		world.items.put(def);
		return def;
	}

	/** A weapon of the given damage, range and stamina cost. */
	public JSONObject weapon(String itemId, int damage, int range, int stamina) {
		return item(itemId, new JSONObject().put("type", "WEAPON").put("weapon", new JSONObject()
			.put("damage", exact(damage)).put("range", range).put("stamina", stamina)));
	}

	/** A spell item of the school and spell type; its weapon and tool definitions are given. */
	public JSONObject spell(String itemId, String school, String spellType, JSONObject weapon, JSONObject tool) {
		JSONObject props = new JSONObject().put("type", "SPELL").put("spellType", spellType).put("spellSchool", school);

		// A null weapon or tool leaves its key out entirely rather than writing null.
		if (weapon != null) props.put("weapon", weapon);
		if (tool != null) props.put("tool", tool);

		return item(itemId, props);
	}

	/** A modifier definition of the type (0 buff, 1 debuff, ...) lasting the duration (0: no limit). */
	public JSONObject modifier(String id, int type, long duration) {
		JSONObject def = new JSONObject().put("id", id).put("modifier", MODIFIER).put("iconId", "").put("name", id).put("description", "")
			.put("school", "LIGHT").put("type", type).put("dispellable", true).put("duration", duration);

		modifiers.put(def);
		return def;
	}

	/** An NPC definition of the HUMAN.MALE sprite with the given health and hotbar; extra keys go into it. */
	public JSONObject npc(String npcDef, int health, String... hotbar) {
		JSONObject def = new JSONObject().put("id", npcDef).put("name", npcDef).put("baseHealth", health).put("baseStamina", 10)
			.put("baseHealthRegenRate", 0).put("baseStaminaRegenRate", 0)
			.put("inventory", new JSONArray().put(new JSONArray()).put(new JSONArray()).put(new JSONArray(hotbar)))
			.put("appearances", new JSONArray().put(json(HUMAN)));

		npcs.put(def);
		return def;
	}

	/** An NPC behaviour entry (type from behaviors.json, and its params). */
	public static JSONObject behavior(String type, JSONObject params) {
		return new JSONObject().put("type", type).put("params", params);
	}

	/** Places an NPC of the definition (saved with its stats, as the world saves one) in the overworld; returns its id. */
	public int place(String npcDef, int x, int y) {
		// The id is taken before the definition is looked up, so an unknown npcDef still uses up
		// an id and places nothing.
		int id = nextNpc++;

		// The definition must already be added through npc(). If several share the id, the last
		// one wins, since they all go under the same key.
		for (int i = 0; i < npcs.length(); i++) {
			if (npcs.getJSONObject(i).getString("id").equals(npcDef)) {
				// Copied through its text form, so later changes to the definition do not reach
				// the placed NPC.
				placedNpcs.put(String.valueOf(id), new JSONObject(npcs.getJSONObject(i).toString()).put("npcDef", npcDef).put("id", id)
					.put("loc", new JSONObject().put("x", x).put("y", y)));
			}
		}

		return id;
	}

	/** An area of effect of DefaultAreaOfEffectInstance that gives the effect to the characters within the radius. */
	public JSONObject aoe(String id, int radius, String effect) {
		JSONObject def = new JSONObject().put("id", id).put("radius", radius).put("classDef", "net.elvolin.state.aoe.DefaultAreaOfEffectInstance")
			.put("props", new JSONObject().put("targetEffects", new JSONArray().put(new JSONObject().put("effect", effect).put("initData", new JSONObject()))));

		aoes.put(def);
		return def;
	}

	/** A settlement covering the rectangle, belonging to the factions and opposed by the others. */
	public void settlement(String id, int x, int y, int w, int h, JSONArray factions, JSONArray opposing) {
		settlements.put(new JSONObject().put("iClass", "net.elvolin.world.biome.settlement.settlements.Settlement").put("props", new JSONObject()
			.put("id", id).put("name", id).put("bounds", new JSONObject().put("x", x).put("y", y).put("w", w).put("h", h))
			.put("factions", factions).put("opposingFactions", opposing)));
	}

	/** A quest triggered and resolved by the NPC definition; requirements, completion and abandon conditions are added to it. */
	public JSONObject quest(String questId, String npcDef, String... prerequisites) {
		JSONObject hook = new JSONObject().put("type", QUEST + "trigger.NPCTrigger").put("referenceId", npcDef).put("props", new JSONObject());
		JSONObject quest = new JSONObject().put("questId", questId).put("iconId", "").put("name", questId).put("summary", "").put("acceptance", "")
			.put("detail", "").put("success", "").put("repeatable", false).put("trigger", hook)
			.put("resolver", new JSONObject(hook.toString()).put("type", QUEST + "resolver.NPCResolver"))
			.put("prerequisites", new JSONArray(prerequisites)).put("requirements", new JSONArray()).put("completion", new JSONArray())
			.put("abandon", new JSONArray());

		quests.put(quest);
		return quest;
	}

	/** A condition entry: the class under net.elvolin.state.quest. and its props. */
	public static JSONObject condition(String type, JSONObject props) {
		return new JSONObject().put("type", QUEST + type).put("props", props);
	}

	public void write(Path etc) throws IOException {
		world.write(etc);
		write(etc, "npcs.json", npcs);
		write(etc, "modifiers.json", modifiers);
		write(etc, "areaOfEffectDefinitions.json", aoes);
		write(etc, "settlements.json", settlements);
		write(etc, "advancements.json", advancements);
		write(etc, "achievements.json", achievements);
		write(etc, "dialogue.json", dialogue);
		// quests.json and npcCache.json are always written, even with no quests or placed NPCs,
		// each with its sections present but empty.
		TestServer.write(etc.resolve("quests.json"), new JSONObject().put("quests", quests).put("procedural", new JSONObject())
			.put("progress", new JSONArray()).put("resolvers", new JSONArray()).put("triggers", new JSONArray())
			.put("conditions", new JSONObject().put("completion", new JSONArray()).put("abandon", new JSONArray())).toString());
		TestServer.write(etc.resolve("instances/0/npcCache.json"), new JSONObject().put("nextNpcId", nextNpc).put("npcs", placedNpcs).toString());

		for (String account : accounts.keySet()) {
			// Player files go in a players directory beside etc, not inside it.
			TestServer.write(etc.getParent().resolve("players/" + account + ".json"), accounts.getJSONObject(account).toString());
		}
	}

	private static void write(Path etc, String file, JSONArray json) throws IOException {
		// An empty list writes nothing and leaves whatever file is there, such as one a test wrote
		// itself.
		if (json.length() > 0) {
			TestServer.write(etc.resolve(file), json.toString());
		}
	}

	/**
	 * A world mod for test content that needs code: test.content.Undeath, a character effect that
	 * sets the undead flag of the players it is triggered for to the data's "undead".
	 */
	public static void contentMod(TestServer server) throws IOException {
		// The source is compiled into a jar only so that the class bytes can be taken back out and
		// handed to addMod next to mod.json.
		Path jar = new ModJar()
			.source("test.content.Undeath", "package test.content;\n"
				+ "public class Undeath implements net.elvolin.state.character.effect.ICharacterEffect {\n"
				+ "  public void trigger(net.elvolin.world.instance.Instance instance, net.elvolin.state.character.PlayerCharacter pc, org.json.JSONObject data) {\n"
				+ "    pc.setUndead(data.getBoolean(\"undead\"));\n"
				+ "  }\n"
				+ "}\n")
			.write(server.dir.resolve("test.content.jar"));

		// mod.json is written in relaxed JSON with single-quoted strings, as the server's other
		// test files are.
		server.addMod("test.content", false, Map.of("test/content/mod.json", "{name:'Test content',description:'Test code',version:'1.0'}".getBytes(),
			"test/content/Undeath.class", classBytes(jar, "test/content/Undeath.class")));
	}

	private static byte[] classBytes(Path jar, String entry) throws IOException {
		try (java.util.jar.JarFile file = new java.util.jar.JarFile(jar.toFile())) {
			return file.getInputStream(file.getJarEntry(entry)).readAllBytes();
		}
	}
}
