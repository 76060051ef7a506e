/*
 * Integration tests that start a TestServer on a prepared world, connect GameClient sessions, send
 * GM commands as binary frames, and then check three things: the frames other clients receive, the
 * world read back through a region dump, and the saved JSON files and the recipe HTTP listing.
 * Each test builds its own server through world() and writes any account or GM file before up().
 * For persistence it saves with /save, then stops and restarts the server and checks again. The
 * helpers player, save, dump, tail, itemDef and recipes wrap the request and reply framing, so
 * each test reads as a sequence of commands and expectations.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.it.GameClient.Frame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * GM world editing and content authoring from a GM client against a started server: the super
 * user "admin" (in edit mode, gameMode 1 in its account file) edits the live world, the GM
 * "editor" from gms.txt authors definitions, the player "bob" in view is told, the changes
 * outlive a /save and a restart, and bob himself is refused.
 */
public class GmEditIT {
	/**
	 * The terrain constants are bit positions in the dumped terrain masks, and DRAW, ERASE and
	 * EXCAVATE are the mode bytes of an EDIT.TERRAIN edit; for example, drawing GRAVEL on a
	 * DEFAULT tile gives 1<<5 | 1<<2 = 36.
	 */
	private static final int GRAVEL = 2, CLAY = 3, DEFAULT = 5, DRAW = 0, ERASE = 1, EXCAVATE = 2;

	/** A server with the test sign definition, a sign (id 0) and a crate (id 1) placed near the spawn at 32,32. */
	private static TestServer world(String name) throws Exception {
		// The stored text "old" is what the first test's UPDATE.USER.DEFINED.DATA later replaces
		// with "new".
		return world(name, "old");
	}

	/** As {@link #world(String)}, the sign's stored text given. */
	private static TestServer world(String name, String text) throws Exception {
		TestServer server = TestServer.fresh(name);
		WorldData data = new WorldData();

		data.placeable("TEST.SIGN", "main", new String[] { "main" }, new JSONObject());
		// Placed first so it takes id 0, the id that later updates address; the second placement,
		// with no user data, takes id 1, the one the first test removes.
		data.place("TEST.SIGN", 40, 40, "main", new JSONObject().put("text", text));
		data.place("TEST.SIGN", 44, 40, "main", null);
		// The world data is written into the etc directory before any test calls up().
		data.write(server.etc());

		return server;
	}

	/**
	 * Logs the account in, asserting a null login result, and when a character name is given loads
	 * that character, creating it first only if the account lists none, then syncs; with a null
	 * character the client stays logged in without one.
	 */
	private static GameClient player(TestServer server, String account, String character) throws Exception {
		GameClient client = server.client();

		assertNull(client.login(account));

		if (character != null) {
			if (client.characters == null || client.characters.isEmpty()) {
				assertNull(client.createCharacter(character));
			}

			client.loadCharacter(character);
			client.sync();
		}

		return client;
	}

	/**
	 * The count of "World state saved." lines is taken before /save, so awaiting that count plus
	 * one waits for this save rather than matching an earlier one; the half-second pause follows
	 * before callers read saved files.
	 */
	private static void save(TestServer server, GameClient gm) throws Exception {
		int saves = server.logCount("World state saved.");

		gm.console("/save");
		server.awaitLogCount("World state saved.", saves + 1, 20);
		Thread.sleep(500);
	}

	/**
	 * Sends the region's corner x,y and size w by h as four shorts and parses the JSON reply; with
	 * 16,20,32,24 the region runs to 47,43.
	 */
	private static JSONObject dump(GameClient gm, int x, int y, int w, int h) throws Exception {
		gm.send("CORE.COMMAND.DUMP.SCREEN.REGION", out -> {
			out.writeShort(x);
			out.writeShort(y);
			out.writeShort(w);
			out.writeShort(h);
		});

		return new JSONObject(gm.await("CORE.COMMAND.DUMP.SCREEN.REGION").in.readLargeUTF());
	}

