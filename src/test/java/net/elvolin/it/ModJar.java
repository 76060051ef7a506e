/*
 * Collects sources, resources, manifest attributes and extra class path jars through chained
 * builder calls. write() compiles the sources with the system Java compiler into a temporary
 * directory and packs the class files and resources into a jar. All builder calls must come before
 * write(), which reads the collected state once.
 */
package net.elvolin.it;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * A small jar built by a test: Java sources compiled against the server's classes (the test's own
 * class path, plus any jar given), resources and main manifest attributes.
 */
public class ModJar {
	/**
	 * Insertion order is kept, so sources go to javac and resources into the jar in the order
	 * added.
	 */
	private final Map<String, String> sources = new LinkedHashMap<>();
	private final Map<String, byte[]> resources = new LinkedHashMap<>();
	private final Manifest manifest = new Manifest();
	private final List<Path> classPath = new ArrayList<>();

	public ModJar() {
		// java.util.jar writes no main attributes unless Manifest-Version is set, so it is set
		// before any other attribute.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
	}

	public ModJar source(String className, String code) {
		sources.put(className, code);
		return this;
	}

	public ModJar resource(String path, String content) {
		// Encoded with the platform default charset.
		resources.put(path, content.getBytes());
		return this;
	}

	public ModJar attribute(String name, String value) {
		manifest.getMainAttributes().putValue(name, value);
		return this;
	}

	public ModJar classPath(Path jar) {
		classPath.add(jar);
		return this;
	}

	public Path write(Path jar) throws IOException {
		Path classes = Files.createTempDirectory("modclasses");

		// With no sources javac is not run, and the jar holds only the manifest and resources.
		if (!sources.isEmpty()) {
			List<String> args = new ArrayList<>(List.of("-nowarn", "-d", classes.toString(), "-cp", compileClassPath()));

			for (Map.Entry<String, String> source : sources.entrySet()) {
				// A class name a.b.C becomes a/b/C.java under the classes directory.
				Path file = classes.resolve(source.getKey().replace('.', '/') + ".java");

				TestServer.write(file, source.getValue());
				args.add(file.toString());
			}

			// A nonzero javac exit means a compile failure; with null streams its diagnostics go
			// to standard error.
			if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
				throw new AssertionError("test mod sources do not compile");
			}
		}

		// toAbsolutePath gives even a bare file name a parent directory to create.
		Files.createDirectories(jar.toAbsolutePath().getParent());

		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest); Stream<Path> files = Files.walk(classes)) {
			// The cast lets a for loop walk the stream; entry names use '/' whatever the platform
			// separator.
			for (Path file : (Iterable<Path>)files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				entry(out, classes.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
			}

			for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
				entry(out, resource.getKey(), resource.getValue());
			}
		}

		return jar;
	}

	private String compileClassPath() {
		// The test's own class path plus each added jar, joined with the platform path separator.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));

		for (Path jar : classPath) {
			cp.append(File.pathSeparator).append(jar);
		}

		return cp.toString();
	}

	private static void entry(JarOutputStream out, String name, byte[] bytes) throws IOException {
		out.putNextEntry(new JarEntry(name));
		out.write(bytes);
		out.closeEntry();
	}

	/** Lowercase hex MD5, as the update site's .ldn files give it. */
	public static String md5(Path file) throws Exception {
		StringBuilder hex = new StringBuilder();

		// %02x keeps a leading zero for bytes under 16, so each byte is exactly two lowercase hex
		// digits.
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
			hex.append(String.format("%02x", b));
		}

		return hex.toString();
	}
}
