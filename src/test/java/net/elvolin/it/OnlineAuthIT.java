/*
 * Runs servers in online mode against a local auth process started by StandIn.auth from an
 * accounts.txt, and checks the log output of both sides for super-user validation, refused starts,
 * logins, the invalid-account sweep and public listing; the last test runs CallService's main in
 * its own JVM.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Online mode against the auth stand-in (stubs/AuthServer.java) on loopback.
 */
public class OnlineAuthIT {
	/**
	 * A temp dir with an accounts.txt of name=password lines, one per account.
	 */
	private static Path authDir(String accounts) throws Exception {
		Path dir = Files.createTempDirectory("auth");

		Files.write(dir.resolve("accounts.txt"), accounts.getBytes());
		return dir;
	}

	@Test
	public void startsOnlineAndValidatesTheSuperUser() throws Exception {
		try (TestServer server = TestServer.fresh("online"); StandIn auth = StandIn.auth(authDir("admin=pw\n"), server)) {
			server.up();

			assertFalse(server.output().contains("Auth server is unreachable"));
			assertTrue(server.output().contains("Successfully validated super-user."));
			assertTrue(auth.output().contains("https GET /servers"));
			assertTrue(auth.output().contains("super user admin accepted"));
		}
	}

	@Test
	public void aRefusedSuperUserOrFreeToPlayTokenStopsTheStart() throws Exception {
		// mallory is not in accounts.txt and the token is refused, so both servers should exit
		// instead of starting.
		try (TestServer stranger = TestServer.fresh("su", "su.account=mallory");
				TestServer token = TestServer.fresh("f2p", "free.to.play.token=abc123");
				StandIn auth = StandIn.auth(authDir("admin=pw\n"), stranger, token)) {
			// start, not up, since these servers are expected to stop.
			stranger.start();
			token.start();

			assertTrue(stranger.waitForExit(60));
			assertTrue(stranger.output().contains("Super-user authorization failed."));
			assertFalse(stranger.output().contains("Server Started"));

			assertTrue(token.waitForExit(60));
			assertTrue(token.output().contains("Validating free to play token failed: Token invalid."));
			assertFalse(token.output().contains("Server Started"));
			assertTrue(auth.output().contains("free to play token of admin refused"));
		}
	}

	@Test
	public void connectToServerVerifiesNamedAccountsWithTheAuthServer() throws Exception {
		// Guests refused, offline clients allowed.
		try (TestServer server = TestServer.fresh("login", "allow.guests=false", "allow.offline.clients=true");
				StandIn auth = StandIn.auth(authDir("admin=pw\nbob=b0b\n"), server)) {
			server.up();

			try (GameClient wrong = server.client()) {
				// login gives null on success, else the refusal text.
				assertEquals("refused", wrong.login("bob", "nope", false, null));
			}

			try (GameClient guest = server.client()) {
				// The guest name is refused by the server itself; the auth log never shows it.
				assertTrue(guest.login("#gu_1", "", false, null).contains("Guest logins are not allowed"));
			}

			try (GameClient offline = server.client()) {
				// An offline client is let in without asking the auth process, whose log never
				// names carol.
				assertNull(offline.login("carol", "anything", true, null));
			}

			try (GameClient bob = server.client()) {
				assertNull(bob.login("bob", "b0b", false, null));
			}

			// Closing bob logs him out; waiting for that line makes the auth log complete before
			// the checks.
			auth.awaitLog("logout bob invalidated", 20);
			assertTrue(auth.output().contains("login bob refused"));
			assertTrue(auth.output().contains("login bob accepted"));
			assertFalse(auth.output().contains("login #gu_1"));
			assertFalse(auth.output().contains("login carol"));
		}
	}

	@Test
	public void theSweeperDisconnectsTheAccountsTheAuthServerNamesEveryFiveMinutes() throws Exception {
		Path dir = authDir("admin=pw\nalice=a1\nbob=b1\n");

		try (TestServer server = TestServer.fresh("sweep"); StandIn auth = StandIn.auth(dir, server)) {
			// With UpdateDriver as main class, send lines name a periodic task and a time to
			// update it with.
			server.mainClass = UpdateDriver.class.getName();
			server.up();

			// Not in try-with-resources: bob is closed by the server, alice by hand.
			GameClient alice = server.client(), bob = server.client();

			assertNull(alice.login("alice", "a1", false, null));
			assertNull(bob.login("bob", "b1", false, null));

			// bob's password changes at the auth server: his session is no longer valid
			Files.write(dir.resolve("accounts.txt"), "admin=pw\nalice=a1\nbob=changed\n".getBytes());

			// At 150000 no sweep reaches the auth process; at 150001 one does, so the sweep falls
			// due between the two.
			server.send("InvalidAccountsSweeper 150000");
			server.awaitLog("updated InvalidAccountsSweeper 150000", 10);
			assertFalse(auth.output().contains("sweep"));

			server.send("InvalidAccountsSweeper 150001");
			auth.awaitLog("sweep [alice, bob] invalid [bob]", 10);

			// Only bob, whose password changed, is disconnected.
			assertTrue(bob.awaitClosed(10000));
			assertFalse(alice.awaitClosed(1000));
			alice.close();
		}
	}

	@Test
	public void aPublicServerIsAnnouncedAndBeatsWhileAPrivateAddressIsOnlyLogged() throws Exception {
		// pub's external address is public, priv's is in a private range.
		try (TestServer pub = TestServer.fresh("public", "list.publicly=true", "external.host.address=203.0.113.5");
				TestServer priv = TestServer.fresh("private", "list.publicly=true", "external.host.address=192.168.1.10");
				StandIn auth = StandIn.auth(authDir("admin=pw\n"), pub, priv)) {
			pub.mainClass = UpdateDriver.class.getName();
			pub.up();

			assertTrue(auth.output().contains("list register 203.0.113.5:" + pub.wsPort));

			pub.send("PublicListHeartbeat 60001");
			// The newline ends the match right after the address.
			auth.awaitLog("list heartbeat 203.0.113.5\n", 10);

			// Started after pub's checks, so any request naming its address would show in the auth
			// log.
			priv.up();

			assertTrue(priv.output().contains("external.host.address property value '192.168.1.10' is not a publicly addressable server!"));
			assertFalse(auth.output().contains("192.168.1.10"));
		}
	}

	@Test
	public void callServiceMainPrintsTheFullReport() throws Exception {
		try (StandIn auth = StandIn.auth(authDir("admin=pw\nbob=b1\n"))) {
			List<String> command = new ArrayList<>(List.of(TestServer.javaBin()));

			// auth.options go on the java command line before the class path.
			command.addAll(auth.options);
			command.addAll(List.of("-cp", TestServer.PROJECT.resolve("target/elvolin-server.jar").toString(), "net.elvolin.util.CallService"));

			// stderr is merged and read to the end, so output holds everything the process
			// printed.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			StringBuilder output = new StringBuilder();

			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					output.append(line).append('\n');
				}
			}

			assertTrue(output.toString().startsWith("success: true, status: 200\n"), output.toString());
			// admin and bob make two accounts.
			assertTrue(output.toString().contains("\"accounts\": 2"), output.toString());
		}
	}
}
