/*
 * Broadcasts a character's undead flag to the players who share its instance or its party. Only
 * the properties handler does any work; a client request is ignored. The body is the character's
 * data followed by the isUndead boolean.
 */
package net.elvolin.command.core.player;

import java.util.List;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerSetUndeadFlagCommand extends Command implements IServerInvokedCommand {	
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.SET.UNDEAD.FLAG";
	}

	@Override
	public String getName() {
		return "Character undead flag change";
	}

	@Override
	public String getDescription() {
		return "Handles a character's undead flag change notification.";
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
		
		// getCommandLength reads iRes, so it reports the length of the last body built here.
		iRes = initializeInternalResponse();
		
		Character.characterToData(iRes.out, character);
		
		iRes.out.writeBoolean(character.isUndead());
		
		Response response=initializeResponse();
		
		response.out.write(iRes.bytes());
		
		for(PlayerCharacter pc:State.instance().listActiveCharacters()) {
			// A party member in the same instance passes both tests but still gets exactly one
			// message, because each active player is visited once.
			if((character instanceof PlayerCharacter && pc.isInPartyWith(character)) || pc.getInstanceId()==character.getInstanceId()) {
				pc.getAccount().getConnection().sendMessage(response.bytes(), 
						  0, 
						  response.length());
			}
		}
	}

	@Override
	public void handle(CommandRequest req) {
	}
}
