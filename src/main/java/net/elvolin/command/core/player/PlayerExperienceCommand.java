/*
 * Sends a character's experience to every active player in that character's instance. The payload
 * is a mode byte, the character's data and its current experience, followed by lifetime experience
 * only when the mode is 0. It is wrapped in a full response, and the same bytes go to each listed
 * player. Client requests do nothing.
 */
package net.elvolin.command.core.player;

import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerExperienceCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.EXPERIENCE";
	}

	@Override
	public String getName() {
		return "Character experience change";
	}

	@Override
	public String getDescription() {
		return "Handles a character's experience change notification.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return(iRes.length());
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			Character character=properties.getCharacter("character");
			
			List<PlayerCharacter> characters=State.instance().listActiveCharactersInInstance(character.getInstanceId());
	
			int mode=properties.getInt("mode");
			
			iRes=initializeInternalResponse();
			
			// write(int) keeps only the low byte, so the mode travels as a single byte.
			iRes.out.write(mode);
			
			Character.characterToData(iRes.out,character);
			
			iRes.out.writeDouble(character.getCharacterStats().getCurrentExperience());
			
			// For example, mode 0 sends current and lifetime experience, while mode 1 sends
			// current experience only, so a reader must use the mode to know whether a second
			// double follows.
			if (mode==0) {
				iRes.out.writeDouble(character.getCharacterStats().getLifetimeExperience());
			}
			
			Response res=initializeResponse();
			
			res.out.write(iRes.bytes());
			
			if (characters!=null) {
				for (PlayerCharacter listed : characters) {
					listed.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	@Override
	public void handle(CommandRequest request) {
		
	}
	
	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T )t;
	}
}
