/*
 * Integration tests that share one server and three characters in its world, typing console lines
 * and reading back the framed replies each command produces. The clients are built once before
 * every test and the server is closed after all of them, so friend lists, properties and other
 * state carry over from test to test. Each reply is awaited by command id and its fields are read
 * in the order the server writes them. logLine and property decode the two reply shapes that
 * several tests read.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.io.EnhancedDataInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Chat and social console lines from characters in the world of one server: Annie and Benny play
 * on plain accounts, Admin on the super user's.
 */
public class ChatIT {
	/**
	 * Started once for the class; the three clients below stay connected through every test.
	 */
	private static TestServer server;
	private static GameClient annie, benny, admin;

	@BeforeAll
	public static void start() throws Exception {
		// up() has to return before inWorld, because each client logs in to the running server and
		// enters its world with the given character name.
		server = TestServer.fresh("chat").up();
		annie = server.inWorld("annie", "Annie");
		benny = server.inWorld("benny", "Benny");
		admin = server.inWorld("admin", "Admin");
	}

	@AfterAll
	public static void stop() throws Exception {
		// Runs once after all tests, so a test that fails still leaves the server to be shut down
		// here.
		server.close();
	}

	/** The next console line (LOG.CONSOLE): message, colour and channel. */
	static String logLine(GameClient client) throws Exception {
		// Three strings are read in wire order and the channel is bracketed, so an empty channel
		// shows as "[]", as in "Nobody is not online. #F00 []".
		EnhancedDataInputStream in = client.await("CORE.COMMAND.LOG.CONSOLE").in;

		return in.readUTF() + " " + in.readUTF() + " [" + in.readUTF() + "]";
	}

	@Test
	public void tellReachesTheNamedPlayerAndAnOfflineNameIsToldInRed() throws Exception {
		// A tell sends a frame to both sides: the sender gets sender, recipient and message, and
		// the recipient gets only sender and message.
		annie.console("/tell Benny see you at the well");

		EnhancedDataInputStream sent = annie.await("CORE.COMMAND.TELL").in;
		assertEquals("Annie Benny see you at the well", sent.readUTF() + " " + sent.readUTF() + " " + sent.readUTF());

		EnhancedDataInputStream received = benny.await("CORE.COMMAND.TELL").in;
		assertEquals("Annie see you at the well", received.readUTF() + " " + received.readUTF());

		// /t is the short form of /tell; a name that is not online gets no TELL frame, only a red
		// console line with an empty channel.
		annie.console("/t Nobody hello");
		assertEquals("Nobody is not online. #F00 []", logLine(annie));
	}

	@Test
	public void yellEmoteAndPlainLinesReachThePlayersWithTheFiltersApplied() throws Exception {
		annie.console("/y over here");

		// A yell reaches the speaker as well as the other player, so both clients await the same
		// frame.
		for (GameClient client : new GameClient[] {annie, benny}) {
			EnhancedDataInputStream in = client.await("CORE.COMMAND.YELL").in;
			assertEquals("Annie over here", in.readUTF() + " " + in.readUTF());
		}

		// a line without "/" goes to the default console command, ooc
		benny.console("I am %gm, %gpm pack is heavy");
		// The ooc line comes back as a YELL frame, and for Benny the %gm and %gpm placeholders are
		// filled in as "him" and "his".
		EnhancedDataInputStream ooc = annie.await("CORE.COMMAND.YELL").in;
		assertEquals("Benny I am him, his pack is heavy", ooc.readUTF() + " " + ooc.readUTF());

		annie.console("/em bows");
		EnhancedDataInputStream emote = benny.await("CORE.COMMAND.EMOTE").in;
		assertEquals("Annie bows", emote.readUTF() + " " + emote.readUTF());
	}

	@Test
	public void friendTogglesAFriendAndListsThem() throws Exception {
		annie.console("/friend Benny");

		// Adding a friend sends a mode-1 frame to both characters with the two names and the new
		// state, true on the first toggle.
		for (GameClient client : new GameClient[] {annie, benny}) {
			EnhancedDataInputStream in = client.await("CORE.COMMAND.FRIEND").in;
			assertEquals(1, in.readByte());
			assertEquals("Annie Benny true", in.readUTF() + " " + in.readUTF() + " " + in.readBoolean());
		}

		// Without a name, /friend lists: mode byte 0, a count byte of 1, then that one name.
		annie.console("/friend");
		EnhancedDataInputStream list = annie.await("CORE.COMMAND.FRIEND").in;
		assertEquals(0, list.readByte());
		assertEquals(1, list.readByte());
		assertEquals("Benny", list.readUTF());

		// The second toggle of the same name removes the friend, so the flag reads false; the mode
		// byte is skipped.
		annie.console("/friend Benny");
		EnhancedDataInputStream removed = annie.await("CORE.COMMAND.FRIEND").in;
		removed.readByte();
		assertEquals("Annie Benny false", removed.readUTF() + " " + removed.readUTF() + " " + removed.readBoolean());
	}

