package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SaveIT {
	@Test
	public void savesOnAGmsSaveAndEverySaveIntervalSoAChangeOutlivesARestart() throws Exception {
		// An interval of 1 gives a save every minute, as the comment below relies on.
		try (TestServer server = TestServer.fresh("save", "save.interval=1")) {
			server.up();
			long started = System.currentTimeMillis();

			GameClient gm = server.client();

			assertNull(gm.login("admin"));
			gm.console("/debug 3");
			gm.await("CORE.COMMAND.DEBUG");
			gm.console("/save");

			server.awaitLog("World state saved.", 10);
			// A 3 s wait shows the /save wrote exactly once.
			Thread.sleep(3000);
			assertEquals(1, server.logCount("World state saved."));

			// The interval save, a minute after the start, and only that one.
			server.awaitLogCount("World state saved.", 2, 75);
			// Allows the interval save up to 5 s short of a minute.
			assertTrue(System.currentTimeMillis() - started >= 55000);
			Thread.sleep(3000);
			assertEquals(2, server.logCount("World state saved."));

			// Killed while the GM is still logged in: only the saves wrote the change.
			server.stop();

			// Restarts on the same files. A debug level of 3 after login proves a save persisted
			// it.
			server.up();

			try (GameClient again = server.client()) {
				assertNull(again.login("admin"));
				assertEquals(3, again.debugLevel);
			}
		}
	}
}
