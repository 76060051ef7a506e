/*
 * Shows or edits an account's friends list. An empty friend name sends the requester a list reply:
 * type byte 0, a one-byte count, then each name. A non-empty name toggles that name in the list,
 * removing it if present and adding it otherwise. It then sends a type 1 reply with the active
 * character's name, the friend name and true if the name was added. The requester receives that
 * reply, and so does the named friend if a character with that name is active. The console path
 * packs the account and typed text into fresh properties before calling the properties handler.
 */
package net.elvolin.command.core.console;

import java.util.Collection;

import lombok.SneakyThrows;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.ConsoleFiredCommandNotSupportedException;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

public class FriendCommand extends ConsoleFiredCommand implements IServerInvokedCommand{
	protected Response iRes;
	
	@Override
	public String getConsoleOpCodeAlias(){
		return "friend";
	}

	@Override
	public String[] getConsoleOpCodeAliases(){
		return null;
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters(){
		return new ConsoleCommandParameter[]{
			new ConsoleCommandParameter(
				"",
				"Returns the current players list of friends."
			),
			new ConsoleCommandParameter(
				"{playerName}",
				"Adds or removes the specified player from the current player's friends list."
			)
		};
	}

	@Override
	public String getCommandId(){
		return "CORE.COMMAND.FRIEND";
	}
	
	@Override
	public String getName(){
		return "Friends List Management";
	}
	
	@Override
	public String getDescription(){
		return "Manages Friends List.";
	}

	@Override
	public int getCommandLength(){
		// Reads the length of iRes, so it depends on an earlier handle call having built that
		// payload.
		return iRes.length();
	}
	
	@Override
	public void handle(CommandRequest request){
		// Binary requests carry no name and go through the console path with null text.
		handle(request,null);
	}
	
	@Override
	@SneakyThrows
	public void handle(CommandProperties properties){
		Collection<?>   friends;
		String          friendName = null;
		PlayerCharacter character  = null;
		Account         account    = properties.getAccount("account");
		
		// Defaults to "", which selects the list reply.
		friendName = properties.getString("friend","");
		
		friends    = account.listFriends();
		
		iRes = initializeInternalResponse();
		
		if("".equals(friendName)){
			iRes.out.write(0);
			
			// write(int) emits one byte, so only the low 8 bits of the count are sent.
			iRes.out.write(friends.size());
			
			for(Object friend : friends){
				iRes.out.writeUTF((String)friend);
			}
			
			Response res;
			
			(res = initializeResponse()).out.write(iRes.bytes());
			
			account.getConnection().sendMessage(res.bytes(),0,res.length());
		}else{
			// Type byte 1 tells the client that a toggle result follows instead of a list.
			iRes.out.write(1);
			
			iRes.out.writeUTF(account.getActiveCharacter().getName());
			
			iRes.out.writeUTF(friendName);
			
			// Membership is checked against the list fetched before the change. The flag written
			// below therefore reports the new state: false after removing, true after adding.
			if(friends.contains(friendName)){
				account.removeFriend(friendName);
				
				iRes.out.writeBoolean(false);
			}else{
				account.addFriend(friendName);
				
				iRes.out.writeBoolean(true);
			}
			
			Response res;
			
			(res = initializeResponse()).out.write(iRes.bytes());
			
			byte[] b = res.bytes();
			
			account.getConnection().sendMessage(b,0,b.length);
			
			// A friend who is offline still gets added or removed, but is not told.
			if((character = State.instance().findActiveCharacter(friendName))!=null){
				character.getAccount().getConnection().sendMessage(b,0,b.length);
			}
		}
	}
	
	@Override
	public void handle(CommandRequest request,String message){
		try{
			CommandProperties properties;
			
			(properties = new CommandProperties()).setAccount("account", request.getOrigin().getAccount());
			
			properties.setString("friend", message);
			
			// This exception from the properties handler is swallowed and nothing is sent.
			handle(properties);
		}catch(ConsoleFiredCommandNotSupportedException e){}
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}
}
