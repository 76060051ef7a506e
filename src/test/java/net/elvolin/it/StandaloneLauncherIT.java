package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Standalone mode (Server.main("standalone", <Base64 JSON>)) under the launcher stand-in
 * (stubs/Launcher.java) on loopback.
 */
public class StandaloneLauncherIT {
	/** The launcher's argument: serverProps from the server's dat/server.cfg plus extra lines. */
	private static String launcherArgs(TestServer server, String... extraProps) throws Exception {
		// TestServer writes server.cfg with a trailing newline, so the first extra prop starts on
		// a line of its own.
		String props = new String(Files.readAllBytes(server.dir.resolve("dat/server.cfg"))) + String.join("\n", extraProps);
		JSONObject args = new JSONObject()
			.put("serverProps", props)
			.put("logDir", Files.createDirectories(server.dir.resolve("launcher-logs")) + "/")
			.put("appDir", server.dir.resolve("dat") + "/");

		// Base64 turns the JSON text, in the platform's default charset, into a single
		// command-line argument with no quoting problems.
		return Base64.getEncoder().encodeToString(args.toString().getBytes());
	}

	@Test
	public void startsFromTheLauncherArgumentsReportsProgressBeatsAndShutsDownWhenTheLauncherGoes() throws Exception {
		// Try-with-resources closes in reverse order, so the launcher is stopped before the
		// server.
		try (TestServer server = TestServer.fresh("standalone"); StandIn launcher = StandIn.launcher(server)) {
			server.up("standalone", launcherArgs(server, "server.name=Launched"));

			// Launcher output only accumulates, so once "progress 1.0" is there the earlier
			// "progress 0.0" line can be checked directly.
			launcher.awaitLog("progress 1.0 Campaign Is Up!", 10);
			assertTrue(launcher.output().contains("progress 0.0\n"));
			assertTrue(server.output().contains("Server coming up in standlone mode."));
			assertTrue(server.output().contains("Server 'Launched' initialized"));
			assertTrue(Files.exists(server.dir.resolve("dat/default/etc/instances/0/instance.json")));
			assertTrue(Files.exists(server.dir.resolve("launcher-logs/server.log")));

			launcher.awaitLog("heartbeat", 15);
			launcher.stop();

			assertTrue(server.waitForExit(30));
			assertTrue(server.output().contains("Server shutdown Commencing..."));
		}
	}

	@Test
	public void shutsDownAtOnceWhenTheLauncherGoesBeforeTheServerIsUp() throws Exception {
		// A world archive whose host accepts the connection but never answers holds the start.
		try (ServerSocket silentArchiveHost = new ServerSocket(0);
				TestServer server = TestServer.fresh("beforeup");
				StandIn launcher = StandIn.launcher(server)) {
			// The archive socket is never accepted from, so the connection completes but gets no
			// answer. start is used instead of up because "Server Started" is never logged.
			server.start("standalone", launcherArgs(server, "populate.world.from.archive=http://localhost:" + silentArchiveHost.getLocalPort() + "/world.zip"));
			server.awaitLog("Population from archive activated", 30);
			launcher.stop();

			assertTrue(server.waitForExit(30));
			assertTrue(server.output().contains("Standalone server exit due to server heartbeat failure."));
			assertFalse(server.output().contains("Server Started"));
		}
	}

	@Test
	public void aFatalStartErrorIsReportedToTheLauncher() throws Exception {
		try (TestServer server = TestServer.fresh("fatal"); StandIn launcher = StandIn.launcher(server)) {
			server.start("standalone", launcherArgs(server, "default.world.gen=net.elvolin.NoSuchWorldGen"));

			// The unknown world generator class must end the process within 60 s, after which the
			// launcher should have printed the failure naming the class.
			assertTrue(server.waitForExit(60));
			launcher.awaitLog("server failed: ", 10);
			assertTrue(launcher.output().contains("NoSuchWorldGen"));
			assertFalse(server.output().contains("Server Started"));
		}
	}

	@Test
	public void malformedArgumentsMakeMainReturnWithoutStarting() throws Exception {
		// Valid JSON that lacks appDir.
		String noAppDir = Base64.getEncoder().encodeToString("{\"serverProps\":\"su.account=admin\",\"logDir\":\"logs/\"}".getBytes());

		// Two bad arguments, text that is not JSON and JSON without appDir, each tried with a
		// fresh server and launcher.
		for (String arg : new String[] { Base64.getEncoder().encodeToString("not json".getBytes()), noAppDir }) {
			try (TestServer server = TestServer.fresh("malformed"); StandIn launcher = StandIn.launcher(server)) {
				server.start("standalone", arg);

				assertTrue(server.waitForExit(30));
				assertTrue(server.output().contains("org.json.JSONException"), server.output());
				assertEquals(0, server.exitValue());
				assertFalse(launcher.output().contains("progress"));
			}
		}
	}
}
