/*
 * Starts one shared server whose world holds a teleporter and an instance entrance. It walks a
 * player onto the entrance's trigger tile and expects a notification about the teleporter's access
 * rights, followed by client code that starts the instance.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.io.EnhancedDataInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Commands only the server invokes. Near the spawn lie a teleporter placed by admin and an
 * instance entrance whose trigger tile is 34,33.
 */
public class ServerNoticeIT {
	private static TestServer server;

	@BeforeAll
	public static void start() throws Exception {
		server = TestServer.fresh("notices");

		WorldData data = new WorldData();
		data.placeable("TEST.TELEPORTER", "main", new String[] {"main"}, new JSONObject())
			.put("playerTrigger", "net.elvolin.state.item.trigger.player.PairedTeleportationPlayerTrigger");
		JSONObject entrance = data.placeable("TEST.ENTRANCE", "main", new String[] {"main"}, new JSONObject())
			.put("playerTrigger", "net.elvolin.state.item.trigger.player.InstanceTransitionPlayerTrigger");
		// The trigger tile is an offset from the entrance: 34,32 plus 0,1 gives 34,33.
		entrance.getJSONObject("props").getJSONObject("states").getJSONObject("main")
			.put("instanceTrigger", new JSONObject().put("type", 0).put("triggerTile", new JSONObject().put("x", 0).put("y", 1)));
		data.place("TEST.TELEPORTER", 37, 36, "main", null);
		// place returns the new id, which keys the placeables object as a string; only the
		// entrance loses its placer.
		data.placeables.getJSONObject(String.valueOf(data.place("TEST.ENTRANCE", 34, 32, "main", null))).remove("placer");
		data.write(server.etc());

		server.up();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void stoppingOnTriggersNotifiesAndRunsClientCode() throws Exception {
		try (GameClient walker = server.loaded("walker", "Walker")) {
			// offsets from the 32x20 screen's top left corner: 34,33 from 32,32
			walker.send("CORE.COMMAND.PLAYER.PATH", out -> {
				out.writeBoolean(false);
				// The 32x20 screen around 32,32 starts at 16,22, so 16+18 and 22+11 give the tile
				// 34,33.
				out.writeShort(18);
				out.writeShort(11);
			});

			EnhancedDataInputStream notice = walker.await("CORE.COMMAND.CLIENT.NOTIFICATION").in;
			assertTrue(notice.readBoolean());
			// The notification carries two strings, the text and a second field, joined here with
			// a space for one comparison.
			assertEquals("You do not possess the access rights to use this teleportation device. #F00", notice.readUTF() + " " + notice.readUTF());

			assertTrue(walker.await("CORE.COMMAND.CLIENT.EXECUTION").in.readUTF().contains("Initializing Instance..."));
		}
	}
}
