/*
 * Revives a dead character at a location and announces it. A client request counts only when the
 * active character is dead and not playing dead. In that case the character is revived at half its
 * maximum health at its home location. The properties handler first queues a warp to the
 * destination, then revives the character. It then sends the character's data to every active
 * player in the same instance and, for a player character, to party members anywhere.
 */
package net.elvolin.command.core.player;

import java.util.List;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerReviveCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.REVIVE";
	}

	@Override
	public String getName() {
		return "Character respawn";
	}

	@Override
	public String getDescription() {
		return "Handles a character's respawn.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	@SneakyThrows
	public void handle(CommandProperties properties) {
		Character  character=properties.getCharacter("character");
		
		int        health   =properties.getInt("health");
		
		Location   dest     =properties.getLocation("destination");
		
		try {
			CommandProperties commandProps=new CommandProperties();
			
			commandProps.setCharacter("character", character);
			commandProps.setLocation("destination", dest);
			
			// The warp is queued as an incoming request rather than run here. If the warp command
			// is unsupported or not server-invoked, the exception is swallowed and the revive
			// still goes ahead.
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.WARP", commandProps);
		} catch(CommandNotSupportedException e) {			
		} catch (IsNotServerInvokedCommand e) {
		}
		
		character.revived(health);
		
		iRes = initializeInternalResponse();
		
		// The body consists only of the character's data as written by characterToData.
		Character.characterToData(iRes.out, character);
		
		Response response=initializeResponse();
		
		response.out.write(iRes.bytes());
		
		for(PlayerCharacter pc:State.instance().listActiveCharacters()) {
			if((character instanceof PlayerCharacter && pc.isInPartyWith(character)) || pc.getInstanceId()==character.getInstanceId()) {
				pc.getAccount().getConnection().sendMessage(response.bytes(), 
						  0, 
						  response.length());
			}
		}
	}
	
	@Override
	public void handle(CommandRequest req) {
		PlayerCharacter character=req.getOrigin().getAccount().getActiveCharacter();
		
		if(!character.isDead() || character.isPlayingDead()) {
			return;
		}
		
		CommandProperties properties=new CommandProperties();
		
		properties.setCharacter("character", character);
		// Integer division rounds down: a maximum health of 75 gives 37.
		properties.setInt("health", character.getCharacterStats().getMaximumHealth()/2);
		properties.setLocation("destination", character.getHomeLocation());
		
		handle(properties);
	}
}
