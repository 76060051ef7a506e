/*
 * Integration tests sharing one server, started once before all tests with a generated sprite mod
 * and item, recipe and account files, and stopped after all of them. Each test issues plain HTTP
 * GETs through get(), which captures status, content type and body, and checks the answers against
 * the data written in start(). REST calls go through rest(), which also requires status 200, so
 * error answers are read from the JSON "error" field rather than the status.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP side on a started server: assets, manifest and sprite definitions, composites, world
 * maps, the recipe listing and the REST API. The test data is a world mod holding a two-layer
 * sprite (a red body under a green hat), items and a recipe, and the account "bob" with the
 * character "Bob".
 */
public class HttpIT {
	/**
	 * Opaque ARGB colours of the two layers, compared with getRGB on the composite.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

	private static TestServer server;

	/**
	 * The generated PNG bytes of the two layers, kept so served assets can be compared byte for
	 * byte and their MD5 found in the manifest.
	 */
	private static byte[] body, hat;

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.fresh("http");

		// The body is red on all 4 rows; the hat is green on the top 2 rows and transparent below.
		body = png(RED, 4);
		hat = png(GREEN, 2);

		Map<String, byte[]> mod = new HashMap<>();

		// The mod manifest names one sprite and two images, each marked spriteLayerImage.
		mod.put("test/sprite/mod.json", ("{name:'Test sprite',description:'HTTP test data',version:'1.0',manifest:{"
			+ "SPR:[{key:'TEST.SPRITE',def:'test.sprite'}],"
			+ "IMG:[{key:'test.sprite.body',def:'test.sprite.body',spriteLayerImage:true},"
			+ "{key:'test.sprite.hat',def:'test.sprite.hat',spriteLayerImage:true}]}}").getBytes());
		// The base appearance uses body option 0 and the hat image, the two layers the composite
		// check expects stacked.
		mod.put("test/sprite/Definition.json", ("{name:'Test',baseSprite:'test.sprite',defaultFrameSet:'idle',"
			+ "frameSets:{idle:{fps:1,baseOffset:{x:0,y:0},frameRegion:{w:4,h:4},frames:[{x:0,y:0}]}},"
			+ "layers:[{id:'body',name:'Body',isBaseLayer:true,options:[{name:'Plain',image:'body'}]},"
			+ "{id:'hat',name:'Hat',options:[{name:'Cap',image:'hat'}]}],"
			+ "baseAppearance:{layers:{body:{index:0},hat:{image:'hat'}}}}").getBytes());
		mod.put("test/sprite/body.png", body);
		mod.put("test/sprite/hat.png", hat);

		server.addMod("test.sprite", true, mod);

		TestServer.write(server.etc().resolve("items.json"), "[{itemId:'LOG',name:'Log',description:'A log.'},"
			+ "{itemId:'PLANK',name:'Plank',description:'A plank.'}]");
		TestServer.write(server.etc().resolve("recipes.json"), "[{recipeId:'PLANKS',type:1,craftType:'WOOD',"
			+ "result:{itemId:'PLANK',stackSize:4},recipe:[{itemId:'LOG',stackSize:1}]}]");
		// Bob's timePlayed 42, WOLF slain count 3 and achievement TEST.FIRST 1234 are the numbers
		// the REST checks read back.
		TestServer.write(server.dir.resolve("dat/default/players/bob.json"), "{gameMode:0,debugLevel:0,loc:{'0':{x:0,y:0}},"
			+ "characters:[{name:'Bob',lastPlayed:'2020-01-02T03:04:05.000',timePlayed:42,"
			+ "metrics:{combat:{slain:{WOLF:3}}},"
			+ "charStats:{className:'net.elvolin.server.worldgen.defaults.DefaultCharacterStats',data:{achievements:{'TEST.FIRST':1234}}}}]}");

		server.up();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void servesClasspathAssetsTheManifestAndSpriteDefinitions() throws Exception {
		Response png = get(server.csPort, "/csAssets/test/sprite/body.png");

		assertEquals(200, png.status);
		assertEquals("image/png", png.type);
		assertArrayEquals(body, png.body);
		// A missing file in the same asset directory answers 404.
		assertEquals(404, get(server.csPort, "/csAssets/test/sprite/none.png").status);

		// A .json asset is parsed and written again; Definition.json is the sprite's loaded definition.
		assertEquals("Test sprite", new JSONObject(get(server.csPort, "/csAssets/test/sprite/mod.json").text()).getString("name"));

		// This request goes to the ws port while the others use the cs port, so the sprite
		// definition is expected from both.
		JSONObject definition = new JSONObject(get(server.wsPort, "/csAssets/test/sprite/Definition.json").text());

		assertEquals("TEST.SPRITE", definition.getString("id"));
		assertEquals("body", definition.getJSONArray("layers").getJSONObject(0).getString("id"));
		assertEquals(404, get(server.csPort, "/csAssets/test/other/Definition.json").status);

		String manifest = get(server.csPort, "/csAssets/manifest.mf").text();

		// Manifest lines take the form md5:path plus a newline, with lowercase hex as md5() gives
		// it.
		assertTrue(manifest.contains(md5(body) + ":test/sprite/body.png\n"), manifest);
		assertTrue(manifest.contains(md5(hat) + ":test/sprite/hat.png\n"), manifest);
	}

