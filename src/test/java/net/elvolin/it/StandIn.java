package net.elvolin.it;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in from stubs/ run as its own process, as the README starts it
 * (java stubs/X.java args...), with the lines it prints.
 */
public class StandIn implements AutoCloseable {
	/**
	 * A StringBuffer, because the reader thread appends while the test thread reads.
	 */
	private final StringBuffer output = new StringBuffer();
	private final Process process;

	private StandIn(String source, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(TestServer.javaBin(), TestServer.PROJECT.resolve("stubs").resolve(source).toString()));

		command.addAll(Arrays.asList(args));
		// Standard error is merged into the output so failures show up in the captured lines.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();

		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					output.append(line).append('\n');
				}
			} catch (IOException e) {}
		});

		// A daemon thread, so a reader blocked on the pipe does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The auth stand-in on free loopback ports, keeping its accounts and key pair in dir; the
	 * server settings that point a server at it go into the given server's jvmArgs.
	 */
	public static StandIn auth(Path dir, TestServer... servers) throws Exception {
		int https = TestServer.freePort(), auth = TestServer.freePort(), list = TestServer.freePort();
		StandIn standIn = new StandIn("AuthServer.java", dir.toString(), "" + https, "" + auth, "" + list);

		// Servers are pointed at the auth process only after it prints "ready".
		standIn.awaitLog("ready", 60);

		for (TestServer server : servers) {
			// Must run before each server's start(), which reads jvmArgs.
			server.jvmArgs.addAll(authOptions(dir, https, auth, list));
		}

		// The same options are also kept on the instance.
		standIn.options = authOptions(dir, https, auth, list);
		return standIn;
	}

	/** The JVM options that point the code at this auth stand-in (set by auth()). */
	public List<String> options;

	private static List<String> authOptions(Path dir, int https, int auth, int list) {
		return Arrays.asList("-Delvolin.auth.host=localhost", "-Delvolin.auth.https.port=" + https, "-Delvolin.auth.port=" + auth,
			"-Delvolin.auth.list.port=" + list, "-Djavax.net.ssl.trustStore=" + dir.resolve("truststore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit");
	}

	/** The launcher stand-in on a free loopback port, which the given server is pointed at. */
	public static StandIn launcher(TestServer server) throws Exception {
		int port = TestServer.freePort();
		StandIn standIn = new StandIn("Launcher.java", "" + port);

		standIn.awaitLog("listening", 60);
		server.jvmArgs.add("-Delvolin.launcher.port=" + port);
		return standIn;
	}

	/**
	 * Polls every 50 ms; unlike TestServer.awaitLog, a process that has exited is noticed only at
	 * the deadline.
	 */
	public void awaitLog(String text, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;

		while (output.indexOf(text) < 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("'" + text + "' not printed by the stand-in; output:\n" + output);
			}

			Thread.sleep(50);
		}
	}

	public String output() {
		return output.toString();
	}

	/**
	 * Sends a normal termination and waits up to 20 s; there is no forced kill.
	 */
	public void stop() throws InterruptedException {
		if (process.isAlive()) {
			process.destroy();
			process.waitFor(20, TimeUnit.SECONDS);
		}
	}

	@Override
	public void close() throws InterruptedException {
		stop();
	}
}
