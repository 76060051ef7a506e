/*
 * Runs the world generator tool in a child JVM from the project root. Its argument is either a
 * config file path or Base64 JSON. Output goes to target/worldgen.log, resolved against the test
 * JVM's working directory, which PROJECT also uses. The tests check exit codes and which files
 * appear under appDir.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Runs the world generator tool as its README command does, from the project root. */
public class WorldGeneratorIT {
	static final String DEFAULT_GEN = "net.elvolin.server.worldgen.defaults.DefaultWorldGen";

	static int run(String arg) throws Exception {
		// These JVM options match what TestServer uses when it runs a main class from the server
		// jar.
		Process process = new ProcessBuilder(TestServer.javaBin(), "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED",
				"-cp", "target/elvolin-server.jar", "net.elvolin.server.worldgen.WorldGenerator", arg)
				.directory(TestServer.PROJECT.toFile()).redirectErrorStream(true).redirectOutput(new File("target/worldgen.log")).start();

		// This fails the test if the tool has not exited within 120 s; exitValue is only valid
		// once the process has ended.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		return process.exitValue();
	}

	static String base64(String json) {
		return Base64.getEncoder().encodeToString(json.getBytes());
	}

	@Test
	public void generatesADefaultWorldUnderAppDirFromAConfigFile() throws Exception {
		Path appDir = Files.createTempDirectory("worldgen");
		Path config = appDir.resolve("config.json");

		// appDir is given with a trailing slash, like the appDir that StandaloneLauncherIT passes.
		TestServer.write(config, "{\"world.gen\":\"" + DEFAULT_GEN + "\",\"config\":{},\"appDir\":\"" + appDir + "/\"}");

		assertEquals(0, run(config.toString()));

		try (var worlds = Files.list(appDir)) {
			// config.json sits in appDir too, so filtering to directories leaves the generated
			// world.
			Path world = worlds.filter(Files::isDirectory).findFirst().orElseThrow();

			assertTrue(Files.exists(world.resolve("world.cfg")));
			assertTrue(Files.exists(world.resolve("etc/instances/0/instance.json")));
			assertTrue(Files.isDirectory(world.resolve("players")));
		}
	}

	@Test
	public void anIncompleteConfigExitsWith1AndAnUnknownGeneratorWith2() throws Exception {
		Path appDir = Files.createTempDirectory("worldgenfail");

		// Without appDir the tool should exit with 1, and with an unknown generator class it
		// should exit with 2.
		assertEquals(1, run(base64("{\"world.gen\":\"" + DEFAULT_GEN + "\",\"config\":{}}")));
		assertEquals(2, run(base64("{\"world.gen\":\"net.elvolin.NoSuchGen\",\"config\":{},\"appDir\":\"" + appDir + "/\"}")));

		// Neither failure may leave anything in appDir.
		try (var files = Files.list(appDir)) {
			assertEquals(0, files.count());
		}
	}
}