	@Test
	public void servesTheCompositeOfTheSpritesLayersByItsHash() throws Exception {
		JSONObject definition = new JSONObject(get(server.csPort, "/csAssets/test/sprite/Definition.json").text());
		// The composite is addressed by baseAppearance.imageHash from the served definition.
		Response composite = get(server.csPort, "/ssAssets/composites/" + definition.getJSONObject("baseAppearance").getString("imageHash"));

		assertEquals(200, composite.status);

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(composite.body));

		assertEquals(4, image.getWidth());
		// Pixel 1,1 lies in the hat's top two rows, so green covers the red body; 3,3 lies below
		// the hat, so the body's red shows.
		assertEquals(GREEN, image.getRGB(1, 1));
		assertEquals(RED, image.getRGB(3, 3));
		// A hash that no appearance produced answers 404.
		assertEquals(404, get(server.csPort, "/ssAssets/composites/0123456789abcdef").status);
	}

	@Test
	public void servesTheWorldMapLayersAndTheRecipeListing() throws Exception {
		for (String layer : new String[] {"terrain", "biome", "relief"}) {
			Response map = get(server.csPort, "/csSupport/worldMap/" + layer);

			assertEquals(200, map.status, layer);
			assertNotNull(ImageIO.read(new ByteArrayInputStream(map.body)), layer);
		}

		// The default world has no politics, so that layer was never rendered.
		assertEquals(404, get(server.csPort, "/csSupport/worldMap/politics").status);

		// The one PLANKS recipe is listed with names and descriptions filled in from items.json:
		// result PLANK as "Plank" and the LOG ingredient with "A log.".
		JSONArray recipes = new JSONArray(get(server.csPort, "/csSupport/recipes").text());
		JSONObject planks = recipes.getJSONObject(0);

		assertEquals(1, recipes.length());
		assertEquals("WOOD", planks.getString("craftType"));
		assertEquals("Plank", planks.getJSONObject("result").getString("name"));
		assertEquals("A log.", planks.getJSONArray("ingredients").getJSONObject(0).getString("description"));
	}

	@Test
	public void unknownPathsAreNotFound() throws Exception {
		assertEquals(404, get(server.csPort, "/csAssets/test/sprite/body.txt").status);
		assertEquals(404, get(server.csPort, "/elsewhere").status);
	}

	@Test
	public void answersTheRestServices() throws Exception {
		JSONArray services = rest("").getJSONArray("services");

		// Seven services are listed; the fourth is the per-player metrics path with a {player}
		// placeholder.
		assertEquals(7, services.length());
		assertEquals("/rest/net/elvolin/player/{player}/metrics", services.getJSONObject(3).getString("context"));

		assertTrue(rest("net/elvolin/system/registeredServerProperties").toString().contains("\"key\":\"ws.port\""));
		assertTrue(rest("net/elvolin/system/registeredWorldProperties").toString().contains("\"key\":\"seed\""));
		assertEquals("Compendium", rest("net/elvolin/state/compendium").getString("name"));

		JSONObject bob = rest("net/elvolin/players").getJSONArray("players").getJSONObject(0);

		assertEquals("Bob", bob.getString("name"));
		assertEquals(42, bob.getLong("timePlayed"));
		assertFalse(bob.getBoolean("currentlyOnline"));

		assertEquals(1234, rest("net/elvolin/player/Bob/achievements").getLong("TEST.FIRST"));
		assertEquals(3, rest("net/elvolin/player/Bob/metrics").getJSONObject("combat").getJSONObject("slain").getInt("WOLF"));
		// An unknown player still answers status 200, with an error naming the requested path.
		assertEquals("GET is unsupported for net/elvolin/player/Ann/metrics", rest("net/elvolin/player/Ann/metrics").getString("error"));
	}

	@Test
	public void anUnsupportedContextAnswersWithItsError() throws Exception {
		assertEquals("net/elvolin/nothing is unsupported on this server.", rest("net/elvolin/nothing").getString("error"));
	}

	private static JSONObject rest(String context) throws Exception {
		Response response = get(server.csPort, "/rest/" + context);

		assertEquals(200, response.status);

		return new JSONObject(response.text());
	}

	/**
	 * text() decodes the body with the platform default charset.
	 */
	private record Response(int status, String type, byte[] body) {
		String text() {
			return new String(body);
		}
	}

	private static Response get(int port, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();
		int status = connection.getResponseCode();

		// For status 400 and above the body comes from the error stream, which can be null; then
		// the body is an empty array.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new Response(status, connection.getContentType(), in == null ? new byte[0] : in.readAllBytes());
		}
	}

	/**
	 * Builds a 4x4 ARGB PNG whose first rows rows are filled with argb; the other pixels stay 0,
	 * fully transparent.
	 */
	private static byte[] png(int argb, int rows) throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < 4; x++) {
				image.setRGB(x, y, argb);
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ImageIO.write(image, "png", out);

		return out.toByteArray();
	}

	/**
	 * Lowercase hex of the MD5 digest, the form the manifest lines use.
	 */
	private static String md5(byte[] content) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
	}
}
