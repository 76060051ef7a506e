/*
 * Tracks one party as an ordered member list whose first entry is the leader, and queues a party
 * command for each change so clients stay in sync. Construction adds the leader, shows the party
 * UI and registers the party for game updates, and disband empties the list and unregisters it.
 * Each update checks whether the leader's account has the leader active. It disbands through the
 * party manager when no member is active and removes the leader after the configured offline
 * timeout. Returning players are matched by name and put back into their old slot.
 */
package net.elvolin.state.character.party;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.Game.IUpdateable;
import net.elvolin.Server;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

public class Party implements IUpdateable {
	public static final int PARTY_COMMAND_MODE_CREATE_PARTY = 0;
	public static final int PARTY_COMMAND_MODE_DISBAND_PARTY = 1;
	public static final int PARTY_COMMAND_MODE_LEAVE_PARTY = 2;
	public static final int PARTY_COMMAND_MODE_INVITE_PLAYER = 3;
	public static final int PARTY_COMMAND_MODE_KICK_PLAYER = 4;
	public static final int PARTY_COMMAND_MODE_PROMOTE_PLAYER = 5;
	public static final int PARTY_COMMAND_MODE_CHAT = 6;
	public static final int PARTY_COMMAND_MODE_CLIENT_SHOW = 7;
	public static final int PARTY_COMMAND_MODE_CLIENT_HIDE = 8;
	public static final int PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE = 9;
	
	/**
	 * This is five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	public static final long DEFAULT_TIMEOUT_DURATION = 1000 * 60 * 5;
	
	public final static long NO_PARTY_ID = -1;
	
	/**
	 * This value is shared by all parties and loaded from the server property by the first
	 * constructor call; -1 means it has not been loaded yet.
	 */
	private static long leaderTimeout = -1;
	
	private List members;
	private boolean leaderOnline;
	private boolean allMembersOffline;
	private long partyId;
	private PlayerCharacter leader;
	/**
	 * Holds -1 while the leader is online, otherwise the milliseconds accumulated by update since
	 * the leader was first seen offline.
	 */
	private long leaderOfflineTime;

	public Party(PlayerCharacter leader, long id) {
		super();
		
		if(leaderTimeout==-1){
			leaderTimeout = Server.getServerProperty("party.leader.timeout",DEFAULT_TIMEOUT_DURATION);
		}
		
		this.leaderOfflineTime=-1;
		this.partyId = id;
		this.members = new ArrayList();
		this.members.add(leader);
		leader.joinParty(this);

		logToCharacter(leader,"You have created a party.","#FFF");
		
		dispatchPartyCommand(leader,PARTY_COMMAND_MODE_CLIENT_SHOW);
		
		sendPartyUpdate(PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE);
		
		State.instance().getGame().registerUpdateable(this);
	}
	
	/**
	 * Replaces the stored member whose name matches with p at the same index, so a returning
	 * player keeps their position, including leadership at index 0. Returns false when no name
	 * matches.
	 */
	public boolean playerRejoinParty(PlayerCharacter p){
		for(PlayerCharacter m:(List<PlayerCharacter>)members){
			if(p.getName().equals(m.getName())){
				int idx=members.indexOf(m);
				
				members.remove(m);
				members.add(idx,p);
				
				p.joinParty(this);
				
				dispatchPartyCommand(p,PARTY_COMMAND_MODE_CLIENT_SHOW);
				
				sendPartyUpdate(PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE);
				
				return true;
			}
		}
		
		return false;
	}

	public void disband() {
		logToMembers("Your party has been disbanded","#FFF");
		
		PlayerCharacter p;
		
		// Members are taken from the front one at a time, so the list no longer holds each member
		// when leaveParty is called for them.
		while(members.size()>0){
			(p=(PlayerCharacter)members.remove(0)).leaveParty(this);
			
			dispatchPartyCommand(p,PARTY_COMMAND_MODE_CLIENT_HIDE);
		}
		
		State.instance().getGame().unregisterUpdateable(this);
	}

	public boolean addMember(PlayerCharacter member) {
		// The check rejects only when six or more members are present: with 5 members it passes
		// and the list grows to 6.
		if(members.size()>5){
			return false;
		}
		
		// Existing members are told before the newcomer is added, so the join notice does not
		// reach the newcomer.
		logToMembers(member.getName()+" has joined your party.","#FFF");
		logToCharacter(member,"You have joined a party!","#FFF");
		
		members.add(member);
		
		member.joinParty(this);
		
		dispatchPartyCommand(member,PARTY_COMMAND_MODE_CLIENT_SHOW);
		
		sendPartyUpdate(PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE);
		
		return true;
	}

