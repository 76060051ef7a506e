package net.elvolin.it;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * The update site stand-in (stubs/artifact-site/ArtifactSite.java) run as a process on loopback,
 * serving a temp folder that the test fills.
 */
public class UpdateSite implements AutoCloseable {
	public final Path dir;
	public final String url;

	private final Process process;

	public UpdateSite() throws IOException {
		dir = Files.createTempDirectory("site");
		// The site runs as its own Java process, given the source file and the folder to serve.
		// Standard error is merged in so that the first line read covers both.
		process = new ProcessBuilder(TestServer.javaBin(), TestServer.PROJECT.resolve("stubs/artifact-site/ArtifactSite.java").toString(), dir.toString())
			.redirectErrorStream(true).start();

		// A first line that is missing or does not start with "Serving " fails the constructor.
		String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();

		if (first == null || !first.startsWith("Serving ")) {
			throw new AssertionError("update site did not start: " + first);
		}

		url = first.substring(first.indexOf("http://"));
	}

	/** Publishes a jar under the name, with the .ldn the updater reads (version and md5). */
	public void publish(String name, Path jar, String version) throws Exception {
		Files.copy(jar, dir.resolve(name));
		TestServer.write(dir.resolve(name + ".ldn"), "version=" + version + "\nmd5=" + ModJar.md5(jar) + "\n");
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// Waits at most 10 seconds for the site to exit.
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
