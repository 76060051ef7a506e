/*
 * Stand-in for the update site ("artifactory") that the self-updater (net.elvolin.util.ArtifactUpdater)
 * and server mods' prerequisite libraries are fetched from. It is not part of the server: it serves
 * one folder over plain HTTP on the loopback interface, file by file, as a static web host would.
 *
 * The updater asks for "<artifact>.ldn" (key=value lines: version=..., md5=<md5 hex of the jar>) and
 * then for "<artifact>" itself, where <artifact> is the URL in the server's artifact.ldn or in a
 * mod's "artifact" key. Put those files in the folder and point the URL at http://127.0.0.1:<port>/.
 *
 * Run: java stubs/artifact-site/ArtifactSite.java <folder> [port]   (port 0 or none: a free one)
 * The first line it prints is "Serving <folder> at http://127.0.0.1:<port>/".
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ArtifactSite {
	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			boolean found = file.startsWith(root) && Files.isRegularFile(file) && "GET".equals(exchange.getRequestMethod());
			byte[] body = found ? Files.readAllBytes(file) : new byte[0];

			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));

			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);

			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});

		server.start();

		System.out.println("Serving " + root + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