	public void removeMember(PlayerCharacter member) {
		// Leadership is checked before removal, because afterwards the next member sits at index 0
		// and is the leader.
		boolean leaderLeft = isLeader(member);
		
		members.remove(member);
		
		member.leaveParty(this);
		
		// An emptied party is disbanded through the manager, which also drops it from the
		// manager's list.
		if (members.size() == 0) {
			State.instance().getWorld().getPartyManager().disbandParty(this.getId());
		}
		else if(leaderLeft){
			logToMembers(getLeader().getName()+" is now the party leader.","#FFF");
			
			sendPartyUpdate(PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE);
		}
		else{
			logToMembers(member.getName()+" has left your party.","#FFF");
			
			sendPartyUpdate(PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE);
		}
		
		// The departing member's party view is hidden in every branch.
		dispatchPartyCommand(member,PARTY_COMMAND_MODE_CLIENT_HIDE);
	}
	
	public void setPartyLeader(PlayerCharacter character){
		members.remove(character);
		// Index 0 makes the character the leader, and the previous leader shifts to index 1.
		members.add(0,character);
		
		logToMembers(getLeader().getName()+" is now the party leader.","#FFF");
		
		sendPartyUpdate(PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE);
	}
	
	private void sendPartyUpdate(int commandMode){
		for(PlayerCharacter m:(List<PlayerCharacter>)members){
			dispatchPartyCommand(m,PARTY_COMMAND_MODE_CLIENT_PARTY_UPDATE);
		}
	}
	
	/**
	 * Party changes are queued as a CORE.COMMAND.PARTY request carrying the mode and originator,
	 * and the two command exceptions are swallowed so the membership change still completes.
	 */
	private static void dispatchPartyCommand(PlayerCharacter originator,int commandMode){
		try{
			CommandProperties p;
			
			(p=new CommandProperties()).setInt("mode",commandMode);
			p.setPlayerCharacter("originator",originator);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.PARTY",p);
		}
		catch(CommandNotSupportedException ex){
			// noop
		} 
		catch (IsNotServerInvokedCommand ex) {
			// noop
		}
	}
	
	public long getId(){
		return partyId;
	}
	
	public PlayerCharacter getLeader(){
		return (PlayerCharacter)members.get(0);
	}
	
	public boolean isLeader(PlayerCharacter character) {
		return members.indexOf(character)==0;
	}
	
	/**
	 * This returns the live member list, so changes made through it alter the party directly.
	 */
	public final List listMembers(){
		return members;
	}

	private void logToMembers(String message, String color) {
		for (PlayerCharacter m : (List<PlayerCharacter>)listMembers()) {
			logToCharacter(m,message,color);
		}
	}

	/**
	 * Messages go only to characters the state reports as active, and an IOException from the
	 * client log is ignored.
	 */
	private static void logToCharacter(PlayerCharacter character, String message, String color) {
		if(State.instance().isCharacterActive(character)){
			try {
				Command.logToClient(message,color,null,character);
			} catch (IOException e) {
				// noop
			}
		}
	}
	
	@Override
	public void update(long elapsed) {
		leader = getLeader();
		
		if (leader == null) {
			return;
		}
		
		leaderOnline = leader.getAccount().isActiveCharacter(leader);
		
		if(!leaderOnline){
			allMembersOffline=true;
			
			for(PlayerCharacter p:(List<PlayerCharacter>)members){
				if(p.getAccount().isActiveCharacter(p)){
					allMembersOffline=false;
					
					break;
				}
			}
			
			if(allMembersOffline){
				State.instance().getWorld().getPartyManager().disbandParty(this.partyId);
			}
		}
		
		// On the first offline update the timer starts at 0 without adding elapsed, later offline
		// updates add elapsed, and going online resets it to -1. With the default 300000 ms
		// timeout and 1000 ms updates, the leader is removed on the 301st consecutive offline
		// update and the next member becomes leader.
		if (leaderOfflineTime == -1) {
			if (!leaderOnline) {
				leaderOfflineTime = 0;
			}
		} else {
			if (leaderOnline) {
				leaderOfflineTime = -1;
			}
			else{
				leaderOfflineTime+=elapsed;
				
				if(leaderOfflineTime>=leaderTimeout){
					leaderOfflineTime=-1;
					
					removeMember(getLeader());
				}
			}
		}
	}

}
