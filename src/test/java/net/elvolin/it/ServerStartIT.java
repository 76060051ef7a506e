/*
 * Starts servers in fresh directories to check that the first start generates a default world and
 * a restart reuses it, that the start fails and the process exits when the super-user or offline
 * support is missing, and that a world with an incomplete achievement category and a quest whose
 * trigger cannot be loaded still starts, lets players in and saves. httpStatus only returns the
 * response code, which is enough to see that each port serves the asset manifest.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import net.elvolin.it.GameClient.Frame;

import org.junit.jupiter.api.Test;

public class ServerStartIT {
	private static int httpStatus(int port, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();

		return connection.getResponseCode();
	}

	@Test
	public void generatesTheDefaultWorldThenReloadsItAndAnswersOnBothPorts() throws Exception {
		try (TestServer server = TestServer.fresh("start")) {
			// The first start in an empty directory generates the world files, including the
			// instance file checked next.
			server.up();

			assertTrue(server.output().contains("Generating default world configuration."));
			assertTrue(Files.exists(server.dir.resolve("dat/default/etc/instances/0/instance.json")));

			assertEquals(200, httpStatus(server.csPort, "/csAssets/manifest.mf"));
			// The same manifest answers on the ws port as well as on the cs port.
			assertEquals(200, httpStatus(server.wsPort, "/csAssets/manifest.mf"));

			try (GameClient client = server.client()) {
				client.send(GameClient.GET_SERVER_STATUS, out -> out.writeByte(0));

				Frame status = client.await(GameClient.GET_SERVER_STATUS, 10000);

				assertEquals(0, status.in.readUnsignedByte());
			}

			server.stop();
			// The restart runs in the same directory, so it must reuse the generated world and not
			// generate it again.
			server.up();

			assertFalse(server.output().contains("Generating default world configuration."));
			assertTrue(server.output().contains("Server Started"));
		}
	}

	@Test
	public void aServerWithoutSuperUserDoesNotStart() throws Exception {
		try (TestServer server = TestServer.fresh("nosu")) {
			// The written server.cfg has no su.account line, so the start must stop with the
			// super-user message.
			Files.write(server.dir.resolve("dat/server.cfg"), ("offline.supported=true\nws.port=" + server.wsPort + "\ncs.port=" + server.csPort + "\n").getBytes());

			// start() does not wait for a successful start; waitForExit must see the process end
			// within the time given.
			server.start();

			assertTrue(server.waitForExit(60));
			assertTrue(server.output().contains("You must provide a super-user account"));
			assertFalse(server.output().contains("Server Started"));
		}
	}

	@Test
	public void anOfflineServerWithoutOfflineSupportDoesNotStart() throws Exception {
		try (TestServer server = TestServer.fresh("nooffline")) {
			// This config names a super-user but not offline.supported, so the process must exit
			// with a nonzero value.
			Files.write(server.dir.resolve("dat/server.cfg"), ("su.account=admin\nws.port=" + server.wsPort + "\ncs.port=" + server.csPort + "\n").getBytes());

			server.start();

			assertTrue(server.waitForExit(60));
			assertTrue(server.output().contains("offline mode is not supported"));
			assertFalse(server.output().contains("Server Started"));
			assertNotEquals(0, server.exitValue());
		}
	}

	@Test
	public void aWorldWhoseAchievementCategoryHasNoLongDescOrWhoseQuestCannotLoadItsTriggerStartsLetsPlayersInAndIsSaved() throws Exception {
		try (TestServer server = TestServer.fresh("categories")) {
			// The category has a shortDesc but no long description.
			TestServer.write(server.etc().resolve("achievementCategories.json"), "[{\"id\":\"C\",\"name\":\"Combat\",\"shortDesc\":\"s\"}]");
			// A quest whose trigger and resolver classes cannot be loaded.
			TestServer.write(server.etc().resolve("quests.json"), "{quests:[{questId:Q,iconId:'',name:'',summary:'',acceptance:'',detail:'',success:'',repeatable:false,"
				+ "trigger:{type:no.such.Trigger,referenceId:x,props:{}},resolver:{type:no.such.Resolver,referenceId:x,props:{}},prerequisites:[],requirements:[],completion:[],abandon:[]}],"
				+ "procedural:{},progress:[],resolvers:[],triggers:[],conditions:{completion:[],abandon:[]}}");

			try (GameClient client = server.up().client()) {
				assertNull(client.login("alice"));
			}

			// inWorld logs admin in and enters the world as "Admin", and /save must complete with
			// the saved-state log line despite the broken quest.
			try (GameClient admin = server.inWorld("admin", "Admin")) {
				admin.console("/save");
				server.awaitLog("World state saved.", 20);
			}
		}
	}
}