	@Test
	public void listWhoAndOnlineNameTheOnlineCharactersWithAccountsForAGm() throws Exception {
		// All three aliases answer with the same frame: a short count, then one name per
		// character.
		for (String line : new String[] {"/list", "/who", "/online"}) {
			annie.console(line);

			EnhancedDataInputStream in = annie.await("CORE.COMMAND.LIST.ONLINE.CHARACTERS").in;
			StringBuilder names = new StringBuilder();

			for (int i = in.readShort(); i > 0; i--) {
				names.append(in.readUTF()).append(' ');
			}

			// For a plain account nothing follows the names, so available() of 0 shows that no
			// account names were sent.
			assertEquals(0, in.available(), line + ": names only");
			assertTrue(names.toString().contains("Benny "), line + ": " + names);
		}

		admin.console("/online");
		EnhancedDataInputStream gm = admin.await("CORE.COMMAND.LIST.ONLINE.CHARACTERS").in;
		StringBuilder pairs = new StringBuilder();

		// For the GM each entry is a character name followed by its account, read in pairs such as
		// "Annie:annie ".
		for (int i = gm.readShort(); i > 0; i--) {
			pairs.append(gm.readUTF()).append(':').append(gm.readUTF()).append(' ');
		}

		assertTrue(pairs.toString().contains("Annie:annie "), pairs.toString());
		assertTrue(pairs.toString().contains("Admin:admin "), pairs.toString());
	}

	@Test
	public void locationUnstuckDebugAndPropertiesAnswerTheAsker() throws Exception {
		annie.console("/loc");
		EnhancedDataInputStream loc = annie.await("CORE.COMMAND.LOC").in;
		// After x and y come fields this test only skips; the last boolean must be false and
		// nothing may follow it.
		int x = loc.readShort(), y = loc.readShort();
		loc.readInt();
		loc.readByte();
		loc.readByte();
		loc.readByte();
		loc.readDouble();
		assertFalse(loc.readBoolean(), "no province without politics");
		assertEquals(0, loc.available());

		annie.console("/location");
		EnhancedDataInputStream again = annie.await("CORE.COMMAND.LOC").in;
		// /location is the same command, and annie has not moved, so the same coordinates must
		// come back.
		assertEquals(x + "," + y, again.readShort() + "," + again.readShort());

		annie.console("/stuck");
		// An unstuck is announced to both clients, and each frame carries the character's name.
		for (GameClient client : new GameClient[] {annie, benny}) {
			assertEquals("Annie", client.await("CORE.COMMAND.UNSTUCK").in.readUTF());
		}

		annie.console("/debug 2");
		assertEquals(2, annie.await("CORE.COMMAND.DEBUG").in.readByte());

		// Each reply holds a boolean, the key, a byte and the value; /wprop answers exactly as
		// /prop w does, and /sprop as /prop s.
		assertEquals("false default.console.cmd 0 ooc", property(annie, "/prop w default.console.cmd"));
		assertEquals("true host 0 localhost", property(annie, "/prop s host"));
		assertEquals("true su.account 0 admin", property(annie, "/sprop su.account"));
		assertEquals("false default.console.cmd 0 ooc", property(annie, "/wprop default.console.cmd"));

		// Sent as its own command, the request is read as /prop's.
		annie.send("CORE.COMMAND.GET.PROPERTY", out -> out.writeUTF("s su.account"));
		EnhancedDataInputStream direct = annie.await("CORE.COMMAND.GET.PROPERTY").in;
		// The value is read with readLargeUTF, exactly as the console route's reply is read in
		// property.
		assertEquals("true su.account 0 admin", direct.readBoolean() + " " + direct.readUTF() + " " + direct.readByte() + " " + direct.readLargeUTF());
	}

	/**
	 * Types the console line and decodes the GET.PROPERTY reply into one comparable string.
	 */
	private static String property(GameClient client, String line) throws Exception {
		client.console(line);

		EnhancedDataInputStream in = client.await("CORE.COMMAND.GET.PROPERTY").in;

		return in.readBoolean() + " " + in.readUTF() + " " + in.readByte() + " " + in.readLargeUTF();
	}

	@Test
	public void anUnknownAliasIsAnsweredWithAnError() throws Exception {
		annie.console("/dance wildly");

		// The error frame is awaited for up to 10 s and carries the alias exactly as typed.
		assertEquals("Console Fired Command with ConsoleAlias: '/dance' is not supported on this server.", annie.await(GameClient.ERROR, 10000).in.readUTF());
	}

	@Test
	public void aGmCommandFromAPlainAccountIsRefusedInRed() throws Exception {
		// /cur is the short form of /currency; a plain account gets the red refusal, and no
		// ALTER.CURRENCY frame may arrive within 1 s.
		annie.console("/cur 100");

		assertEquals("You must be a GM to use /currency. #F00 []", logLine(annie));
		assertTrue(annie.quiet("CORE.COMMAND.ALTER.CURRENCY", 1000));
	}
}
