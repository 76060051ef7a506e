/*
 * Broadcasts a character's facing. A client request only sets the orientation of the account's
 * active character from one byte of its data. The server-invoked handle writes a kind byte, then
 * the name for a player or the NPC id as a double for an NPC, then the orientation byte. It sends
 * this to every active player in the character's instance, including the character's own player. A
 * null character sends nothing.
 */
package net.elvolin.command.core.player;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerOrientationCommand extends Command implements IServerInvokedCommand {
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.ORIENTATION";
	}

	@Override
	public String getName() {
		return "Player Orientation";
	}

	@Override
	public String getDescription() {
		return "Changes the player's orientation";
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
			int orientation=properties.getInt("orientation");
			
			if (character!=null) {
				iRes=initializeInternalResponse();
				
				if (character instanceof PlayerCharacter) {
					iRes.out.writeByte(0);
					
					iRes.out.writeUTF(character.getName());
				} else if (character instanceof NonPlayerCharacter) {
					iRes.out.writeByte(1);
					
					iRes.out.writeDouble(NonPlayerCharacter.class.cast(character).getNpcId());
				}

				// write(int) keeps only the low byte, so orientation values above 255 wrap.
				iRes.out.write(orientation);
	
				Response res=initializeResponse();
				
				res.out.write(iRes.bytes());
				
				for (PlayerCharacter character2 : State.instance().listActiveCharactersInInstance(character.getInstanceId())) {
					character2.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
				}
			}
		} catch (Throwable t) {
			// rethrow lets checked exceptions leave handle unwrapped; its RuntimeException return
			// type only lets the throw statement compile, since it never returns.
			throw rethrow(t);
		}
	}
	
	@Override
	public void handle(CommandRequest request) throws IOException {
		// read() takes one unsigned byte, and nothing is broadcast from here.
		request.getOrigin().
			getAccount().
			getActiveCharacter().
			setOrientation(request.getData().read());
	}
	
	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T )t;
	}
}
