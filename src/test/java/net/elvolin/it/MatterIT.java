/*
 * Builds a world in memory with PlayData and WorldData before any server exists: item and recipe
 * definitions, the character Smith, arc-handler placeable definitions, and then three networks of
 * bins, pumps, generators, a crafting station and a harvester linked by conduits. start() writes
 * that data with a water patch into a fresh server, lets it run four seconds, saves once and keeps
 * the saved placeables and item cache in static fields. Every test only reads those snapshots
 * through contents(), so all share one run and none depends on another's order.
 */
package net.elvolin.it;

import static net.elvolin.it.PlayData.json;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Matter moved by powered placeables in a started server: a matter pump moves a stack between two
 * bins, a crafting station pumped its ingredients crafts its recipe into a bin, and a harvester
 * fills its bucket at the water it works.
 */
public class MatterIT {
	private static final String HANDLER = "net.elvolin.state.item.arc.handler.";
	private static final PlayData data = new PlayData();
	private static final WorldData world = data.world;
	private static TestServer server;
	private static JSONObject saved, items;
	/**
	 * Ids returned by place, used to find each placeable in the saved state.
	 */
	private static long binA, binB, ingredients, station, products, harvester;

	/**
	 * Registers a placeable with the states main, on, off and error and a handler class under
	 * HANDLER, then copies each top-level key of extra onto the definition, replacing any key
	 * already there.
	 */
	private static JSONObject placeable(String id, String handler, String extra) {
		JSONObject def = world.placeable(id, "main", new String[] { "main", "on", "off", "error" }, new JSONObject().put("arcHandler", HANDLER + handler));
		JSONObject more = json(extra);

		for (String key : more.keySet()) def.put(key, more.get(key));

		return def;
	}

	/**
	 * Places the item and records Smith as its placer in the placeable's entry.
	 */
	private static long place(String itemDef, int x, int y, JSONObject userDefinedData) {
		long id = world.place(itemDef, x, y, "main", userDefinedData);

		world.placeables.getJSONObject(String.valueOf(id)).put("placer", "Smith");
		return id;
	}

	/**
	 * Each "ID|stack" argument becomes an item cache id through data.cached, giving the items
	 * array a container starts with; no arguments give an empty container.
	 */
	private static JSONObject holding(String... items) {
		JSONArray ids = new JSONArray();

		for (String item : items) ids.put(data.cached(item, null));

		return new JSONObject().put("items", ids);
	}

	/** A generator at x,y feeding the consumers through its energy out slots. */
	private static void power(int x, int y, long... consumers) {
		// Generator out slot i feeds consumer i's slot 0; TEST.GENERATOR is defined with three
		// energy out slots.
		long generator = place("TEST.GENERATOR", x, y, null);

		for (int i = 0; i < consumers.length; i++) world.link(generator, i, consumers[i], 0, WorldData.ENERGY_OUT);
	}

	/** A powered pump at x,y from the provider's matter out slot to the consumer's matter in slot. */
	private static void pump(int x, int y, long provider, long consumer) {
		long pump = place("TEST.PUMP", x, y, null);

		// Provider slot 0 feeds the pump and the pump feeds the consumer's slot 0; the pump's
		// generator stands one tile below it.
		world.link(provider, 0, pump, 0, WorldData.MATTER_OUT);
		world.link(pump, 0, consumer, 0, WorldData.MATTER_OUT);
		power(x, y + 1, pump);
	}

