package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.elvolin.io.EnhancedDataInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Commands only the server invokes. A test world mod adds the console line "/state", which calls
 * State's gm, deGm and kickAccount (nothing in the server calls them). Near the spawn lie a
 * teleporter placed by admin and an instance entrance whose trigger tile is 34,33.
 */
public class ServerNoticeIT {
	private static final String STATE_COMMAND = "package test.state; import net.elvolin.command.CommandRequest; import net.elvolin.state.State;"
		+ " public class StateCommand extends net.elvolin.command.core.console.ConsoleFiredCommand {"
		+ " public String getCommandId() { return \"TEST.STATE\"; } public String getName() { return \"State\"; } public String getDescription() { return \"State\"; }"
		+ " public int getCommandLength() { return 0; } public boolean hasClientSide() { return false; }"
		+ " public String getConsoleOpCodeAlias() { return \"state\"; } public String[] getConsoleOpCodeAliases() { return null; }"
		+ " public ConsoleCommandParameter[] getConsoleCommandParameters() { return null; } public void handle(CommandRequest request) {}"
		+ " public void handle(CommandRequest request, String line) { String[] a = line.split(\" \", 3);"
		+ " if (a[0].equals(\"gm\")) State.instance().gm(a[1]); else if (a[0].equals(\"degm\")) State.instance().deGm(a[1]); else State.instance().kickAccount(a[1], a[2]); } }";

	private static TestServer server;

	@BeforeAll
	public static void start() throws Exception {
		server = TestServer.fresh("notices");

		Path mods = server.ownModDirs();
		new ModJar().source("test.state.StateCommand", STATE_COMMAND)
			.resource("test/state/mod.json", "{\"name\":\"State\",\"description\":\"State calls\",\"version\":\"1.0\",\"commands\":[\"test.state.StateCommand\"]}")
			.write(mods.resolve("mods/test.state.jar"));
		TestServer.write(server.etc().resolve("mods.json"), "[\"net.elvolin.server.worldgen.defaults\",\"test.state\"]");

		WorldData data = new WorldData();
		data.placeable("TEST.TELEPORTER", "main", new String[] {"main"}, new JSONObject())
			.put("playerTrigger", "net.elvolin.state.item.trigger.player.PairedTeleportationPlayerTrigger");
		JSONObject entrance = data.placeable("TEST.ENTRANCE", "main", new String[] {"main"}, new JSONObject())
			.put("playerTrigger", "net.elvolin.state.item.trigger.player.InstanceTransitionPlayerTrigger");
		entrance.getJSONObject("props").getJSONObject("states").getJSONObject("main")
			.put("instanceTrigger", new JSONObject().put("type", 0).put("triggerTile", new JSONObject().put("x", 0).put("y", 1)));
		data.place("TEST.TELEPORTER", 37, 36, "main", null);
		data.placeables.getJSONObject(String.valueOf(data.place("TEST.ENTRANCE", 34, 32, "main", null))).remove("placer");
		data.write(server.etc());

		server.up();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	private static GameClient inWorld(String account, String character) throws Exception {
		GameClient client = server.client();

		assertNull(client.login(account));
		assertNull(client.createCharacter(character));
		client.loadCharacter(character);

		return client;
	}

	@Test
	public void kickSendsTheReasonAndClosesTheConnection() throws Exception {
		try (GameClient admin = inWorld("admin", "Admin"); GameClient kicked = inWorld("rowdy", "Rowdy")) {
			admin.console("/state kick rowdy Mind your manners");

			assertEquals("Mind your manners", kicked.await("CORE.COMMAND.KICK").in.readUTF());
			assertTrue(kicked.awaitClosed(10000));
			server.awaitLog("rowdy logged out.", 10);
		}
	}

	@Test
	public void gmAndDeGmGiveAndTakeTheGameMasterTitle() throws Exception {
		try (GameClient admin = inWorld("boss", "Boss"); GameClient helper = inWorld("helper", "Helper")) {
			admin.console("/state gm helper");
			assertEquals("Game-Master", helper.await("CORE.COMMAND.PLAYER.ADD.TITLE").in.readUTF());

			admin.console("/state degm helper");
			assertEquals("Game-Master", helper.await("CORE.COMMAND.PLAYER.REMOVE.TITLE").in.readUTF());
		}
	}

	@Test
	public void stoppingOnTriggersNotifiesAndRunsClientCode() throws Exception {
		try (GameClient walker = inWorld("walker", "Walker")) {
			// offsets from the 32x20 screen's top left corner: 34,33 from 32,32
			walker.send("CORE.COMMAND.PLAYER.PATH", out -> {
				out.writeBoolean(false);
				out.writeShort(18);
				out.writeShort(11);
			});

			EnhancedDataInputStream notice = walker.await("CORE.COMMAND.CLIENT.NOTIFICATION").in;
			assertTrue(notice.readBoolean());
			assertEquals("You do not possess the access rights to use this teleportation device. #F00", notice.readUTF() + " " + notice.readUTF());

			assertTrue(walker.await("CORE.COMMAND.CLIENT.EXECUTION").in.readUTF().contains("Initializing Instance..."));
		}
	}
}