	/** The trailing bytes of a chunk update: its mode byte and, for placeables, the item. */
	private static EnhancedDataInputStream tail(Frame frame, int length) {
		// Copies only the last length bytes of the frame into a fresh stream, so whatever precedes
		// them is skipped; for a removal, 9 is one mode byte plus an 8-byte double id.
		return new EnhancedDataInputStream(new ByteArrayInputStream(Arrays.copyOfRange(frame.bytes, frame.bytes.length - length, frame.bytes.length)));
	}

	@Test
	public void aGmEditsTheLiveWorldPlayersInViewAreToldAndTheEditsOutliveARestart() throws Exception {
		try (TestServer server = world("gmworld")) {
			// Nothing in the server switches an account into edit mode: it is the account file's gameMode.
			TestServer.write(server.dir.resolve("dat/default/players/admin.json"), "{characters:[],gameMode:1,debugLevel:0,loc:{0:{x:32,y:32}}}");
			// The account file for admin already exists when the server starts here.
			server.up();

			GameClient gm = player(server, "admin", "Maker");
			GameClient bob = player(server, "bob", "Bob");

			gm.send("CORE.COMMAND.PLACE.ITEM", out -> {
				out.writeByte(0);
				out.writeUTF("TEST.SIGN");
				out.writeShort(36);
				out.writeShort(36);
			});

			// bob is in view and receives the placement broadcast: the first short is skipped and
			// the second is the count of affected chunks, one for a single sign at 36,36.
			Frame placed = bob.await("CORE.COMMAND.PLACE.ITEM");

			placed.in.readShort();
			assertEquals(1, placed.in.readShort(), "the one chunk the sign stands in");

			// Screen offsets: the GM's 32x20 screen is centred on 32,32, so 4,2 is tile 20,24.
			gm.send("CORE.COMMAND.EDIT.TERRAIN", out -> {
				// Three edits along screen row 2 at columns 4, 5 and 6, each written as x, y,
				// terrain byte and mode byte: gravel drawn on tile 20,24, default erased on 21,24,
				// clay excavated on 22,24.
				out.writeShort(3);
				for (int[] edit : new int[][] { { 4, GRAVEL, DRAW }, { 5, DEFAULT, ERASE }, { 6, CLAY, EXCAVATE } }) {
					out.writeShort(edit[0]);
					out.writeShort(2);
					out.writeByte(edit[1]);
					out.writeByte(edit[2]);
				}
			});

			Frame terrain = bob.await("CORE.COMMAND.EDIT.TERRAIN");

			terrain.in.readShort();
			// The three edited tiles fall in two chunks, read back as indexes 18 and 19; the byte
			// after the chunk list is 0.
			assertEquals(Arrays.asList(2 * 8 + 2, 2 * 8 + 3), bob.readChunks(terrain.in));
			assertEquals(0, terrain.in.readByte());

			// Updates the placeable with id 0, sent as a double, with new JSON; bob receives the
			// same id and the new text.
			gm.send("CORE.COMMAND.UPDATE.USER.DEFINED.DATA", out -> {
				out.writeDouble(0);
				out.writeLargeUTF("{\"text\":\"new\"}");
			});

			Frame data = bob.await("CORE.COMMAND.UPDATE.USER.DEFINED.DATA");

			assertEquals(0, data.in.readDouble());
			assertEquals("new", new JSONObject(data.in.readLargeUTF()).getString("text"));

			gm.send("CORE.COMMAND.UPDATE.SIGN", out -> {
				out.writeDouble(0);
				out.writeLargeUTF("data:image/png;base64,AAAA");
			});

			// The broadcast carries only the image field, while the dump after the restart shows
			// the stored data keeps both the text and the image.
			Frame sign = bob.await("CORE.COMMAND.UPDATE.SIGN");

			assertEquals(0, sign.in.readDouble());
			assertEquals("{\"image\":\"data:image/png;base64,AAAA\"}", sign.in.readLargeUTF());

			gm.send("CORE.COMMAND.REMOVE.PLACEABLE.ITEM", out -> out.writeDouble(1));

			// Removes id 1, the placement at 44,40; bob's frame ends with mode byte 2 followed by
			// the removed id as a double.
			EnhancedDataInputStream removed = tail(bob.await("CORE.COMMAND.REMOVE.PLACEABLE.ITEM"), 9);

			assertEquals(2, removed.readByte());
			assertEquals(1, removed.readDouble());

			gm.send("CORE.COMMAND.ASSIGN.EDIT.ACTION", out -> {
				out.writeByte(3);
				out.writeUTF("TEST.SIGN");
			});

			// The reply to the GM echoes slot 3, then a double that is skipped, then the
			// definition name; the later save shows where this slot is kept.
			Frame action = gm.await("CORE.COMMAND.ASSIGN.EDIT.ACTION");

			assertEquals(3, action.in.readByte());
			action.in.readDouble();
			assertEquals("TEST.SIGN", action.in.readUTF());

			// A player is refused: an error, and nothing is placed.
			bob.send("CORE.COMMAND.PLACE.ITEM", out -> {
				out.writeByte(0);
				out.writeUTF("TEST.SIGN");
				out.writeShort(24);
				out.writeShort(24);
			});
			// The refusal arrives as an ERROR frame within the ten-second wait.
			assertEquals("You must be a GM to use Place Item.", bob.await(GameClient.ERROR, 10000).in.readUTF());
			bob.sync();

			// The region 16,20 to 47,43: terrain x-major, placeables relative to its corner.
			JSONObject region = dump(gm, 16, 20, 32, 24);
			JSONArray masks = region.getJSONArray("terrain");

			// Indexes are column offset times the height 24 plus row offset: 4*24+4 is tile 20,24
			// with DEFAULT and GRAVEL (36), 5*24+4 is 21,24 erased to 0, 6*24+4 is 22,24 with only
			// CLAY (8), and the untouched 23,24 keeps DEFAULT alone (32).
			assertEquals(1 << DEFAULT | 1 << GRAVEL, masks.getInt(4 * 24 + 4));
			assertEquals(0, masks.getInt(5 * 24 + 4));
			assertEquals(1 << CLAY, masks.getInt(6 * 24 + 4));
			assertEquals(1 << DEFAULT, masks.getInt(7 * 24 + 4));

			JSONArray placeables = region.getJSONArray("placeables");

			// Two placeables remain, the sign at 40,40 and the one placed at 36,36, because id 1
			// was removed.
			assertEquals(2, placeables.length(), placeables.toString());

			save(server, gm);

			// The edit bar (inventory block 3) keeps the item by its id in the item cache.
			JSONObject maker = new JSONObject(Files.readString(server.dir.resolve("dat/default/players/admin.json"))).getJSONArray("characters").getJSONObject(0);
			// Character 0 is Maker; inventory block 3 is the edit bar, and its element 3 is the
			// slot assigned above, holding an item cache id.
			long assigned = maker.getJSONArray("inventory").getJSONArray(3).getLong(3);

			// That id must map in itemCache.json to an entry whose itemDef is TEST.SIGN.
			assertEquals("TEST.SIGN", new JSONObject(Files.readString(server.etc().resolve("itemCache.json"))).getJSONObject(String.valueOf(assigned)).getString("itemDef"));

			// The restart reuses the same directory, so everything checked next comes from what
			// the save wrote.
			server.stop();
			server.up();

			try (GameClient again = server.client()) {
				assertNull(again.login("admin"));
				again.loadCharacter("Maker");

				JSONObject restored = dump(again, 16, 20, 32, 24);

				// The restored masks must match the masks dumped before the restart exactly,
				// compared as JSON text.
				assertEquals(masks.toString(), restored.getJSONArray("terrain").toString());
				assertEquals(2, restored.getJSONArray("placeables").length());

				for (int i = 0; i < 2; i++) {
					JSONObject item = restored.getJSONArray("placeables").getJSONObject(i);
					JSONObject location = item.getJSONObject("location");

					// Locations are relative to the corner 16,20: the sign at 40,40 reads as 24,20
					// and keeps both the text and the image, while the sign placed at 36,36 reads
					// as 20,16.
					if (location.getInt("x") == 24) {
						assertEquals(20, location.getInt("y"));
						assertEquals("new", item.getJSONObject("userDefinedData").getString("text"));
						assertEquals("data:image/png;base64,AAAA", item.getJSONObject("userDefinedData").getString("image"));
					} else {
						assertEquals(20, location.getInt("x"));
						assertEquals(16, location.getInt("y"));
						assertEquals("TEST.SIGN", item.getString("itemDef"));
					}
				}
			}
		}
	}