	@BeforeAll
	public static void start() throws Exception {
		data.item("{itemId:'TEST.ORE',stackable:true}");
		data.item("{itemId:'TEST.PLANK',stackable:true}");
		data.item("{itemId:'TEST.STOOL'}");
		data.item("{itemId:'TEST.BUCKET',props:{type:'BUCKET',harvesterActionHandler:'net.elvolin.state.item.harvester.action.BucketHarvesterActionHandler'}}");
		data.item("{itemId:'ITEM.BUCKET.WATER'}");
		data.recipes.put(json("{recipeId:'TEST.STOOL.RECIPE',type:0,craftType:'GENERAL',result:{itemId:'TEST.STOOL',stackSize:1},"
			+ "recipe:[{itemId:'TEST.PLANK',stackSize:2,consumed:true},null,null,null,null,null,null,null,null]}"));
		// Smith is placed at 60,60 with the GENERAL crafting advancement, and the station's
		// craftType is GENERAL.
		PlayData.stats(data.character("Smith", 60, 60, 0), "{advancements:['CRAFTING.SKILL.GENERAL.LEVEL2']}");

		placeable("TEST.GENERATOR", "GeneratorArcHandler", "{arcGenerator:true,conduitEnergyOutSize:3}").getJSONObject("props").put("arcsGenerated", 1000);
		placeable("TEST.PUMP", "matter.MatterPumpArcHandler", "{arcConsumer:true,conduitEnergyInSize:1,conduitMatterInSize:1,conduitMatterOutSize:1}");
		placeable("TEST.BIN", "matter.ContainerMatterArcHandler", "{matterConsumer:true,matterProvider:true,container:true,containerSize:4,conduitMatterInSize:1,conduitMatterOutSize:1}");
		placeable("TEST.RECIPE", "information.CraftingRecipeInformationProviderArcHandler", "{informationProvider:true,conduitInformationOutSize:1}");
		placeable("TEST.STATION", "CraftingStationArcHandler", "{arcConsumer:true,craftingStation:true,conduitEnergyInSize:1,conduitInformationInSize:1,conduitMatterInSize:1,conduitMatterOutSize:1}")
			.getJSONObject("props").put("craftType", "GENERAL");
		placeable("TEST.HARVESTER", "HarvesterArcHandler", "{arcConsumer:true,container:true,containerSize:2,conduitEnergyInSize:1,conduitInformationInSize:1}");
		placeable("TEST.SPOT", "information.LocationInformationProviderArcHandler", "{informationProvider:true,conduitInformationOutSize:1}");

		binA = place("TEST.BIN", 10, 10, holding("TEST.ORE|3"));
		binB = place("TEST.BIN", 14, 10, holding());
		// The pump at 12,10 sits between the bins at 10,10 and 14,10, with its generator at 12,11.
		pump(12, 10, binA, binB);

		// The recipe provider holds the stool recipe id and is linked to the station's information
		// slot 0.
		long recipe = place("TEST.RECIPE", 10, 20, new JSONObject().put("arcInformationValue", "TEST.STOOL.RECIPE"));

		ingredients = place("TEST.BIN", 12, 20, holding("TEST.PLANK|2"));
		station = place("TEST.STATION", 14, 20, null);
		products = place("TEST.BIN", 16, 20, holding());
		world.link(recipe, 0, station, 0, WorldData.INFORMATION_OUT);
		power(14, 21, station);
		// One pump takes the planks into the station and another takes the station's output to
		// products, with generators at 13,23 and 15,23; the station's own generator is at 14,21.
		pump(13, 22, ingredients, station);
		pump(15, 22, station, products);

		// The harvester holds a bucket, and the location provider at 34,34 gives it the spot to
		// work.
		harvester = place("TEST.HARVESTER", 30, 30, holding("TEST.BUCKET"));
		world.link(place("TEST.SPOT", 34, 34, null), 0, harvester, 0, WorldData.INFORMATION_OUT);
		power(29, 30, harvester);

		server = TestServer.fresh("matter");
		data.write(server.etc());
		// Water over the harvested area between the harvester and its action location.
		WorldData.terrain(server.etc(), 64, tile -> tile / 64 > 30 && tile / 64 < 34 && tile % 64 > 30 && tile % 64 < 34 ? 1 << 9 : 1 << 5, tile -> 0);
		server.up();

		// The server runs four seconds before the single save, and the assertions rely on every
		// transfer finishing within that time.
		Thread.sleep(4000);
		saved = WorldData.save(server);
		items = new JSONObject(Files.readString(server.etc().resolve("itemCache.json")));
	}

	@AfterAll
	public static void stop() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	/** The items in a placed item's container (or crafting) slots, "ID|stack" each. */
	private static String contents(long placeable, String block) {
		// A missing block gives an empty string, null slots and ids absent from the cache are
		// skipped, and optInt yields 0 when stackSize is absent, which is why the stool and the
		// water bucket read "|0".
		JSONArray ids = saved.getJSONObject(String.valueOf(placeable)).getJSONObject("userDefinedData").optJSONArray(block);
		StringBuilder contents = new StringBuilder();

		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject item = ids.isNull(i) ? null : items.optJSONObject(String.valueOf(ids.getLong(i)));

			if (item != null) contents.append(item.getString("itemDef")).append('|').append(item.optInt("stackSize")).append(' ');
		}

		return contents.toString().trim();
	}

	@Test
	public void aPumpMovesAStackFromOneBinToAnother() {
		assertEquals("", contents(binA, "items"));
		// The whole stack of 3 moved to the second bin.
		assertEquals("TEST.ORE|3", contents(binB, "items"));
	}

	@Test
	public void aCraftingStationCraftsItsRecipeFromThePumpedIngredients() {
		assertEquals("", contents(ingredients, "items"));
		assertEquals("", contents(station, "crafting"));
		// Both planks were consumed, the crafting slots are empty and one stool reached the
		// products bin.
		assertEquals("TEST.STOOL|0", contents(products, "items"));
	}

	@Test
	public void aHarvesterFillsItsBucketAtTheWater() {
		assertEquals("ITEM.BUCKET.WATER|0", contents(harvester, "items"));
		// Also requires that the server printed no "Exception".
		assertFalse(server.output().contains("Exception"), server.output());
	}
}
