/*
 * Integration tests for the GM console on one shared server, whose etc folder gets an advancement
 * and a goblin NPC definition between fresh() and up(). Admin, on the super user's account, types
 * commands, and the tests await the frames they cause at admin or at the plain players. The three
 * clients live for the whole class, so purses, positions, waypoints and the whitelist carry over
 * from test to test. The management test calls the server's HTTP management route from this
 * machine and checks both the frames the target receives and the dat/gms.txt file.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import net.elvolin.io.EnhancedDataInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GM console of one server whose world has an advancement and an NPC definition: Admin plays
 * on the super user's account, Annie and Benny on plain ones. The local management route makes and
 * unmakes GMs and kicks.
 */
public class GmConsoleIT {
	private static TestServer server;
	private static GameClient admin, annie, benny;

	@BeforeAll
	public static void start() throws Exception {
		server = TestServer.fresh("gmconsole");

		// Both definition files have to be in place before up() loads the world.
		TestServer.write(server.etc().resolve("advancements.json"), "[{\"id\":\"TEST.ADV\",\"name\":\"Test\"}]");
		TestServer.write(server.etc().resolve("npcs.json"), "[{\"id\":\"TEST.GOBLIN\",\"name\":\"Goblin\",\"baseHealth\":10,\"baseStamina\":10,"
			+ "\"baseHealthRegenRate\":0,\"baseStaminaRegenRate\":0,\"appearances\":[" + GameClient.DEFAULT_APPEARANCE + "]}]");

		server.up();
		admin = server.inWorld("admin", "Admin");
		annie = server.inWorld("annie", "Annie");
		benny = server.inWorld("benny", "Benny");
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * Reads only message and colour, unlike the three-field line in ChatIT, so expected lines here
	 * end at the colour.
	 */
	private static String logLine(GameClient client) throws Exception {
		EnhancedDataInputStream in = client.await("CORE.COMMAND.LOG.CONSOLE").in;

		return in.readUTF() + " " + in.readUTF();
	}

	@Test
	public void currencyAltersTheGmsOrANamedPlayersPurse() throws Exception {
		// With one number, /cur changes the GM's own purse: mode 0, an amount of 25 and a balance
		// of 25, so the purse held nothing before.
		admin.console("/cur 25");
		EnhancedDataInputStream own = admin.await("CORE.COMMAND.ALTER.CURRENCY").in;
		assertEquals("0 25.0 25.0", own.readByte() + " " + own.readDouble() + " " + own.readDouble());

		// With a name first, the amount goes to that player; -5 arrives as mode 1 with the
		// positive amount 5.
		admin.console("/currency Annie -5");
		EnhancedDataInputStream annies = annie.await("CORE.COMMAND.ALTER.CURRENCY").in;
		assertEquals(1, annies.readByte(), "a negative amount subtracts");
		assertEquals(5.0, annies.readDouble());
	}

	@Test
	public void awardAndRevokeAnAdvancement() throws Exception {
		// Both commands are sent before anything is read; Annie's frames come in the same order,
		// mode 0 for the award and then 1 for the revoke.
		admin.console("/award Annie TEST.ADV");
		admin.console("/revoke Annie TEST.ADV");

		for (int mode = 0; mode < 2; mode++) {
			EnhancedDataInputStream in = annie.await("CORE.COMMAND.PLAYER.ADVANCEMENT").in;
			assertEquals(mode + " 1 Annie TEST.ADV", in.readByte() + " " + in.readByte() + " " + in.readUTF() + " " + in.readUTF());
		}
	}

	@Test
	public void honorificIsAddedAndSetForTheGmOrANamedPlayer() throws Exception {
		// A "|" splits the target's name from the honorific, and the target gets both an add frame
		// and a set frame; without "|" the rest of the line, spaces included, is the GM's own
		// honorific.
		admin.console("/hon Annie|the Bold");
		assertEquals("the Bold", annie.await("CORE.COMMAND.PLAYER.ADD.HONORIFIC").in.readUTF());
		assertEquals("the Bold", annie.await("CORE.COMMAND.PLAYER.SET.HONORIFIC").in.readUTF());

		admin.console("/honorific Keeper of Keys");
		assertEquals("Keeper of Keys", admin.await("CORE.COMMAND.PLAYER.SET.HONORIFIC").in.readUTF());
	}

	@Test
	public void spawnPutsADefinedNpcInTheInstance() throws Exception {
		admin.console("/spawn TEST.GOBLIN 40,41");

		// Both the GM and another player in the instance receive the spawn, decoded here as an
		// NPC's character data.
		for (GameClient client : new GameClient[] {admin, annie}) {
			CharacterData npc = new CharacterData(client.await("CORE.COMMAND.SPAWN.NPC").in, true);
			assertEquals("TEST.GOBLIN Goblin 40,41", npc.npcDef + " " + npc.name + " " + npc.x + "," + npc.y);
		}

		admin.console("/spawn TEST.NOBODY");
		// An unknown definition id spawns nothing within 1 s and is reported only in the server's
		// output.
		assertTrue(admin.quiet("CORE.COMMAND.SPAWN.NPC", 1000));
		assertTrue(server.output().contains("No NPC definition with id TEST.NOBODY exists."));
	}

	/** The client's own character's next move (PLAYER.MOVE mode 0) as "x,y". */
	private static String moved(GameClient client) throws Exception {
		// Other modes are skipped; for mode 0 a boolean, a byte, a string and a boolean come
		// before the coordinates.
		while (true) {
			EnhancedDataInputStream in = client.await("CORE.COMMAND.PLAYER.MOVE").in;

			if (in.readByte() == 0) {
				in.readBoolean();
				in.readByte();
				in.readUTF();
				in.readBoolean();

				return in.readShort() + "," + in.readShort();
			}
		}
	}

	@Test
	public void warpMovesToCoordsWaypointsAndPlayers() throws Exception {
		admin.console("/warp 20,21");
		// The steps build on each other: Benny is pulled to the GM at 20,21, placed at 22,23, and
		// then the GM goes to Benny.
		assertEquals("20,21", moved(admin));

		admin.console("/warp Benny");
		assertEquals("20,21", moved(benny), "the named player comes to the GM");

		admin.console("/warp Benny 22,23");
		assertEquals("22,23", moved(benny));

		admin.console("/warp Admin Benny");
		assertEquals("22,23", moved(admin), "the first player goes to the second");

		// The waypoint frame is awaited so that it is consumed before the warp, which names the
		// waypoint followed by ":0".
		admin.console("/wp add gate 24,25");
		admin.await("CORE.COMMAND.WAYPOINT");
		admin.console("/warp gate:0");
		assertEquals("24,25", moved(admin));
	}

	@Test
	public void waypointsAreListedAddedAndRemovedByTheirCreator() throws Exception {
		admin.console("/waypoint add well 10,12");
		EnhancedDataInputStream added = admin.await("CORE.COMMAND.WAYPOINT").in;
		// The second byte is 1 when a waypoint is added and 0 when it is removed, as the removal
		// below shows.
		assertEquals("1 1 well", added.readByte() + " " + added.readByte() + " " + added.readUTF());

		// The name is already taken, so the add is refused even without coordinates.
		admin.console("/wp add well");
		assertEquals("Waypoint well already exists. #F00", logLine(admin));

		admin.console("/wp");
		EnhancedDataInputStream list = admin.await("CORE.COMMAND.WAYPOINT").in;
		assertEquals(0, list.readByte());
		StringBuilder names = new StringBuilder();
		for (int i = list.readShort(); i > 0; i--) {
			names.append(list.readUTF()).append(';');
		}
		// Each entry is a single string starting with the waypoint's name and " @".
		assertTrue(names.toString().contains("well @"), names.toString());

		admin.console("/wp rem well");
		EnhancedDataInputStream removed = admin.await("CORE.COMMAND.WAYPOINT").in;
		assertEquals("1 0 well", removed.readByte() + " " + removed.readByte() + " " + removed.readUTF());

		admin.console("/wp rem well");
		assertEquals("Waypoint well does not exist. #F00", logLine(admin));
	}

	@Test
	public void terrainToImageSendsTheInstancesImages() throws Exception {
		// After a skipped boolean come four non-empty large strings, then a false boolean for the
		// absent politics image.
		admin.console("/tti 0");
		EnhancedDataInputStream in = admin.await("CORE.COMMAND.TERRAIN.TO.IMAGE").in;
		in.readBoolean();
		for (int image = 0; image < 4; image++) {
			assertTrue(in.readLargeUTF().length() > 0);
		}
		assertFalse(in.readBoolean(), "no politics image");

		// The command also has a long form; an instance id that does not exist gets a red line.
		admin.console("/terrainToImage 9");
		assertEquals("Instance with id 9 does not exist. #F00", logLine(admin));
	}

	/** Calls the management route from this machine, as in "GM?account=x". */
	private static void manage(String command) throws Exception {
		((HttpURLConnection)new URL("http://localhost:" + server.csPort + "/management/CORE.COMMAND." + command).openConnection()).getResponseCode();
	}

	@Test
	public void theManagementRouteGrantsAndRevokesGmAndKicks() throws Exception {
		// The extra client is in a try block so that it is closed even when an assertion fails.
		try (GameClient rowdy = server.inWorld("rowdy", "Rowdy")) {
			// Granting GM sends the title to the account's character and writes the account into
			// dat/gms.txt; revoking undoes both.
			manage("GM?account=rowdy");
			assertEquals("Game-Master", rowdy.await("CORE.COMMAND.PLAYER.ADD.TITLE").in.readUTF());
			assertTrue(Files.readString(server.dir.resolve("dat/gms.txt")).contains("rowdy"));

			manage("GM?account=rowdy&revoke=true");
			assertEquals("Game-Master", rowdy.await("CORE.COMMAND.PLAYER.REMOVE.TITLE").in.readUTF());
			assertFalse(Files.readString(server.dir.resolve("dat/gms.txt")).contains("rowdy"));

			// The "+" in the query string is decoded as a space in the kick reason.
			manage("KICK?account=rowdy&reason=Mind+your+manners");
			assertEquals("Mind your manners", rowdy.await("CORE.COMMAND.KICK").in.readUTF());
			// After the kick the server closes the connection within 10 s and logs the logout.
			assertTrue(rowdy.awaitClosed(10000));
			server.awaitLog("rowdy logged out.", 10);
		}
	}

	@Test
	public void aWhitelistedServerRefusesOtherAccountsAtLogin() throws Exception {
		admin.console("/wl carol");
		EnhancedDataInputStream on = admin.await("CORE.COMMAND.WHITELIST").in;
		// Mode 1 with a second byte of 1 means carol was added; from then on only listed accounts
		// may log in.
		assertEquals("1 1 carol", on.readByte() + " " + on.readByte() + " " + on.readUTF());

		try (GameClient carol = server.client(); GameClient dave = server.client()) {
			assertNull(carol.login("carol"));
			assertEquals("<br/>Account is not on the server's whitelist or is on the server's blacklist.", dave.login("dave"));
		}

		admin.console("/whitelist");
		EnhancedDataInputStream list = admin.await("CORE.COMMAND.WHITELIST").in;
		assertEquals("0 1 carol", list.readByte() + " " + list.readByte() + " " + list.readUTF());

		// Past 255 accounts the list holds as many names as its count byte tells.
		for (int i = 0; i < 256; i++) admin.console("/wl user" + i);
		// The list is asked for after the 256 adds and before the 256 toggles that remove them
		// again, so it holds carol and all 256 users, 257 accounts.
		admin.console("/whitelist");
		for (int i = 0; i < 256; i++) admin.console("/wl user" + i);
		// Replies come in send order: 256 add frames, then the list, then 256 removal frames, each
		// awaited so that full holds the list.
		for (int i = 0; i < 256; i++) admin.await("CORE.COMMAND.WHITELIST");
		EnhancedDataInputStream full = admin.await("CORE.COMMAND.WHITELIST").in;
		for (int i = 0; i < 256; i++) admin.await("CORE.COMMAND.WHITELIST");
		assertEquals(0, full.readByte());
		// The count is read unsigned, and exactly that many names must follow with nothing left
		// over.
		for (int n = full.readUnsignedByte(); n > 0; n--) full.readUTF();
		assertEquals(0, full.available());

		admin.console("/wl admin");
		assertEquals("admin is the server's super user. Super users can neither be whitelisted nor unwhitelisted. #F00", logLine(admin));

		// Toggling carol again removes her, which leaves the list empty for the login below.
		admin.console("/wl carol");
		EnhancedDataInputStream off = admin.await("CORE.COMMAND.WHITELIST").in;
		assertEquals("1 0 carol", off.readByte() + " " + off.readByte() + " " + off.readUTF());

		try (GameClient dave = server.client()) {
			assertNull(dave.login("dave"), "an empty whitelist lets everyone in");
		}
	}
}
