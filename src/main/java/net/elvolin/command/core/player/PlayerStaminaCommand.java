/*
 * Sends a character's stamina to every active player in its instance, the character included when
 * it is a player. The caller chooses a mode. The body is the mode byte, the character's data, the
 * maximum stamina in mode 0 only, and then the current stamina. Client requests are ignored.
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

public class PlayerStaminaCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.STAMINA";
	}

	@Override
	public String getName() {
		return "Character stamina change";
	}

	@Override
	public String getDescription() {
		return "Handles a character's stamina change notification.";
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
        List           characters;
		Character      character =properties.getCharacter("character");
		PlayerCharacter recipient ;
		
		characters=State.instance().listActiveCharactersInInstance(character.getInstanceId());
		
		int mode                 =properties.getInt("mode");
		
		iRes=initializeInternalResponse();
		
		// write(int) emits only the low eight bits of mode, so the client receives it as a single
		// byte.
		iRes.out.write(mode);
		
		Character.characterToData(iRes.out, character);
		
		// the maximum stamina is only sent in mode 0
		if(mode==0) {
			iRes.out.writeInt(character.getCharacterStats().getMaximumStamina());
		}
		
		// The current stamina is written in every mode, so in mode 0 it follows the maximum.
		iRes.out.writeInt(character.getCharacterStats().getCurrentStamina());
		
		Response computeResponse = initializeResponse();
        
		computeResponse.out.write(iRes.bytes());
		
		// If the instance has no active-character list, nothing is sent.
		if(characters!=null) {
			for(PlayerCharacter c:(List<PlayerCharacter>)characters) {
				recipient=c;
				recipient.getAccount().getConnection().sendMessage(computeResponse.bytes(), 
                                                      0, 
                                                      computeResponse.bytes().length);
			}
		}
	}

	@Override
	public void handle(CommandRequest req) {
	}	
}
