package net.elvolin.command.core.player;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

public class PlayerDisconnectCommand extends Command implements IServerInvokedCommand {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLAYER.DISCONNECT";
	}

	@Override
	public String getName() {
		return "Player Disconnect";
	}

	@Override
	public String getDescription() {
		return "Disconnects Player From Game";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		// Zero, because this command sizes its response through the explicit length passed to
		// initializeResponse below.
		return(0);
	}

	@Override
	public void handle(CommandProperties properties) {
		try {
			String name=properties.getString("characterName");
			
			List<PlayerCharacter> characters=State.instance().listActiveCharacters();
			
			String message=name+" has gone offline.";
			String messageColor="#FFF";
			
			// The declared length adds up only the message and color strings.
			Response res=initializeResponse((short )getOpCode(),(short )(lengthOfString(message)+lengthOfString(messageColor)));
			
			res.out.writeUTF(message);
			res.out.writeUTF(messageColor);
			// The name comes last so clients can tell which character went offline.
			res.out.writeUTF(name);
			
			byte[] b=res.bytes();
			
			// The departing character is skipped by name; all other active characters are told.
			for (PlayerCharacter character : characters) {
				if (!name.equals(character.getName())) {
					character.getAccount().getConnection().sendMessage(b,0,b.length);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void handle(CommandRequest request) throws IOException {
		// Both strings in the request are skipped; the character is the requesting account's
		// active one.
		request.getData().readUTF();
		request.getData().readUTF();
		
		Account account=request.getOrigin().getAccount();
		
		// Resigning takes the character out of the world; State then queues this command with the
		// character's name, which tells the other players.
		account.setActiveCharacter(null);
		
		// Persisted after the active character is cleared, so the stored account has no active
		// character.
		account.persistAccount();
	}
	
	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T )t;
	}
}
