/*
 * Runs session-level checks against one server shared by the whole class, started once with an
 * overworld instance whose spawn is 32,32. The checks cover ping, screen resize, panning, client
 * logs, macros, unknown opcodes, concurrent logins and loads, and leave notices. Each test uses
 * its own account names because the server and its state persist from test to test. Helpers read
 * macro lists, count disconnect notices and run calls on parallel threads.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.it.GameClient.Frame;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Session housekeeping on one server whose overworld is 128 tiles wide (16 chunks a side), so the
 * terrain sent depends on the screen size.
 */
public class SessionIT {
	private static TestServer server;

	@BeforeAll
	public static void start() throws Exception {
		server = TestServer.fresh("session");

		// The pan and load tests compare against this spawn at 32,32.
		TestServer.write(server.etc().resolve("instances/0/instance.json"),
			"{\"terrain\":\"overworld\",\"size\":128,\"defaultLayer\":5,\"defaultBiome\":0,\"spawn\":{\"x\":32,\"y\":32},"
			+ "\"trackListing\":{\"tracks\":[],\"interval\":{\"exact\":0}}}");

		server.up();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void pingEchoesTheClientsTimeWithTheCalendarTime() throws Exception {
		try (GameClient client = server.client()) {
			assertNull(client.login("pinger"));

			// The client sends its own time; the reply echoes it first, then adds a non-negative
			// calendar time.
			client.send("CORE.COMMAND.PING", out -> out.writeDouble(1234.5));

			Frame pong = client.await("CORE.COMMAND.PING");

			assertEquals(1234.5, pong.in.readDouble());
			assertTrue(pong.in.readDouble() >= 0);
		}
	}

	@Test
	public void screenResizeSendsTheTerrainChunksForTheNewScreen() throws Exception {
		try (GameClient client = server.inWorld("resizer", "Resizer")) {
			// The screen is 48x30 tiles; with 8-tile chunks (128/16) that is 6 chunks across, and
			// 12 is twice that, as 8 is for a 32-tile screen.
			client.send("CORE.COMMAND.SCREEN.RESIZE", out -> {
				out.writeByte(48);
				out.writeByte(30);
			});

			// The chunks are collected into a set, so a chunk listed twice counts once.
			Set<Integer> chunks = new HashSet<>(client.readChunks(client.await("CORE.COMMAND.SCREEN.RESIZE").in));

			assertEquals(12 * 12, chunks.size(), "a 48 tile screen gets 12x12 chunks (32x20 got 8x8)");
		}
	}

	@Test
	public void panScreenMovesTheEditingLocationAndNotTheSpawn() throws Exception {
		try (GameClient client = server.inWorld("panner", "Panner")) {
			// Panning by 3,-2 moves the editing location to 32-3=29 and 32+2=34, which the next
			// login reports.
			client.send("CORE.COMMAND.PAN.SCREEN", out -> {
				out.writeShort(3);
				out.writeShort(-2);
			});
			// The sync comes before the socket closes, so the pan reaches the server while the
			// session is still open.
			client.sync();
		}

		try (GameClient client = server.client()) {
			assertNull(client.login("panner"));
			assertEquals(29, client.editX);
			assertEquals(34, client.editY);

			assertNull(client.createCharacter("Later"));

			CharacterData later = client.enterWorld("Later");

			assertEquals(32, later.x);
			assertEquals(32, later.y);
		}
	}

	@Test
	public void clientLogLinesGoToTheClientLog() throws Exception {
		try (GameClient client = server.inWorld("logger", "Logger")) {
			client.send("CORE.COMMAND.CLIENT.LOG", out -> {
				out.writeUTF("the map did not draw");
				out.writeUTF("map");
				out.writeUTF("WARN");
				out.writeUTF("12:00:01");
			});

			Path log = server.dir.resolve("logs/client.log");
			// The expected line holds the time, then address:account:character, then the category
			// and the message; the WARN level that was sent does not appear in it.
			String line = "12:00:01 127.0.0.1:logger:Logger map: the map did not draw";

			// Polls every 50 ms for up to 10 s, because the line can land after the send returns
			// and the file may not exist yet.
			for (long end = System.currentTimeMillis() + 10000; !(Files.exists(log) && Files.readString(log).contains(line)); Thread.sleep(50)) {
				assertTrue(System.currentTimeMillis() < end, "not in the client log: " + line);
			}
		}
	}

	@Test
	public void macrosAreCreatedRenamedAndDeleted() throws Exception {
		try (GameClient client = server.client()) {
			assertNull(client.login("scripter"));

			// An empty old id creates the macro; the remaining fields are the new id, name, icon
			// and command text.
			client.send("CORE.COMMAND.UPDATE.MACRO", out -> {
				out.writeUTF("");
				out.writeUTF("heal");
				out.writeUTF("Heal");
				out.writeUTF("icon.heal");
				out.writeUTF("/emote heals");
			});
			assertEquals("[heal]", macroIds(client));

			// Giving heal as the old id and mend as the new one renames the macro, and exactly one
			// remains.
			client.send("CORE.COMMAND.UPDATE.MACRO", out -> {
				out.writeUTF("heal");
				out.writeUTF("mend");
				out.writeUTF("Mend");
				out.writeUTF("icon.heal");
				out.writeUTF("/emote mends");
			});
			assertEquals("[mend]", macroIds(client));

			// An old id followed by an empty new id deletes the macro; no other fields are sent.
			client.send("CORE.COMMAND.UPDATE.MACRO", out -> {
				out.writeUTF("mend");
				out.writeUTF("");
			});
			assertEquals("[]", macroIds(client));
		}
	}

	/**
	 * Reads the next UPDATE.MACRO reply: a flag expected true, a short count, then one JSON string
	 * per macro. The ids are returned as a set's toString, which is exact for the zero or one
	 * macro these tests hold.
	 */
	private static String macroIds(GameClient client) throws Exception {
		EnhancedDataInputStream in = client.await("CORE.COMMAND.UPDATE.MACRO").in;
		Set<String> ids = new HashSet<>();

		assertTrue(in.readBoolean());

		for (int i = in.readShort(); i > 0; i--) {
			ids.add(new JSONObject(in.readUTF()).getString("id"));
		}

		return ids.toString();
	}

	@Test
	public void anUnknownOpcodeIsAnsweredWithAnError() throws Exception {
		try (GameClient client = server.client()) {
			// The error text prints the opcode in lowercase hex, so 0xFFFF appears as 0xffff.
			client.send(0x1234, out -> {});
			assertEquals("Command with OpCode: '0x1234' is not supported on this server.", client.await(GameClient.ERROR, 10000).in.readUTF());

			client.send(0xFFFF, out -> {});
			assertEquals("Command with OpCode: '0xffff' is not supported on this server.", client.await(GameClient.ERROR, 10000).in.readUTF());
		}
	}

	@Test
	public void loginsAndLoadsSentTogetherEachGetTheirOwnAnswer() throws Exception {
		try (GameClient a = server.client(); GameClient b = server.client(); GameClient c = server.client()) {
			// Three logins race on separate threads; each returns null, and each client still gets
			// the opcode table in its own answer.
			assertEquals(Arrays.asList(null, null, null), atOnce(List.of(() -> a.login("anna"), () -> b.login("bert"), () -> c.login("cleo"))));

			for (GameClient client : List.of(a, b, c)) {
				assertTrue(client.opCodes.containsKey("CORE.COMMAND.LOAD.CHARACTER"), "each answer carries the opcode table");
			}

			assertNull(a.createCharacter("Anna"));
			assertNull(b.createCharacter("Bert"));

			// Results come back in call order, so index 0 belongs to a and index 1 to b.
			List<CharacterData> loaded = atOnce(List.of(() -> a.enterWorld("Anna"), () -> b.enterWorld("Bert")));

			assertEquals("Anna", loaded.get(0).name);
			assertEquals("Bert", loaded.get(1).name);
		}
	}

	@Test
	public void aLoadOfANameTheAccountDoesNotHoldIsNotAnswered() throws Exception {
		try (GameClient holder = server.inWorld("holder", "Holder"); GameClient prober = server.client()) {
			assertNull(prober.login("prober"));

			// Names a character held by another account; quiet then expects no LOAD.CHARACTER
			// reply within 2 s.
			prober.send("CORE.COMMAND.LOAD.CHARACTER", out -> {
				out.writeUTF("Holder");
				out.writeByte(32);
				out.writeByte(20);
			});

			assertTrue(prober.quiet("CORE.COMMAND.LOAD.CHARACTER", 2000), "another account's character was sent");
		}
	}

	@Test
	public void theOthersAreToldOnceOfALeaveAfterAClosedSocketAndATakeover() throws Exception {
		try (GameClient watcher = server.inWorld("watcher", "Watcher")) {
			// Closing the socket counts as one leave; waiting for the log line ensures the logout
			// is finished before counting.
			server.inWorld("leaver", "Leaver").close();
			server.awaitLog("leaver logged out.", 10);
			assertEquals(1, offlineNotices(watcher));

			try (GameClient back = server.client(); GameClient takeover = server.client()) {
				assertNull(back.login("leaver"));
				back.enterWorld("Leaver");
				assertEquals(0, offlineNotices(watcher), "a relogin after a closed socket");

				// A second login to the same account displaces back, and the watcher is told of
				// that leave once.
				assertNull(takeover.login("leaver"));
				takeover.enterWorld("Leaver");
				assertEquals(1, offlineNotices(watcher), "a session takeover");
			}
		}
	}

	/** The PLAYER.DISCONNECT frames the watcher got up to the next PLAYER.CONNECT (or a quiet spell). */
	private static int offlineNotices(GameClient watcher) throws Exception {
		// Waits up to 2 s for a CONNECT frame, whether one comes or not, then counts DISCONNECT
		// frames until 500 ms pass without one; forget drops what is left so the next count starts
		// fresh.
		watcher.take("CORE.COMMAND.PLAYER.CONNECT", 2000);

		int n = 0;

		while (watcher.take("CORE.COMMAND.PLAYER.DISCONNECT", 500) != null) {
			n++;
		}

		watcher.forget();
		return n;
	}

	/** Runs the calls on threads of their own, started together; their results in order. */
	private static <T> List<T> atOnce(List<Callable<T>> calls) throws Exception {
		// One thread per call, so all calls run at once; an empty list makes newFixedThreadPool
		// throw IllegalArgumentException.
		ExecutorService pool = Executors.newFixedThreadPool(calls.size());
		List<T> results = new ArrayList<>();

		try {
			// invokeAll blocks until every call finishes and returns the futures in list order;
			// get rethrows a failed call wrapped in ExecutionException.
			for (Future<T> result : pool.invokeAll(calls)) {
				results.add(result.get());
			}
		} finally {
			// The pool is shut down even on failure, so its threads do not outlive the test.
			pool.shutdown();
		}

		return results;
	}
}
