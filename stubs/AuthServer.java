/*
 * Stand-in for the Elvolin auth server, which cannot be had here. It is not part of the server
 * and is not a sign-in service: it keeps a plain account list and speaks the requests the server
 * code makes, on this machine, as the code writes and reads them.
 *
 *   java stubs/AuthServer.java [dir] [httpsPort] [authPort] [listPort]
 *
 * dir (default ./auth-stand-in/) holds accounts.txt, "name=password" lines, read again on every
 * request, so accounts can be added, changed or removed while it runs. On the first start it makes
 * a key pair with keytool: dir/keystore.p12 (its own) and dir/truststore.p12 (the certificate,
 * password "changeit") for the server's -Djavax.net.ssl.trustStore.
 *
 * - HTTPS, httpsPort (default 8443; the code's default is 443): GET /servers answers
 *   {"s":[...]} with the servers on the public list (the server's start check); GET /fullReport
 *   answers a report of accounts, sessions, listed servers and request counts (CallService.main).
 * - TLS socket, authPort (default 8444; the code's default is 444), one request per connection,
 *   big-endian, strings in DataOutput.writeUTF form; each request is short code, short 0, then:
 *   0 login: name, password; answers boolean (true when accounts.txt has name=password).
 *   1 logout: name, token; answers boolean (true when that session was open).
 *   2 sweep: short count, then count pairs of name, token; answers short n, then n names whose
 *     name=token is no longer in accounts.txt.
 *   3 super-user check: name; answers byte 0 when the account is listed, else 1.
 *   4 free-to-play token: name, token; answers byte 1 (token invalid), always: no token is made.
 * - TLS socket, listPort (default 41977), the public server list: short 0, name, int port
 *   registers the server and answers true; short 1, name, int port is a heartbeat and answers
 *   true when the name is registered.
 *
 * Each request is printed on standard output.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AuthServer {
	static final String PASSWORD = "changeit";

	static File dir;
	static final Map<String, String> sessions = new ConcurrentHashMap<>();
	static final Map<String, Long> listed = new ConcurrentHashMap<>();
	static final Map<String, Integer> listedPorts = new ConcurrentHashMap<>();
	static final Map<String, Integer> requests = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		dir = new File(args.length > 0 ? args[0] : "auth-stand-in");
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
		int authPort = args.length > 2 ? Integer.parseInt(args[2]) : 8444;
		int listPort = args.length > 3 ? Integer.parseInt(args[3]) : 41977;

		dir.mkdirs();

		File keystore = new File(dir, "keystore.p12");

		if (!keystore.exists()) {
			makeKeyPair(keystore);
		}

		KeyStore ks = KeyStore.getInstance("PKCS12");

		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());

		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", AuthServer::handleHttps);
		https.start();

		SSLServerSocket auth = (SSLServerSocket)ssl.getServerSocketFactory().createServerSocket(authPort);
		SSLServerSocket list = (SSLServerSocket)ssl.getServerSocketFactory().createServerSocket(listPort);

		accept(auth, AuthServer::handleAuth);
		accept(list, AuthServer::handleList);

		log("ready: https " + httpsPort + ", auth " + authPort + ", list " + listPort + ", accounts " + new File(dir, "accounts.txt") + ", trust store " + new File(dir, "truststore.p12"));
	}

	static void makeKeyPair(File keystore) throws Exception {
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		String cert = new File(dir, "auth.cer").getPath();

		run(keytool, "-genkeypair", "-alias", "auth", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:auth.server.example,dns:auth.gameserver.example,dns:auth.example",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
		run(keytool, "-exportcert", "-alias", "auth", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-file", cert);
		run(keytool, "-importcert", "-noprompt", "-alias", "auth", "-file", cert, "-storetype", "PKCS12",
				"-keystore", new File(dir, "truststore.p12").getPath(), "-storepass", PASSWORD);
	}

	static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();

		if (p.waitFor() != 0) {
			throw new IllegalStateException("failed: " + String.join(" ", command));
		}
	}

	interface Handler {
		void handle(DataInputStream in, DataOutputStream out) throws IOException;
	}

	static void accept(SSLServerSocket server, Handler handler) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();

					new Thread(() -> {
						try (Socket s = socket) {
							DataOutputStream out = new DataOutputStream(s.getOutputStream());

							handler.handle(new DataInputStream(s.getInputStream()), out);
							out.flush();
						} catch (IOException e) {
							log("connection failed: " + e);
						}
					}).start();
				} catch (IOException e) {
					log("accept failed: " + e);
				}
			}
		});

		t.start();
	}

	/** name=password lines of accounts.txt; a missing file lists no account. */
	static Map<String, String> accounts() throws IOException {
		Map<String, String> accounts = new LinkedHashMap<>();
		File file = new File(dir, "accounts.txt");

		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath())) {
				int eq = line.indexOf('=');

				if (eq > 0) {
					accounts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}

		return accounts;
	}

	static boolean valid(String name, String password) throws IOException {
		return password != null && password.equals(accounts().get(name));
	}

	static void handleAuth(DataInputStream in, DataOutputStream out) throws IOException {
		int code = in.readShort();

		in.readShort();
		count("auth." + code);

		switch (code) {
			case 0: {
				String name = in.readUTF();
				boolean ok = valid(name, in.readUTF());

				if (ok) {
					sessions.put(name, accounts().get(name));
				}

				log("login " + name + (ok ? " accepted" : " refused"));
				out.writeBoolean(ok);
				break;
			}
			case 1: {
				String name = in.readUTF();
				boolean ok = sessions.remove(name, in.readUTF());

				log("logout " + name + (ok ? " invalidated" : " had no session"));
				out.writeBoolean(ok);
				break;
			}
			case 2: {
				int n = in.readUnsignedShort();
				List<String> names = new ArrayList<>(), invalid = new ArrayList<>();

				for (int i = 0; i < n; i++) {
					String name = in.readUTF();

					names.add(name);

					if (!valid(name, in.readUTF())) {
						invalid.add(name);
						sessions.remove(name);
					}
				}

				log("sweep " + names + " invalid " + invalid);
				out.writeShort(invalid.size());

				for (String name : invalid) {
					out.writeUTF(name);
				}
				break;
			}
			case 3: {
				String name = in.readUTF();
				boolean ok = accounts().containsKey(name);

				log("super user " + name + (ok ? " accepted" : " refused"));
				out.writeByte(ok ? 0 : 1);
				break;
			}
			case 4: {
				String name = in.readUTF();

				in.readUTF();
				log("free to play token of " + name + " refused");
				out.writeByte(1);
				break;
			}
			default:
				log("unknown auth request " + code);
		}
	}

	static void handleList(DataInputStream in, DataOutputStream out) throws IOException {
		int code = in.readShort();
		String name = in.readUTF();
		int port = in.readInt();

		count("list." + code);

		if (code == 0) {
			listed.put(name, System.currentTimeMillis());
			listedPorts.put(name, port);
			log("list register " + name + ":" + port);
			out.writeBoolean(true);
		} else if (code == 1) {
			boolean known = listed.containsKey(name);

			if (known) {
				listed.put(name, System.currentTimeMillis());
			}

			log("list heartbeat " + name + (known ? "" : " (not registered)"));
			out.writeBoolean(known);
		} else {
			log("unknown list request " + code);
		}
	}

	static void handleHttps(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body;
		int status = 200;

		count("https" + path);
		log("https " + exchange.getRequestMethod() + " " + exchange.getRequestURI());

		if (path.equals("/servers")) {
			body = "{\"s\":" + servers() + "}";
		} else if (path.equals("/fullReport")) {
			synchronized (requests) {
				body = "{\"accounts\":" + accounts().size() + ",\"sessions\":" + strings(sessions.keySet()) + ",\"servers\":" + servers() + ",\"requests\":" + counts() + "}";
			}
		} else {
			status = 404;
			body = "not found";
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);

		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String servers() {
		StringBuilder b = new StringBuilder("[");

		for (Map.Entry<String, Long> e : listed.entrySet()) {
			b.append(b.length() > 1 ? "," : "").append("{\"host\":\"").append(e.getKey()).append("\",\"port\":").append(listedPorts.get(e.getKey())).append(",\"lastBeat\":").append(e.getValue()).append('}');
		}

		return b.append(']').toString();
	}

	static String counts() {
		StringBuilder b = new StringBuilder("{");

		for (Map.Entry<String, Integer> e : requests.entrySet()) {
			b.append(b.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":").append(e.getValue());
		}

		return b.append('}').toString();
	}

	static String strings(Iterable<String> values) {
		StringBuilder b = new StringBuilder("[");

		for (String v : values) {
			b.append(b.length() > 1 ? "," : "").append('"').append(v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}

		return b.append(']').toString();
	}

	static void count(String key) {
		synchronized (requests) {
			requests.merge(key, 1, Integer::sum);
		}
	}

	static synchronized void log(String line) {
		System.out.println("auth stand-in: " + line);
		System.out.flush();
	}
}
