/*
 * Announces a character coming online. handle reads the requesting account and a character name
 * from the client's data. It builds a payload with a join message, a color, the character's
 * instance id and the serialized character, wraps it in a full response, and sends the same bytes
 * to every active character whose name differs. The payload is kept in iRes, which
 * getCommandLength reads, so the length always reflects the most recent handle call.
 */
package net.elvolin.command.core.player;

import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerConnectCommand extends Command {
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.CONNECT";
	}

	@Override
	public String getName() {
		return "Player Connect";
	}

	@Override
	public String getDescription() {
		return "Connects Player To Game";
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
	public void handle(CommandRequest request) {
		try {
			// The first string of the request is read only to move past it; the character name
			// follows it.
			request.getData().readUTF();
			Account account=request.getOrigin().getAccount();
			String name=request.getData().readUTF();
			List<PlayerCharacter> characters=State.instance().listActiveCharacters();
			
			String message=name+" has come online.";
			String messageColor="#FFF";
			
			iRes=initializeInternalResponse();
			
			iRes.out.writeUTF(message);
			iRes.out.writeUTF(messageColor);
			iRes.out.writeDouble(account.getCharacter(name).getInstanceId());
			iRes.out.write(CharacterSerializer.playerCharacterToBytes(
				account.getCharacter(name),369));
			
			Response res=initializeResponse();
			
			res.out.write(iRes.bytes());
			
			byte[] b=res.bytes();
			
			for (PlayerCharacter character : characters) {
				if (!name.equals(character.getName())) {
					character.getAccount().getConnection().sendMessage(b,0,b.length);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T )t;
	}
}
