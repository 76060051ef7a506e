package net.elvolin.it;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.json.JSONArray;

/**
 * Runs target/elvolin-server.jar as the README starts it, in a directory of its own with its own
 * dat/server.cfg and free loopback ports; the default mods come from the project's lib/.
 */
public class TestServer implements AutoCloseable {
	/**
	 * The working directory of the test JVM, taken as the project root.
	 */
	public static final Path PROJECT = Paths.get("").toAbsolutePath();

	public final Path dir;
	public final int wsPort;
	public final int csPort;

	/** Extra JVM options, placed before -jar; a -D given here wins over the same one above. */
	public final List<String> jvmArgs = new ArrayList<>();

	/** When set, the server runs through this main class (e.g. UpdateDriver) instead of -jar. */
	public String mainClass;

	private final StringBuffer output = new StringBuffer();
	private Process process;

	/** The world mod directory the server starts with: the project's, or the one addMod fills. */
	private Path modPath = PROJECT.resolve("lib/mods");

	public TestServer(Path dir, String... properties) throws IOException {
		this.dir = dir;
		this.wsPort = freePort();
		this.csPort = freePort();
		// A port chosen here may have been used by an earlier server in the same run, so any
		// cached GameClient entry for it is dropped.
		GameClient.CACHE.remove(wsPort);

		Files.createDirectories(dir.resolve("dat"));

		// Every server gets the admin super-user and offline support; extra properties come after
		// these lines.
		StringBuilder cfg = new StringBuilder("su.account=admin\noffline.supported=true\nhost=localhost\n");

		cfg.append("ws.port=").append(wsPort).append("\ncs.port=").append(csPort).append('\n');

		for (String property : properties) {
			cfg.append(property).append('\n');
		}

		Files.write(dir.resolve("dat/server.cfg"), cfg.toString().getBytes());
	}

	public static TestServer fresh(String name, String... properties) throws IOException {
		// The directory name starts with the given name; close() stops the process but never
		// deletes the directory.
		return new TestServer(Files.createTempDirectory(name), properties);
	}

	/** The world's etc directory, for test data written before a start. */
	public Path etc() throws IOException {
		// Creates the directory if needed and can be called any number of times.
		return Files.createDirectories(dir.resolve("dat/default/etc"));
	}

	/**
	 * Gives this server its own lib/server.mods/ and lib/mods/ (in its directory, where the server's
	 * default paths point) holding copies of the project's default mod jars and server.mods.json,
	 * for a test to add its own mods to. Returns the lib directory.
	 */
	public Path ownModDirs() throws IOException {
		for (String sub : new String[] {"server.mods", "mods"}) {
			Path to = Files.createDirectories(dir.resolve("lib").resolve(sub));

			try (DirectoryStream<Path> files = Files.newDirectoryStream(PROJECT.resolve("lib").resolve(sub))) {
				for (Path file : files) {
					Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}

		// These options come after the defaults in start(), so they override them.
		jvmArgs.add("-Delvolin.server.mod.path=" + dir.resolve("lib/server.mods") + "/");
		jvmArgs.add("-Delvolin.mod.path=" + dir.resolve("lib/mods") + "/");

		return dir.resolve("lib");
	}

	/**
	 * Returns as soon as the process is launched; output is cleared first so output() shows only
	 * this run.
	 */
	public TestServer start(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
			javaBin(),
			"-Delvolin.server.mod.path=" + PROJECT.resolve("lib/server.mods") + "/",
			"-Delvolin.mod.path=" + modPath + "/",
			"-Dno.update=true"));

		command.addAll(jvmArgs);
		// With mainClass set, the jar and the test classes share one classpath, and
		// jdk.internal.loader is opened to unnamed modules.
		command.addAll(mainClass == null
			? Arrays.asList("-jar", PROJECT.resolve("target/elvolin-server.jar").toString())
			: Arrays.asList("--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-cp",
				PROJECT.resolve("target/elvolin-server.jar") + File.pathSeparator + PROJECT.resolve("target/test-classes"), mainClass));

		// Placed after the jar or main class, so they reach the server as program arguments.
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
			// Fails early once the process has exited; the 200 ms pause lets the reader thread
			// append the final lines before the decision.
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

	/** How often the text has been logged. */
	public int logCount(String text) {
		int n = 0;

		// Searching again from i + 1 counts overlapping matches: "aa" in "aaa" counts 2.
		for (int i = output.indexOf(text); i >= 0; i = output.indexOf(text, i + 1)) {
			n++;
		}

		return n;
	}

	/** Waits until the text has been logged the given number of times. */
	public void awaitLogCount(String text, int count, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;

		while (logCount(text) < count) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("'" + text + "' not logged " + count + " times; output:\n" + output);
			}

			Thread.sleep(100);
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
		// Flushed on every line so the process sees it at once.
		process.getOutputStream().write((line + "\n").getBytes());
		process.getOutputStream().flush();
	}

