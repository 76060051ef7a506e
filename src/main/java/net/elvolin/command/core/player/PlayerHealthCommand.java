/*
 * Sends a character's health to players who share its instance id or, for a player character, who
 * are in its party. The payload is a mode byte, the character's data, the maximum health only when
 * the mode is 0, and then the current health. It is wrapped in a full response before being sent.
 * Client requests do nothing.
 */
package net.elvolin.command.core.player;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerHealthCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.HEALTH";
	}

	@Override
	public String getName() {
		return "Character health change";
	}

	@Override
	public String getDescription() {
		return "Handles a character's health change notification.";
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

			int mode=properties.getInt("mode");
			
			iRes=initializeInternalResponse();
			
			iRes.out.write(mode);
			
			Character.characterToData(iRes.out,character);
			
			// Maximum health precedes current health. With mode 0 a reader sees two ints, maximum
			// then current; with any other mode it sees only the current value.
			if (mode==0) {
				iRes.out.writeInt(character.getCharacterStats().getMaximumHealth());
			}
			
			iRes.out.writeInt(character.getCharacterStats().getCurrentHealth());
			
			Response res=initializeResponse();
			
			res.out.write(iRes.bytes());
			
			for (PlayerCharacter ch : State.instance().listActiveCharacters()) {
				// An NPC's health reaches only players in its instance, because the party test
				// needs a player character.
				if ((character instanceof PlayerCharacter && ch.isInPartyWith(character)) || 
						(ch.getInstanceId()==character.getInstanceId())) {
					ch.getAccount().getConnection().sendMessage(res.bytes(),0,res.length());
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
