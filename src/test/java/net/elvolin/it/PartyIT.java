/*
 * Both tests share one server whose party leaders lose the lead after 1000 ms offline. party sends
 * a mode byte and an optional name or message; next, members and line block on the client's
 * frames, discarding others until the wanted one comes, so a test only waits for what it checks.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.io.EnhancedDataInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Parties over CORE.COMMAND.PARTY (a mode byte, then a name or message), on a server whose party
 * leaders time out after a second offline.
 */
public class PartyIT {
	/**
	 * Mode bytes, sent first in each request and read first from each PARTY frame.
	 */
	private static final int CREATE = 0, DISBAND = 1, LEAVE = 2, INVITE = 3, KICK = 4, PROMOTE = 5, CHAT = 6, SHOW = 7, HIDE = 8, UPDATE = 9;

	private static TestServer server;

	@BeforeAll
	public static void start() throws Exception {
		server = TestServer.fresh("party", "party.leader.timeout=1000").up();
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	private static void party(GameClient client, int mode, String text) throws Exception {
		client.send("CORE.COMMAND.PARTY", out -> {
			out.writeByte(mode);

			// Modes without text, such as CREATE and DISBAND, pass null and send only the mode
			// byte.
			if (text != null) {
				out.writeUTF(text);
			}
		});
	}

	/** The next PARTY frame of the mode, read past the mode byte. */
	private static EnhancedDataInputStream next(GameClient client, int mode) throws Exception {
		while (true) {
			EnhancedDataInputStream in = client.await("CORE.COMMAND.PARTY").in;

			if (in.readByte() == mode) {
				return in;
			}
		}
	}

	/** Waits for a party update listing these members, leader first. */
	private static void members(GameClient client, String expected) throws Exception {
		// names starts null so at least one UPDATE is read; each update's short count and names
		// are joined with commas, as in Lead,Mate,Third.
		for (String names = null; !expected.equals(names); ) {
			EnhancedDataInputStream in = next(client, UPDATE);

			names = "";
			for (int i = in.readShort(); i > 0; i--) {
				names += (names.isEmpty() ? "" : ",") + in.readUTF();
			}
		}
	}

	/** Waits for this console line. */
	private static void line(GameClient client, String expected) throws Exception {
		while (!expected.equals(client.await("CORE.COMMAND.LOG.CONSOLE").in.readUTF())) {}
	}

	@Test
	public void aLeaderCreatesInvitesPromotesKicksAndTheMembersTalk() throws Exception {
		try (GameClient lead = server.inWorld("lead", "Lead"); GameClient mate = server.inWorld("mate", "Mate"); GameClient third = server.inWorld("third", "Third")) {
			party(lead, CREATE, null);
			line(lead, "You have created a party.");
			next(lead, SHOW);

			party(lead, INVITE, "Mate");
			party(lead, INVITE, "Third");
			line(mate, "You have joined a party!");
			next(mate, SHOW);
			// Leader first, then members in invite order.
			members(third, "Lead,Mate,Third");

			party(mate, CHAT, "ready?");
			EnhancedDataInputStream chat = next(third, CHAT);
			// A chat frame carries the sender's name, then the message.
			assertEquals("Mate: ready?", chat.readUTF() + ": " + chat.readUTF());

			// only the leader kicks: Third is still there when Mate is promoted
			party(mate, KICK, "Third");
			party(lead, PROMOTE, "Mate");
			line(third, "Mate is now the party leader.");

			party(mate, KICK, "Third");
			next(third, HIDE);
			// Mate now leads, so is listed first.
			members(lead, "Mate,Lead");

			party(mate, DISBAND, null);
			line(lead, "Your party has been disbanded");
			next(lead, HIDE);
		}
	}

	@Test
	public void aLeaderOfflineForTheTimeoutLosesTheLead() throws Exception {
		try (GameClient lead = server.inWorld("chief", "Chief"); GameClient mate = server.inWorld("second", "Second")) {
			party(lead, CREATE, null);
			party(lead, INVITE, "Second");
			members(mate, "Chief,Second");

			lead.leaveWorld("chief", "Chief");
			// Taken after leaveWorld returns, so the measured wait can only be shorter than the
			// real one.
			long left = System.currentTimeMillis();

			line(mate, "Second is now the party leader.");
			// 900 leaves some slack below the 1000 ms timeout.
			assertTrue(System.currentTimeMillis() - left >= 900, "not before the timeout");
			members(mate, "Second");
		}
	}
}