	public GameClient client() throws Exception {
		return new GameClient(wsPort);
	}

	/** A logged in client whose new character has entered the world. */
	public GameClient inWorld(String account, String character) throws Exception {
		GameClient client = client();

		// login and createCharacter return null on success and an error message otherwise.
		if (client.login(account) != null || client.createCharacter(character) != null) {
			throw new AssertionError(account + " could not log in and create " + character);
		}

		client.enterWorld(character);
		return client;
	}

	/**
	 * A logged in client whose new character is loaded; the LOAD.CHARACTER answer is left unread
	 * (chunks that hold placeables, which enterWorld does not read).
	 */
	public GameClient loaded(String account, String character) throws Exception {
		GameClient client = client();

		if (client.login(account) != null || client.createCharacter(character) != null) {
			throw new AssertionError(account + " could not log in and create " + character);
		}

		client.loadCharacter(character);
		return client;
	}

	public void stop() throws InterruptedException {
		// Does nothing if the server was never started or has already exited.
		if (process != null && process.isAlive()) {
			process.destroy();

			// A process still alive after 20 s is killed forcibly.
			if (!process.waitFor(20, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		}
	}

	@Override
	public void close() throws InterruptedException {
		stop();
	}

	/**
	 * Adds a world mod for test data before the first start: the jar <id>.jar holds the given
	 * entries (path to content; an Elvolin-Asset-Provider mod when assetProvider is set) and sits
	 * beside copies of the project's mod jars in the server's own mod directory; etc/mods.json lists
	 * it after the default mod.
	 */
	public void addMod(String id, boolean assetProvider, Map<String, byte[]> entries) throws IOException {
		Path mods = Files.createDirectories(dir.resolve("mods"));

		// Only the first call copies the current mod jars into dir/mods and switches modPath;
		// later calls add to it. modPath is read in start(), so this must happen before the first
		// start.
		if(!modPath.equals(mods)) {
			try (DirectoryStream<Path> jars = Files.newDirectoryStream(modPath, "*.jar")) {
				for (Path jar : jars) {
					Files.copy(jar, mods.resolve(jar.getFileName()));
				}
			}

			modPath = mods;
		}

		Manifest manifest = new Manifest();

		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

		if(assetProvider) {
			manifest.getMainAttributes().putValue("Elvolin-Asset-Provider", "TRUE");
		}

		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(mods.resolve(id + ".jar")), manifest)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				jar.putNextEntry(new JarEntry(entry.getKey()));
				jar.write(entry.getValue());
				jar.closeEntry();
			}
		}

		Path modsJson = etc().resolve("mods.json");
		// With no mods.json yet, the list starts with the default mod; each call appends one id.
		JSONArray ids = Files.exists(modsJson) ? new JSONArray(Files.readString(modsJson)) : new JSONArray().put("net.elvolin.server.worldgen.defaults");

		write(modsJson, ids.put(id).toString());
	}

	static int freePort() throws IOException {
		// Binding port 0 picks a free ephemeral port, and the socket is closed on return so the
		// server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String javaBin() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	static void write(Path file, String content) throws IOException {
		// Parent directories are created first; the content is written in the platform's default
		// charset.
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes());
	}
}
