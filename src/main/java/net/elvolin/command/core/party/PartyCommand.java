package net.elvolin.command.core.party;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.party.Party;
import net.elvolin.state.character.party.PartyManager;

/**
 * Parties. A client request is a mode byte (Party.PARTY_COMMAND_MODE_*) and, for invite, kick and
 * promote, a character name, for chat the message: a character creates a party, its leader
 * invites, kicks, promotes or disbands, a member leaves or talks to the party.
 * <p>
 * Party queues the client modes for a member (the "originator"): each frame starts with the mode
 * byte; a party update goes on with a short member count and each member's name, the leader
 * first. A chat line goes to the party's active members as the mode byte, the speaker's name and
 * the message.
 */
public class PartyCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PARTY";
	}

	@Override
	public String getName() {
		return "Party";
	}

	@Override
	public String getDescription() {
		return "Creates and manages parties.";
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			int mode = properties.getInt("mode");
			PlayerCharacter originator = properties.getPlayerCharacter("originator");
			// The party is null when the originator is in none.
			Party party = State.instance().getWorld().getPartyManager().getParty(originator.getPartyId());

			// An inactive originator is sent nothing.
			if (!State.instance().isCharacterActive(originator)) {
				return;
			}

			iRes = initializeInternalResponse();

			// The mode goes out as a single byte, its low 8 bits.
			iRes.out.write(mode);

			if (mode == Party.PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE) {
				// Without a party the update carries a count of 0 and no names.
				List<PlayerCharacter> members = party == null ? List.of() : party.listMembers();

				iRes.out.writeShort(members.size());

				for (PlayerCharacter member : members) {
					iRes.out.writeUTF(member.getName());
				}
			}

			send(originator);
		} catch (IOException e) {}
	}

	@Override
	public void handle(CommandRequest request) throws IOException {
		// The mode is read as an unsigned byte. At the end of the data, read() returns -1, which
		// matches no case, so nothing happens.
		int mode = request.getData().read();
		PlayerCharacter actor = request.getOrigin().getAccount().getActiveCharacter();
		PartyManager parties = State.instance().getWorld().getPartyManager();
		Party party = parties.getParty(actor.getPartyId());
		// Leadership is worked out once, before any change made by the switch.
		boolean leader = party != null && party.isLeader(actor);
		PlayerCharacter member;

		switch (mode) {
			case Party.PARTY_COMMAND_MODE_CREATE_PARTY:
				if (party == null) {
					parties.createParty(actor);
				}
				break;
			case Party.PARTY_COMMAND_MODE_DISBAND_PARTY:
				if (leader) {
					parties.disbandParty(party.getId());
				}
				break;
			case Party.PARTY_COMMAND_MODE_LEAVE_PARTY:
				if (party != null) {
					party.removeMember(actor);
				}
				break;
			case Party.PARTY_COMMAND_MODE_INVITE_PLAYER:
				member = State.instance().findActiveCharacter(request.getData().readUTF());

				// Being leader implies a party. The invitee is added directly and must be active
				// and in no party.
				if (leader && member != null && !member.isInParty()) {
					party.addMember(member);
				}
				break;
			case Party.PARTY_COMMAND_MODE_KICK_PLAYER:
				// The target must be a member of the actor's party, and a leader cannot kick
				// itself.
				if ((member = member(party, request.getData().readUTF())) != null && leader && member != actor) {
					party.removeMember(member);
				}
				break;
			case Party.PARTY_COMMAND_MODE_PROMOTE_PLAYER:
				if ((member = member(party, request.getData().readUTF())) != null && leader) {
					party.setPartyLeader(member);
				}
				break;
			case Party.PARTY_COMMAND_MODE_CHAT:
				// The message is read even with no party, then dropped.
				String message = request.getData().readUTF();

				if (party != null) {
					iRes = initializeInternalResponse();

					iRes.out.write(mode);
					iRes.out.writeUTF(actor.getName());
					iRes.out.writeUTF(message);

					// One payload is built and sent to every active member, the speaker included.
					for (PlayerCharacter m : (List<PlayerCharacter>)party.listMembers()) {
						if (State.instance().isCharacterActive(m)) {
							send(m);
						}
					}
				}
				break;
		}
	}

	/**
	 * Exact, case-sensitive name match among the members; null with no party or no match.
	 */
	private static PlayerCharacter member(Party party, String name) {
		if (party != null) {
			for (PlayerCharacter m : (List<PlayerCharacter>)party.listMembers()) {
				if (m.getName().equals(name)) {
					return m;
				}
			}
		}

		return null;
	}

	/**
	 * Each recipient gets a fresh response wrapping the current body.
	 */
	private void send(PlayerCharacter character) throws IOException {
		Response res = initializeResponse();

		res.out.write(iRes.bytes());

		character.getAccount().getConnection().sendMessage(res.bytes(), 0, res.length());
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