	@Test
	public void aGmFromGmsTxtAuthorsItemsQuestsAndRecipesThatOutliveRestarts() throws Exception {
		try (TestServer server = world("gmauthor")) {
			// Listing editor in gms.txt before up() is what makes this account a GM here; it logs
			// in without loading a character.
			TestServer.write(server.dir.resolve("dat/gms.txt"), "editor\n");
			server.up();

			GameClient gm = player(server, "editor", null);
			GameClient bob = player(server, "bob", "Bob");
			// Accepted definition edits are read back from this file below.
			Path edited = server.etc().resolve("editedItems.json");

			// The request ids r1 to r4 differ so each reply is matched to its request by the
			// echoed id.
			JSONObject def = itemDef(gm, "r1", "TEST.SIGN");

			assertEquals("TEST.SIGN", def.getString("name"));
			assertNull(itemDef(gm, "r2", "NO.SUCH.ITEM"));

			def.put("name", "Signpost");

			// An editedItems.json the operator left half written is not overwritten.
			TestServer.write(edited, "not json");
			// With unparseable JSON in editedItems.json the server answers false and the file
			// stays as written; deleting it then lets the next attempt create it.
			gm.send("CORE.COMMAND.SET.ITEM.DEF", out -> out.writeUTF(def.toString()));
			assertFalse(gm.await("CORE.COMMAND.SET.ITEM.DEF").in.readBoolean());
			assertEquals("not json", Files.readString(edited));
			Files.delete(edited);

			gm.send("CORE.COMMAND.SET.ITEM.DEF", out -> out.writeUTF(def.toString()));
			// Now accepted, and the file holds a JSON array whose first element carries the new
			// name.
			assertTrue(gm.await("CORE.COMMAND.SET.ITEM.DEF").in.readBoolean());
			assertEquals("Signpost", new JSONArray(Files.readString(edited)).getJSONObject(0).getString("name"));

			// put changes def itself to "Bobpost" before sending; after bob's refusal the file
			// still says Signpost.
			bob.send("CORE.COMMAND.SET.ITEM.DEF", out -> out.writeUTF(def.put("name", "Bobpost").toString()));
			assertEquals("You must be a GM to use Set Item Definition.", bob.await(GameClient.ERROR, 10000).in.readUTF());
			assertEquals("Signpost", new JSONArray(Files.readString(edited)).getJSONObject(0).getString("name"));

			// A quest with empty texts, a trigger and a resolver that both reference NPC, and
			// empty prerequisite, requirement, completion and abandon lists.
			JSONObject quest = new JSONObject().put("questId", "TEST.QUEST").put("iconId", "").put("name", "Test quest").put("summary", "")
				.put("acceptance", "").put("detail", "").put("success", "").put("repeatable", false)
				.put("trigger", new JSONObject().put("type", "net.elvolin.state.quest.trigger.NPCTrigger").put("referenceId", "NPC").put("props", new JSONObject()))
				.put("resolver", new JSONObject().put("type", "net.elvolin.state.quest.resolver.NPCResolver").put("referenceId", "NPC").put("props", new JSONObject()))
				.put("prerequisites", new JSONArray()).put("requirements", new JSONArray()).put("completion", new JSONArray()).put("abandon", new JSONArray());

			gm.send("CORE.COMMAND.EDIT.QUEST", out -> out.writeLargeUTF(quest.toString()));

			// bob, not the GM, receives the edit as a true flag followed by the quest id.
			Frame told = bob.await("CORE.COMMAND.EDIT.QUEST");

			assertTrue(told.in.readBoolean());
			assertEquals("TEST.QUEST", told.in.readUTF());

			// A complete recipe is accepted; BROKEN, having only an id, is refused, and the HTTP
			// listing still shows SIGN first.
			gm.send("CORE.COMMAND.EDIT.RECIPE", out -> out.writeUTF("{recipeId:'SIGN',type:1,result:{itemId:'TEST.SIGN',stackSize:1},recipe:[{itemId:'TEST.CONDUIT',stackSize:2}]}"));
			assertTrue(gm.await("CORE.COMMAND.EDIT.RECIPE").in.readBoolean());
			gm.send("CORE.COMMAND.EDIT.RECIPE", out -> out.writeUTF("{recipeId:'BROKEN'}"));
			assertFalse(gm.await("CORE.COMMAND.EDIT.RECIPE").in.readBoolean());
			assertEquals("SIGN", recipes(server).getJSONObject(0).getString("recipeId"));

			save(server, gm);
			server.stop();
			server.up();

			try (GameClient again = server.client()) {
				assertNull(again.login("editor"));
				// After the save and one restart the edited name comes back through GET.ITEM.DEF.
				assertEquals("Signpost", itemDef(again, "r3", "TEST.SIGN").getString("name"));
			}

			server.stop();
			server.up();

			try (GameClient again = server.client()) {
				assertNull(again.login("editor"));
				assertEquals("Signpost", itemDef(again, "r4", "TEST.SIGN").getString("name"), "the edit lasts past a second restart");
			}

			// After both restarts items.json itself holds the edited name.
			assertTrue(Files.readString(server.etc().resolve("items.json")).contains("\"Signpost\""));

			// Only one recipe is listed, because the refused BROKEN was never stored.
			assertEquals(1, recipes(server).length());
			assertEquals("TEST.SIGN", recipes(server).getJSONObject(0).getJSONObject("result").getString("itemId"));
			assertEquals("Test quest", new JSONObject(Files.readString(server.etc().resolve("quests.json"))).getJSONArray("quests").getJSONObject(0).getString("name"));
		}
	}

