/*
 * Runs the artifact updater in its own JVM over a temporary install directory and a local
 * UpdateSite, then inspects jars and world files. serverJar copies the built server jar with
 * artifact.ldn replaced to set the local version and download address, mod builds mod jars whose
 * mod.json names a download address and lists etc files to merge or overwrite, and world writes
 * worlds that enable the mod and hold an OLD item and an "old" motd. The first test publishes
 * newer versions and expects both jars replaced and world one's etc files changed while world two
 * keeps its files. The second expects nothing to change when a site cannot be reached or offers an
 * older version.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class ArtifactUpdaterIT {
	/** A copy of the built server jar whose net/elvolin/state/artifact.ldn says the given lines. */
	private static Path serverJar(Path to, String ldn) throws Exception {
		// The target may sit under dir/new, which does not exist yet.
		Files.createDirectories(to.getParent());

		// Each entry is written under its name only, so sizes and compression are worked out
		// again; only artifact.ldn gets new content.
		try (ZipFile from = new ZipFile(TestServer.PROJECT.resolve("target/elvolin-server.jar").toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(to))) {
			for (Enumeration<? extends ZipEntry> entries = from.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();

				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(entry.getName().equals("net/elvolin/state/artifact.ldn") ? ldn.getBytes() : from.getInputStream(entry).readAllBytes());
				out.closeEntry();
			}
		}

		return to;
	}

	private static Path mod(Path jar, String id, String version, String artifact, String motd) throws Exception {
		// Dots of the mod id become the resource path, e.g. test.umod puts mod.json at
		// test/umod/mod.json.
		String path = id.replace('.', '/');

		// items.json is listed to merge and motd.json to overwrite; the motd argument lets a test
		// tell which copy a world ends up with.
		return new ModJar()
			.resource(path + "/mod.json", "{\"name\":\"" + id + "\",\"description\":\"A mod with etc files.\",\"version\":\"" + version + "\",\"artifact\":\"" + artifact + "\","
				+ "\"etc.path\":\"" + path + "/etc/\",\"merge.etc\":[\"items.json\"],\"overwrite.etc\":[\"motd.json\"]}")
			.resource(path + "/etc/items.json", "[{\"itemId\":\"NEW\",\"name\":\"New\",\"description\":\"From the mod.\"}]")
			.resource(path + "/etc/motd.json", "{\"motd\":\"" + motd + "\"}")
			.write(jar);
	}

	private static void world(Path dir, String name, String cfg) throws Exception {
		// Each world enables test.umod and starts with the OLD item and an "old" motd that the
		// assertions compare against.
		TestServer.write(dir.resolve("dat/" + name + "/world.cfg"), "name=" + name + "\n" + cfg);
		TestServer.write(dir.resolve("dat/" + name + "/etc/mods.json"), "[\"test.umod\"]");
		TestServer.write(dir.resolve("dat/" + name + "/etc/items.json"), "[{\"itemId\":\"OLD\",\"name\":\"Old\",\"description\":\"From the world.\"}]");
		TestServer.write(dir.resolve("dat/" + name + "/etc/motd.json"), "{\"motd\":\"old\"}");
	}

	/** Runs RunArtifactUpdater in dir with dir's elvolin-server.jar first on the class path; returns its console. */
	private static String runUpdater(Path dir) throws Exception {
		// Both mod directories exist before the run, also when a test puts no jar in one of them.
		Files.createDirectories(dir.resolve("lib/server.mods"));
		Files.createDirectories(dir.resolve("lib/mods"));

		// dir's jar comes first on the class path, so the updater reads the artifact.ldn that
		// serverJar wrote; the test classes supply RunArtifactUpdater, and the working directory
		// dir makes relative paths resolve in the install.
		Process process = new ProcessBuilder(TestServer.javaBin(), "-cp",
			dir.resolve("elvolin-server.jar") + File.pathSeparator + TestServer.PROJECT.resolve("target/lib/*") + File.pathSeparator + TestServer.PROJECT.resolve("target/test-classes"),
			RunArtifactUpdater.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waiting, so the child cannot stall on a full pipe;
		// standard error is merged into it.
		String output = new String(process.getInputStream().readAllBytes());

		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// The console output is the failure message, so a nonzero exit shows what the updater
		// printed.
		assertEquals(0, process.exitValue(), output);

		return output;
	}

	@Test
	public void updatesTheServerAndAModThenMergesAndOverwritesItsEtcFilesWhereTheWorldAllows() throws Exception {
		try (UpdateSite site = new UpdateSite()) {
			Path dir = Files.createTempDirectory("update");

			// The local jar claims 1.0 and the published copy 1.1, so the site's version is newer.
			serverJar(dir.resolve("elvolin-server.jar"), "version=1.0\nartifact=" + site.url + "elvolin-server.jar\n");
			site.publish("elvolin-server.jar", serverJar(dir.resolve("new/elvolin-server.jar"), "version=1.1\nartifact=" + site.url + "elvolin-server.jar\n"), "1.1");

			mod(dir.resolve("lib/mods/test.umod.jar"), "test.umod", "1.0", site.url + "test.umod.jar", "old mod");
			site.publish("test.umod.jar", mod(dir.resolve("new/test.umod.jar"), "test.umod", "1.1", site.url + "test.umod.jar", "new"), "1.1");

			world(dir, "one", "auto.merge.mods=true\nauto.overwrite.mods=true\n");
			world(dir, "two", "auto.merge.mods=false\n");

			String output = runUpdater(dir);

			assertTrue(output.contains("Artifact net/elvolin/state/artifact.ldn was updated. A restart is required."), output);
			// Byte equality shows each local jar was replaced by exactly the published copy.
			assertArrayEquals(Files.readAllBytes(dir.resolve("new/elvolin-server.jar")), Files.readAllBytes(dir.resolve("elvolin-server.jar")));
			assertArrayEquals(Files.readAllBytes(dir.resolve("new/test.umod.jar")), Files.readAllBytes(dir.resolve("lib/mods/test.umod.jar")));

			String items = Files.readString(dir.resolve("dat/one/etc/items.json"));
			// Merging keeps the world's OLD item and adds the mod's NEW one; overwriting then
			// swaps motd for the mod's "new".
			assertTrue(items.contains("\"OLD\"") && items.contains("\"NEW\""), items);
			assertTrue(Files.readString(dir.resolve("dat/one/etc/motd.json")).contains("\"new\""));

			// World two has merging off and no overwrite setting, so both files stay as written.
			assertFalse(Files.readString(dir.resolve("dat/two/etc/items.json")).contains("NEW"));
			assertTrue(Files.readString(dir.resolve("dat/two/etc/motd.json")).contains("\"old\""));
		}
	}

	@Test
	public void anUnreachableSiteOrAnOlderRemoteVersionLeavesEverythingAsItIs() throws Exception {
		try (UpdateSite site = new UpdateSite()) {
			Path dir = Files.createTempDirectory("noupdate");
			// nowhere points at a local port from freePort with no site behind it, so downloads
			// from it fail.
			String nowhere = "http://127.0.0.1:" + TestServer.freePort() + "/";

			Path server = serverJar(dir.resolve("elvolin-server.jar"), "version=1.0\nartifact=" + nowhere + "elvolin-server.jar\n");
			byte[] serverBytes = Files.readAllBytes(server);
			// A server mod whose download address is nowhere, to cover an unreachable site.
			Path gone = new ModJar().resource("test/gone/server.mod.json", "{\"name\":\"Gone\",\"description\":\"Its site is down.\",\"version\":\"1.0\",\"artifact\":\"" + nowhere + "test.gone.jar\"}")
				.write(dir.resolve("lib/server.mods/test.gone.jar"));
			byte[] goneBytes = Files.readAllBytes(gone);
			Path older = mod(dir.resolve("lib/mods/test.umod.jar"), "test.umod", "1.0", site.url + "test.umod.jar", "local");
			byte[] olderBytes = Files.readAllBytes(older);

			// The site offers 0.9 against the local 1.0, so the mod counts as up to date and is
			// kept.
			site.publish("test.umod.jar", mod(dir.resolve("new/test.umod.jar"), "test.umod", "0.9", site.url + "test.umod.jar", "remote"), "0.9");
			world(dir, "one", "auto.merge.mods=true\nauto.overwrite.mods=true\n");

			String output = runUpdater(dir);

			assertTrue(output.contains("test.umod.jar is up to date (1.0)."), output);
			assertFalse(output.contains("A restart is required."));
			assertArrayEquals(serverBytes, Files.readAllBytes(server));
			assertArrayEquals(goneBytes, Files.readAllBytes(gone));
			assertArrayEquals(olderBytes, Files.readAllBytes(older));
			// With no mod update the world's motd is not overwritten.
			assertTrue(Files.readString(dir.resolve("dat/one/etc/motd.json")).contains("\"old\""));
		}
	}
}
