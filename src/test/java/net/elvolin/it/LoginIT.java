/*
 * Starts a real server through TestServer, connects GameClient sockets to it and checks the status
 * and login answers field by field in wire order. Each test opens the server and its clients in
 * try-with-resources, so clients close before the server stops. The two account-list tests share
 * polling, which writes a world.cfg with 200 ms list check intervals before the start, and
 * loginUntil, which retries fresh logins until the answer changes. Retrying is needed because the
 * server sees a changed list file only on its next poll, not at the moment the file is written.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Objects;

import net.elvolin.it.GameClient.Frame;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class LoginIT {
	@Test
	public void theStatusProbeAnswersWithTheServersStatus() throws Exception {
		// The server name set here comes back in the status answer below; the client is opened
		// only after up() has returned the started server.
		try (TestServer server = TestServer.fresh("status", "server.name=Elvolin Test").up(); GameClient client = server.client()) {
			// The single byte selects the kind of status answer: 0 asks for the status fields, and
			// 1 (sent further down) asks for the asset address.
			client.send(GameClient.GET_SERVER_STATUS, out -> out.writeByte(0));

			// Waits up to 10000 ms for a frame with this op code; the reply echoes the request's
			// selector byte first.
			Frame status = client.await(GameClient.GET_SERVER_STATUS, 10000);

			// Every field is read in the order the server writes it, so one wrong read type shifts
			// all later reads and fails them together.
			assertEquals(0, status.in.readUnsignedByte());
			assertFalse(status.in.readBoolean(), "free to play");
			assertTrue(status.in.readBoolean(), "offline");
			assertFalse(status.in.readBoolean(), "offline clients allowed");
			assertFalse(status.in.readBoolean(), "black listed");
			assertFalse(status.in.readBoolean(), "white listed");
			assertFalse(status.in.readBoolean(), "password protected");
			assertTrue(status.in.readBoolean(), "guests allowed");
			assertFalse(status.in.readBoolean(), "public");
			assertEquals(0, status.in.readShort());
			assertEquals("Elvolin Test", status.in.readUTF());
			assertEquals("1.0", status.in.readUTF());
			// Only this third string is checked to be non-empty; its exact value is not pinned.
			assertFalse(status.in.readUTF().isEmpty());
			assertEquals(0, status.in.readShort());

			client.send(GameClient.GET_SERVER_STATUS, out -> out.writeByte(1));

			Frame assets = client.await(GameClient.GET_SERVER_STATUS, 10000);

			assertEquals(1, assets.in.readUnsignedByte());
			// The asset address is built on the server's cs port, the same port the HTTP checks in
			// the other tests use.
			assertEquals("http://localhost:" + server.csPort, assets.in.readUTF());
		}
	}

	@Test
	public void guestsAndNamedAccountsLogInAndGetTheBootstrapData() throws Exception {
		// The server is created but not started, so the world data and the account file can be
		// written first; up() follows once both are in place.
		try (TestServer server = TestServer.fresh("login")) {
			WorldData data = new WorldData();

			// A crown whose worn layer names a palette index instead of an image.
			data.items.put(new JSONObject("{\"itemId\":\"TEST.CROWN\",\"name\":\"Crown\",\"description\":\"\",\"equipmentPresence\":{\"layers\":{\"head\":{\"index\":0}},\"hideLayers\":[],\"slots\":[0]},\"props\":{}}"));
			// The item definitions are written into the etc directory that the world reads at
			// start.
			data.write(server.etc());
			// An account file that cannot be parsed.
			TestServer.write(server.dir.resolve("dat/default/players/mallet.json"), "{characters:[");
			server.up();

			try (GameClient guest = server.client()) {
				// login returns null when the server lets the account in and the refusal text
				// otherwise; the "#gu_" name with an empty password is the guest form refused by
				// the checks test.
				assertNull(guest.login("#gu_4711", "", false, null));

				assertTrue(guest.opCodes.containsKey("CORE.COMMAND.PING"));
				assertTrue(guest.opCodes.containsKey("CORE.COMMAND.LOAD.CHARACTER"));
				// Only op codes handed out at login are in the table; the fixed ones such as
				// CONNECT.TO.SERVER stay out of it.
				assertFalse(guest.opCodes.containsKey("CORE.COMMAND.CONNECT.TO.SERVER"), "the fixed opcodes are not in the table");
				assertTrue(guest.resources.containsKey("commands"));
				assertTrue(guest.resources.containsKey("manifest"));
				assertTrue(guest.resources.containsKey("items"), "the item definitions come with the login");
			}

			try (GameClient named = server.client()) {
				assertNull(named.login("alice", "any password", false, null));

				assertNotNull(named.characters, "the cached login answer is read through to the characters");
				assertTrue(named.characters.isEmpty());
				assertNotNull(named.motd);
			}

			try (GameClient unreadable = server.client()) {
				// The connect frame is written by hand (account, password, a JSON string, client
				// name, two flags) instead of through login, so the test can check that nothing at
				// all comes back.
				unreadable.send(GameClient.CONNECT_TO_SERVER, out -> { out.writeUTF("mallet"); out.writeUTF(""); out.writeUTF("{}"); out.writeUTF("test client"); out.writeBoolean(false); out.writeBoolean(false); });
				// next returns null when no frame arrives within 2000 ms, which is how a refused,
				// unreadable account shows here.
				assertNull(unreadable.next(2000), "an account that cannot be read is not let in");
			}

			server.stop();
			// After stopping, the broken account file is still byte for byte what was written, so
			// the server neither repaired nor overwrote it.
			assertEquals("{characters:[", Files.readString(server.dir.resolve("dat/default/players/mallet.json")));
		}
	}

	@Test
	public void theLoginChecksAnswerWithTheirErrors() throws Exception {
		// The server demands the connect password "sesame" and refuses guests, so each check below
		// fails on its own condition.
		try (TestServer server = TestServer.fresh("checks", "server.connect.password=sesame", "allow.guests=false").up(); GameClient client = server.client()) {
			// A wrong server password is reported before the account is looked at.
			assertEquals("<br/>Your password failed. Please try again or pick another server.", client.login("alice", "x", false, "open"));
			assertEquals("<br/><br/>Guest logins are not allowed on this server.", client.login("#gu_1", "", false, "sesame"));
			// The third argument asks for an offline client connection, which this server refuses
			// even with the right password.
			assertEquals("This server does not accept offline client connections.", client.login("alice", "x", true, "sesame"));

			assertNull(client.login("alice", "x", false, "sesame"));

			// A second client with the wrong password is still refused while the first one is
			// logged in.
			try (GameClient other = server.client()) {
				assertEquals("<br/>Your password failed. Please try again or pick another server.", other.login("alice", "x", false, "open"));
			}

			// The first client's connection must stay open for the whole second after the other
			// client's failed login.
			assertFalse(client.awaitClosed(1000));
		}
	}

	@Test
	public void anAccountWrittenIntoTheBlacklistWhileTheServerRunsIsRefusedUntilItIsRemoved() throws Exception {
		try (TestServer server = polling("blacklist"); GameClient client = server.client()) {
			// The list is written while the server runs, so the ban takes effect only after the
			// next 200 ms poll.
			TestServer.write(server.etc().resolve("blacklist.txt"), "mallory\n");
			loginUntil(server, "mallory", "<br/>Banned.");
			// Accounts not on the blacklist are still let in while it holds an entry.
			assertNull(login(server, "alice"));

			client.send(GameClient.GET_SERVER_STATUS, out -> out.writeByte(0));

			Frame status = client.await(GameClient.GET_SERVER_STATUS, 10000);

			// The selector byte and three flags are skipped to reach the fourth flag, which is the
			// blacklist flag in the order checked in the status test.
			status.in.readByte();
			status.in.readBoolean();
			status.in.readBoolean();
			status.in.readBoolean();
			assertTrue(status.in.readBoolean(), "black listed");

			// A list holding only a newline has no accounts, so after the next poll mallory is let
			// in again.
			TestServer.write(server.etc().resolve("blacklist.txt"), "\n");
			loginUntil(server, "mallory", null);
		}
	}

	@Test
	public void anAccountWrittenIntoTheWhitelistWhileTheServerRunsIsLetInAndOthersRefused() throws Exception {
		try (TestServer server = polling("whitelist")) {
			TestServer.write(server.etc().resolve("whitelist.txt"), "carol\n");
			// Once the whitelist holds carol, an account not on it gets the combined whitelist or
			// blacklist refusal text.
			loginUntil(server, "dave", "<br/>Account is not on the server's whitelist or is on the server's blacklist.");
			assertNull(login(server, "carol"));
		}
	}

	/** A started server whose world reads its account lists every 200 ms. */
	private static TestServer polling(String name) throws Exception {
		TestServer server = TestServer.fresh(name);

		// The world.cfg is written before up(), so the intervals and the denial message are in
		// place when the world reads its settings at start.
		TestServer.write(server.dir.resolve("dat/default/world.cfg"), "world.gen=net.elvolin.server.worldgen.defaults.DefaultWorldGen\n"
			+ "account.blacklist.external.check.interval=200\naccount.whitelist.external.check.interval=200\naccount.blacklist.denied.message=Banned.\n");
		return server.up();
	}

	/**
	 * Each attempt uses a fresh client that is closed afterwards, so attempts never share a
	 * connection.
	 */
	private static String login(TestServer server, String account) throws Exception {
		try (GameClient client = server.client()) {
			return client.login(account);
		}
	}

	/** Logs the account in until the answer is the expected one (null: let in); fails after five seconds. */
	private static void loginUntil(TestServer server, String account, String expected) throws Exception {
		long end = System.currentTimeMillis() + 5000;

		// Each pass logs in again and sleeps 200 ms before the next; with a 200 ms poll an answer
		// usually changes within a few passes. The assertion message carries the last answer so a
		// timeout shows what the server kept saying.
		for (String answer; !Objects.equals(expected, answer = login(server, account)); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, account + ": " + answer);
		}
	}
}