	@Test
	public void aPlayerGetsTheWholeLongNonAsciiTextOfASign() throws Exception {
		// 5 + 70000 = 70005 characters, and é takes two bytes in modified UTF-8, so the text is
		// past the 65535-byte limit of writeUTF and must come back whole through readLargeUTF.
		String text = "Caf\u00e9 " + "a".repeat(70000);

		// No character is loaded, so only GET.USER.DEFINED.DATA carries the sign's data.
		try (TestServer server = world("gmlongtext", text)) {
			server.up();

			GameClient bob = player(server, "bob", null);

			bob.send("CORE.COMMAND.GET.USER.DEFINED.DATA", out -> {
				out.writeBoolean(true);
				out.writeDouble(0);
				out.writeDouble(0);
			});
			assertEquals(text, new JSONObject(bob.await("CORE.COMMAND.GET.USER.DEFINED.DATA").in.readLargeUTF()).getString("text"));
		}
	}

	/** GET.ITEM.DEF without a template: the definition, or null when there is none. */
	private static JSONObject itemDef(GameClient gm, String requestId, String itemId) throws Exception {
		gm.send("CORE.COMMAND.GET.ITEM.DEF", out -> {
			out.writeUTF(requestId);
			out.writeUTF(itemId);
			out.writeByte(-1);
		});

		// The reply echoes the request id, then a flag asserted true, then whether the item
		// exists; a missing item echoes its id and yields null, and an existing one follows as
		// large UTF JSON.
		Frame frame = gm.await("CORE.COMMAND.GET.ITEM.DEF");

		assertEquals(requestId, frame.in.readUTF());
		assertTrue(frame.in.readBoolean());

		if (!frame.in.readBoolean()) {
			assertEquals(itemId, frame.in.readUTF());
			return null;
		}

		return new JSONObject(frame.in.readLargeUTF());
	}

	private static JSONArray recipes(TestServer server) throws Exception {
		// Reads the recipe listing from the cs port over HTTP, decoding the body with the platform
		// default charset.
		try (InputStream in = new URL("http://localhost:" + server.csPort + "/csSupport/recipes").openStream()) {
			return new JSONArray(new String(in.readAllBytes()));
		}
	}
}
