/*
 * Integration tests that start real servers through TestServer and check world archives and
 * restore points. The first test starts one server configured to archive a new world, has an admin
 * set debug level 4 and save under the name seed, then copies seed.lug into a second server
 * configured to populate from that file; that server must build its world from the archive and
 * keep the debug level. The second test writes restore-point zips into dat/.tmp between stops: the
 * next start must apply an unlocked point and delete it, and must delete a locked point and its
 * lock without applying it.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class ArchiveIT {
	/**
	 * Logs in as admin and returns the message of the day from that login; the try closes the
	 * client before the value is used.
	 */
	static String motd(TestServer server) throws Exception {
		try (GameClient client = server.client()) {
			assertNull(client.login("admin"));
			return client.motd;
		}
	}

	/** A restore point as the save leaves it: the world's files, relative to the world. */
	static void restorePoint(TestServer server, String motd, boolean locked) throws Exception {
		Path rp = server.dir.resolve("dat/.tmp/.default.rp");

		Files.createDirectories(rp.getParent());

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rp.toFile()))) {
			// The single entry replaces the world's motd.json, so the message of the day shows
			// whether the restore point was applied.
			zip.putNextEntry(new ZipEntry("/etc/motd.json"));
			zip.write(("{\"motd\":\"" + motd + "\"}").getBytes());
			zip.closeEntry();
		}

		// A lock file beside the point makes it one the server must discard, as the second test
		// expects.
		if (locked) {
			Files.createFile(server.dir.resolve("dat/.tmp/.default.rp.lock"));
		}
	}

	@Test
	public void aNewWorldIsArchivedAndAnotherWorldIsPopulatedFromAnArchive() throws Exception {
		try (TestServer first = TestServer.fresh("archive", "archive.on.world.creation=snapshot");
				TestServer second = TestServer.fresh("populate", "populate.world.from.archive=seed.lug")) {
			first.up();

			try (ZipFile snapshot = new ZipFile(first.dir.resolve("dat/snapshot.lug").toFile())) {
				assertNotNull(snapshot.getEntry("/etc/instances/0/instance.json"));
			}

			// A GM's change, archived by a save under a name of the GM's choice.
			try (GameClient gm = first.client()) {
				assertNull(gm.login("admin"));
				gm.console("/debug 4");
				gm.await("CORE.COMMAND.DEBUG");
				gm.console("/save seed");
				// Two successes are awaited: the snapshot written when the world was created, then
				// the save named seed.
				first.awaitLogCount("Archive creation successful!", 2, 10);
			}

			first.stop();
			// The archive goes into the second server's dat directory before that server starts,
			// where populate.world.from.archive expects it.
			Files.copy(first.dir.resolve("dat/seed.lug"), second.dir.resolve("dat/seed.lug"));
			second.up();

			assertTrue(second.output().contains("Population from archive successful!"));
			assertFalse(second.output().contains("Generating default world configuration."));

			try (GameClient gm = second.client()) {
				assertNull(gm.login("admin"));
				// Level 4 was set on the first server, so reading it here shows the change
				// travelled in the archive.
				assertEquals(4, gm.debugLevel);
			}
		}
	}

	@Test
	public void aRestorePointIsAppliedOnceAtTheNextStartAndALockedOneIsOnlyRemoved() throws Exception {
		try (TestServer server = TestServer.fresh("restore")) {
			server.up();
			server.stop();

			restorePoint(server, "Restored", false);
			server.up();

			// The motd comes from the zip, so the point was applied, and the file check shows it
			// was removed.
			assertEquals("Restored", motd(server));
			assertFalse(Files.exists(server.dir.resolve("dat/.tmp/.default.rp")));

			server.stop();
			restorePoint(server, "From a broken save", true);
			server.up();

			assertTrue(server.output().contains("Invalid restore point found."));
			// The motd is still the one from the earlier restore, so the locked point's motd was
			// not applied.
			assertEquals("Restored", motd(server));
			assertFalse(Files.exists(server.dir.resolve("dat/.tmp/.default.rp")));
			assertFalse(Files.exists(server.dir.resolve("dat/.tmp/.default.rp.lock")));
		}
	}
}
