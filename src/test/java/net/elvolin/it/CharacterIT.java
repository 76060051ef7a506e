/*
 * Integration tests for the life of a character on a fresh server: templates from the default
 * world, creation under a name filter set at startup, deletion, entering and leaving the world
 * while another player watches, and finding characters again after a restart. Helpers read an
 * account's JSON straight from dat/default/players, fetch HTTP status codes from the server's
 * csPort, poll until a character is saved with time played, and read the player count from a
 * server status reply.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import net.elvolin.it.GameClient.Frame;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class CharacterIT {
	private static JSONObject account(TestServer server, String name) throws Exception {
		return new JSONObject(Files.readString(server.dir.resolve("dat/default/players/" + name + ".json")));
	}

	private static int httpStatus(TestServer server, String path) throws Exception {
		// Only the status code is read; the body is never fetched.
		return ((HttpURLConnection)new URL("http://localhost:" + server.csPort + path).openConnection()).getResponseCode();
	}

	/** Waits until the account's saved first character has time played. */
	private static void awaitSaved(TestServer server, String name) throws Exception {
		// Polls every 50 ms for up to 10 seconds; the sleep is the loop's update step, so the
		// first check runs at once.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (account(server, name).getJSONArray("characters").getJSONObject(0).getLong("timePlayed") > 0) {
				return;
			}
		}

		fail(name + "'s character was not saved with its time played");
	}

	private static int playerCount(GameClient client) throws Exception {
		// The status request is a single zero byte.
		client.send(GameClient.GET_SERVER_STATUS, out -> out.writeByte(0));

		Frame status = client.await(GameClient.GET_SERVER_STATUS, 10000);

		// The player count follows one byte and one double in the reply.
		status.in.skipBytes(1 + 8);

		return status.in.readShort();
	}

	@Test
	public void charactersAreCreatedFromTheTemplatesUnderTheNameRuleAndDeleted() throws Exception {
		try (TestServer server = TestServer.fresh("characters", "name.filter=[A-Z][a-z]{2,}", "name.filter.error=A capital, then two or more small letters.").up();
				GameClient client = server.client()) {
			assertNull(client.login("alice"));

			List<CharacterData> templates = client.templates();

			assertEquals(1, templates.size());
			assertEquals("Adventurer", templates.get(0).name);
			assertEquals(0, templates.get(0).gender, "male, from the sprite definition's name");
			assertEquals("HUMAN.MALE", templates.get(0).appearances.getJSONObject(0).getString("spriteDef"));
			// A 200 shows the composite image named by the template's hash is served.
			assertEquals(200, httpStatus(server, "/ssAssets/composites/" + templates.get(0).appearances.getJSONObject(0).getString("imageHash")));
			assertEquals(200, httpStatus(server, "/csAssets/net/elvolin/server/worldgen/defaults/sprites/human/male/Definition.json"));

			// "hero" fails the filter because it starts with a small letter, and the reply is the
			// configured name.filter.error text.
			assertEquals("A capital, then two or more small letters.", client.createCharacter("hero"));
			assertNull(client.createCharacter("Hero"));
			// The same name is refused a second time.
			assertEquals("A player character with this name already exists on this server.", client.createCharacter("Hero"));

			assertEquals("Hero", account(server, "alice").getJSONArray("characters").getJSONObject(0).getString("name"));

			assertTrue(client.deleteCharacter("Hero"));
			assertEquals(0, account(server, "alice").getJSONArray("characters").length());
		}
	}

	@Test
	public void aCharacterEntersTheWorldAtItsSpawnAndLeavesItSaved() throws Exception {
		try (TestServer server = TestServer.fresh("world").up(); GameClient alice = server.client(); GameClient bob = server.client()) {
			assertNull(alice.login("alice"));
			assertNull(alice.createCharacter("Hero"));
			assertNull(bob.login("bob"));
			assertNull(bob.createCharacter("Zed"));
			// Bob enters first so that he is in the world to receive Hero's connect notice.
			bob.enterWorld("Zed");

			CharacterData hero = alice.enterWorld("Hero");

			assertEquals("Hero", hero.name);
			assertEquals(0, hero.instanceId);
			assertEquals(32, hero.x);
			assertEquals(32, hero.y);

			Frame online = bob.await("CORE.COMMAND.PLAYER.CONNECT");

			assertEquals("Hero has come online.", online.in.readUTF());
			// A second string is skipped, then instance id 0 and the character itself follow.
			online.in.readUTF();
			assertEquals(0, online.in.readDouble());
			assertEquals(32, new CharacterData(online.in).x);
			// Both characters in the world are counted.
			assertEquals(2, playerCount(bob));

			alice.leaveWorld("alice", "Hero");

			Frame offline = bob.await("CORE.COMMAND.PLAYER.DISCONNECT");

			assertEquals("Hero has gone offline.", offline.in.readUTF());
			assertEquals(1, playerCount(bob));
			awaitSaved(server, "alice");

			// Closing bob's client logs him out; waiting for the log line keeps the count below
			// from racing the logout.
			bob.close();
			server.awaitLog("bob logged out.", 10);

			// Alice is still connected but out of the world, and the count is 0, so only players
			// in the world are counted.
			assertEquals(0, playerCount(alice));
			awaitSaved(server, "bob");
		}
	}

	@Test
	public void aSecondLoginFindsTheAccountsCharactersAlsoAfterARestart() throws Exception {
		try (TestServer server = TestServer.fresh("relogin").up()) {
			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				assertNull(client.createCharacter("Hero"));
			}

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				assertEquals("Hero", client.characters.get(0).name);
			}

			// The account is written as the logout is logged; let that write finish before the stop.
			server.awaitLogCount("alice logged out.", 2, 10);
			Thread.sleep(500);
			server.stop();
			server.up();

			try (GameClient client = server.client()) {
				assertNull(client.login("alice"));
				// After the restart the account holds exactly one character, the one created
				// before it.
				assertEquals(1, client.characters.size());
				assertEquals("Hero", client.enterWorld("Hero").name);
			}
		}
	}
}
