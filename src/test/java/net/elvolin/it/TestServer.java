package net.elvolin.it;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs target/elvolin-server.jar as the README starts it, in a directory of its own with its own
 * dat/server.cfg and free loopback ports; the default mods come from the project's lib/.
 */
public class TestServer implements AutoCloseable {
	public static final Path PROJECT = Paths.get("").toAbsolutePath();

	public final Path dir;
	public final int wsPort;
	public final int csPort;

	/** JVM options put before the jar, e.g. the auth and launcher settings (-Delvolin.auth.host=...). */
	public final List<String> jvmOptions = new ArrayList<>();

	/** When set, the server runs through this main class (e.g. UpdateDriver) instead of -jar. */
	public String mainClass;

	private final StringBuffer output = new StringBuffer();
	private Process process;

	public TestServer(Path dir, String... properties) throws IOException {
		this.dir = dir;
		this.wsPort = freePort();
		this.csPort = freePort();

		Files.createDirectories(dir.resolve("dat"));

		StringBuilder cfg = new StringBuilder("su.account=admin\noffline.supported=true\nhost=localhost\n");

		cfg.append("ws.port=").append(wsPort).append("\ncs.port=").append(csPort).append('\n');

		for (String property : properties) {
			cfg.append(property).append('\n');
		}

		Files.write(dir.resolve("dat/server.cfg"), cfg.toString().getBytes());
	}

	public static TestServer fresh(String name, String... properties) throws IOException {
		return new TestServer(Files.createTempDirectory(name), properties);
	}

	/** The world's etc directory, for test data written before a start. */
	public Path etc() throws IOException {
		return Files.createDirectories(dir.resolve("dat/default/etc"));
	}

	public TestServer start(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
			javaBin(),
			"-Delvolin.server.mod.path=" + PROJECT.resolve("lib/server.mods") + "/",
			"-Delvolin.mod.path=" + PROJECT.resolve("lib/mods") + "/",
			"-Dno.update=true"));

		command.addAll(jvmOptions);
		command.addAll(mainClass == null
			? Arrays.asList("-jar", PROJECT.resolve("target/elvolin-server.jar").toString())
			: Arrays.asList("--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-cp",
				PROJECT.resolve("target/elvolin-server.jar") + File.pathSeparator + PROJECT.resolve("target/test-classes"), mainClass));

		command.addAll(Arrays.asList(args));

		output.setLength(0);
		process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();

		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					output.append(line).append('\n');
				}
			} catch (IOException e) {}
		});

		reader.setDaemon(true);
		reader.start();

		return this;
	}

	/** Starts and waits until the server logs that it is up. */
	public TestServer up(String... args) throws Exception {
		start(args);
		awaitLog("Server Started", 90);
		return this;
	}

	public void awaitLog(String text, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;

		while (output.indexOf(text) < 0) {
			if (System.currentTimeMillis() > end || (!process.isAlive() && output.indexOf(text) < 0)) {
				Thread.sleep(200);

				if (output.indexOf(text) >= 0) {
					return;
				}

				throw new AssertionError("'" + text + "' not logged; output:\n" + output);
			}

			Thread.sleep(50);
		}
	}

	public String output() {
		return output.toString();
	}

	public boolean waitForExit(int seconds) throws InterruptedException {
		return process.waitFor(seconds, TimeUnit.SECONDS);
	}

	public int exitValue() {
		return process.exitValue();
	}

	/** Writes a line to the server process's standard input (read by UpdateDriver). */
	public void send(String line) throws IOException {
		process.getOutputStream().write((line + "\n").getBytes());
		process.getOutputStream().flush();
	}

	public GameClient client() throws Exception {
		return new GameClient(wsPort);
	}

	public void stop() throws InterruptedException {
		if (process != null && process.isAlive()) {
			process.destroy();

			if (!process.waitFor(20, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
	}

	@Override
	public void close() throws InterruptedException {
		stop();
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String javaBin() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	static void write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes());
	}
}
