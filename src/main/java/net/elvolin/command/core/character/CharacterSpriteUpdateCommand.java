package net.elvolin.command.core.character;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;

/**
 * Recomposites a character's sprite after its equipment changed (queued by Character.setInventory
 * with "character"). When that gives a new image, the players in the character's instance are sent
 * byte 0 and the name for a player, or byte 1 and the NPC id (double) for an NPC, then the new
 * image hash (UTF), under which /ssAssets/composites/ serves the image.
 */
public class CharacterSpriteUpdateCommand extends Command implements IServerInvokedCommand {
	/**
	 * Kept for getCommandLength and replaced on each update that sends.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.CHARACTER.SPRITE.UPDATE";
	}

	@Override
	public String getName() {
		return "Character Sprite Update";
	}

	@Override
	public String getDescription() {
		return "Tells players of a character's changed appearance.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		// Throws NullPointerException until an update has been sent.
		return iRes.length();
	}

	@Override
	public void handle(CommandProperties properties) throws IOException {
		Character character = properties.getCharacter("character");
		String    imageHash = character.getAppearance().recompositeSprite();
		
		// A null hash means the image did not change. Nothing is sent, and iRes keeps its previous
		// content.
		if(imageHash == null) {
			return;
		}
		
		// Must be filled before initializeResponse() reads its length.
		iRes = initializeInternalResponse();
		
		// A character that is neither kind gets no type byte, so its frame holds only the hash.
		if(character instanceof PlayerCharacter) {
			iRes.out.writeByte(0);
			iRes.out.writeUTF(character.getName());
		} else if(character instanceof NonPlayerCharacter) {
			iRes.out.writeByte(1);
			iRes.out.writeDouble(((NonPlayerCharacter)character).getNpcId());
		}
		
		iRes.out.writeUTF(imageHash);
		
		Response res = initializeResponse();
		
		res.out.write(iRes.bytes());
		
		// The audience is everyone in the character's instance, including the character itself
		// when it is a player.
		for(PlayerCharacter pc : State.instance().listActiveCharactersInInstance(character.getInstanceId())) {
			pc.getAccount().getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
		}
	}

	@Override
	public void handle(CommandRequest request) {
	}
}
