/*
 * Each test starts its own server, issues shutdown commands from a console, and checks the exit
 * timing, the exit code and the order of lines in the server output.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ShutdownIT {
	@Test
	public void aGmsTimedShutdownWarnsOnTheScheduleThenSavesLogsOutAndExits() throws Exception {
		try (TestServer server = TestServer.fresh("shutdown")) {
			server.up();

			GameClient gm = server.client();

			assertNull(gm.login("admin"));
			gm.console("/shutdown 1");

			server.awaitLog("Server shutdown requested by admin.", 10);
			// With a one-minute delay, the server is still up after 40 s and gone within the next
			// 40 s.
			assertFalse(server.waitForExit(40));
			assertTrue(server.waitForExit(40));
			assertEquals(0, server.exitValue());

			String out = server.output();
			int at = out.indexOf("Server shutdown requested by admin.");

			// The warning as long as the whole delay is not repeated.
			assertFalse(out.contains("Server shutdown in 1 minute."));

			// Each warning is searched from the previous match, so all five must appear in this
			// order after the request.
			for (String warning : new String[] {"45 seconds", "30 seconds", "15 seconds", "10 seconds", "5 seconds"}) {
				int next = out.indexOf("Server shutdown in " + warning + ".", at);

				assertTrue(next > at, warning + " not warned in order:\n" + out);
				at = next;
			}

			// The countdown start, the save and the admin's logout must follow the last warning,
			// in that order.
			for (String step : new String[] {"Server shutdown Commencing...", "World state saved.", "admin logged out."}) {
				int next = out.indexOf(step, at);

				assertTrue(next > at, step + " missing:\n" + out);
				at = next;
			}
		}
	}

	@Test
	public void shutdownNowIsForGmsOnlyAndEndsTheServerAtOnce() throws Exception {
		try (TestServer server = TestServer.fresh("shutdownnow")) {
			server.up();

			try (GameClient player = server.client()) {
				assertNull(player.login("bob"));
				player.console("/shutdown now");
				// A non-GM's /shutdown now leaves the server running.
				assertFalse(server.waitForExit(3));
			}

			GameClient gm = server.client();

			assertNull(gm.login("admin"));
			gm.console("/shutdown now");

			assertTrue(server.waitForExit(15));
			assertEquals(0, server.exitValue());
			assertTrue(server.output().contains("World state saved."));
			assertTrue(server.output().contains("admin logged out."));
			// An immediate shutdown gives no countdown warnings.
			assertFalse(server.output().contains("Server shutdown in "));
		}
	}
}
