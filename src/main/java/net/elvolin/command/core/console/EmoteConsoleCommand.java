/*
 * Broadcasts an emote from an actor to active players in the actor's instance who stand within
 * MAX_SAY_RADIUS of the actor. Binary requests read the emote text. The console route stores the
 * sender's active character as "actor" in the properties. The properties handler then builds an
 * inner payload of actor name and text, wraps it in a response and sends the same bytes to each
 * player in range.
 */
package net.elvolin.command.core.console;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.util.FastMath;

public class EmoteConsoleCommand extends ConsoleFiredCommand{
	/**
	 * Compared against squared distance, so the effective threshold is 100 * 100 = 10000.
	 */
	public static final int MAX_SAY_RADIUS=100;
	
	/**
	 * Overwritten on every emote, so it only ever holds the payload of the latest call.
	 */
	protected Response  iRes;
	
	@Override
	public String getCommandId(){
		return "CORE.COMMAND.EMOTE";
	}
	
	@Override
	public String getName(){
		return "Emote";
	}
	
	@Override
	public String getConsoleOpCodeAlias(){
		return "emote";
	}

	@Override
	public String[] getConsoleOpCodeAliases(){
		return new String[]{"em"};
	}

	@Override
	public ConsoleCommandParameter[] getConsoleCommandParameters(){
		return new ConsoleCommandParameter[]{
			new ConsoleCommandParameter(
				"{message}",
				"Emotes the current message to players in the general vicinity."
			)
		};
	}

	@Override
	public String getDescription(){
		return "/em console command. emotes!";
	}

	@Override
	public int getCommandLength(){
		return 8;
	}
	
	@Override
	public void handle(CommandRequest request) throws IOException{
		handle(request,request.getData().readUTF());
	}
	
	@Override
	@SneakyThrows
	public void handle(CommandProperties properties,String message){
		net.elvolin.state.character.Character actor       = properties.getCharacter("actor");
		
		iRes = initializeInternalResponse();
		
		// Without an actor, nothing is written or sent.
		if(actor!=null){
			List<PlayerCharacter>  players                     = State.instance().listActiveCharactersInInstance(actor.getInstanceId());
			//send to nearby players
			iRes.out.writeUTF(actor.getName());
			
			iRes.out.writeUTF(message);
			
			Response res;
			
			(res = initializeResponse()).out.write(iRes.bytes());
			
			// Serialized once and reused for every recipient.
			byte[] b = res.bytes();
			
			for(PlayerCharacter player : players){
				// Example: actor at (0,0) and player at (60,80) gives 3600 + 6400 = 10000, which
				// is not above 10000, so that player receives the emote.
				if(FastMath.distanceSquared(actor.getLocation(), player.getLocation())<=MAX_SAY_RADIUS*MAX_SAY_RADIUS){
					player.getAccount().getConnection().sendMessage(b,0,b.length);
				}
			}
		}
	}
	
	@Override
	public void handle(CommandRequest request,String message){
		CommandProperties properties = request.getProperties();
		// Fills in "actor" so the properties handler can work for console input too.
		properties.setCharacter("actor", request.getOrigin().getAccount().getActiveCharacter());
		
		handle(properties,message);
	}
	
	@Override
	public boolean hasClientSide(){
		return true;
	}
}
