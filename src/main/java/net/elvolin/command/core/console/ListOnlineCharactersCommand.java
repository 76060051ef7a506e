/*
 * Sends the requester a list of every active character. The list starts with the count as a short,
 * then each character's name. When the requester's account is a GM, each name is followed by that
 * character's account name. The binary route reads a UTF string first and passes it on as the
 * console text.
 */
package net.elvolin.command.core.console;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

public class ListOnlineCharactersCommand extends ConsoleFiredCommand{
	
	protected Response  iRes;
	
	@Override
	public String getConsoleOpCodeAlias(){
		return "list";
	}

	@Override
	public String[] getConsoleOpCodeAliases(){
		return new String[]{"who","online"};
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters(){
		return new ConsoleCommandParameter[]{
			new ConsoleCommandParameter(
				"",
				"Returns a list of players that are currently online. If the current player is flagged as a gm, the account name is also reported."
			)
		};
	}

	@Override
	public String getCommandId(){
		return "CORE.COMMAND.LIST.ONLINE.CHARACTERS";
	}

	@Override
	public String getName(){
		return "List Online Characters";
	}

	@Override
	public String getDescription(){
		return "Lists all online characters.";
	}

	@Override
	public int getCommandLength(){
		// Reads the length of iRes, so it depends on an earlier handle call having filled the
		// payload.
		return iRes.length();
	}
	
	@Override
	public void handle(CommandRequest request) throws IOException{
		handle(request,request.getData().readUTF());
	}
	
	@Override
	public void handle(CommandRequest request,String message) throws IOException{
		List<PlayerCharacter> activeCharacters = State.instance().listActiveCharacters();
		
		iRes = initializeInternalResponse();
		
		// writeShort keeps the low 16 bits of the count.
		iRes.out.writeShort(activeCharacters.size());
		
		for(PlayerCharacter character : activeCharacters){
			iRes.out.writeUTF(character.getName());
			
			// The answer is the same for every entry, so a GM reply alternates name and account
			// name throughout. A client can only parse the reply if it knows whether the requester
			// is a GM.
			if(State.instance().isGm(request.getOrigin().getAccount().getAccountName())){
				iRes.out.writeUTF(character.getAccount().getAccountName());
			}
		}
		
		Response res;
		
		(res = initializeResponse()).out.write(iRes.bytes());
		
		request.getOrigin().sendMessage(res.bytes());
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}
}
