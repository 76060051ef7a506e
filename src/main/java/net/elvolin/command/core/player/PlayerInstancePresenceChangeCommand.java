/*
 * Tells the players of an instance that a character's presence there has changed. handle takes the
 * instance, the character and a mode; the character must be a player character, because it is cast
 * to one. If canPerformAction rejects the character, nothing is sent. The payload is the mode
 * byte, then the name for mode 0 or the serialized character for mode 1, and it goes to each
 * player listed in the instance except the character itself.
 */
package net.elvolin.command.core.player;

import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerInstancePresenceChangeCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.INSTANCE.PRESENCE.CHANGE";
	}

	@Override
	public String getName() {
		return "Character instance presence change";
	}

	@Override
	public String getDescription() {
		return "Handles a character's instance presence change notification.";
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
			long instance=properties.getLong("instance");
			PlayerCharacter character=(PlayerCharacter )properties.getCharacter("character");
			int mode=properties.getInt("mode");
			
			List<PlayerCharacter> characters=State.instance().listActiveCharactersInInstance(instance);
			
			if (!canPerformAction(character)) {
				return;
			}
			
			iRes=initializeInternalResponse();
			
			iRes.out.write(mode);
			
			// Any mode other than 0 or 1 sends the mode byte alone.
			if (mode==0) {
				iRes.out.writeUTF(character.getName());
			} else if (mode==1) {
				iRes.out.write(CharacterSerializer.playerCharacterToBytes(character,369));
			}
			
			Response res=initializeResponse();
			
			res.out.write(iRes.bytes());
			
			if (characters!=null) {
				for (PlayerCharacter character2 : characters) {
					// The comparison is by reference, so the character is skipped only when the
					// same object appears in the list.
					if (character2!=character) {
						character2.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
					}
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
