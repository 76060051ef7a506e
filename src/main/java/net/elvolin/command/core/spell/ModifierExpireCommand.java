/*
 * Tells nearby and party players that a modifier has expired. Only the server-side
 * handle(CommandProperties) does work. It writes the modifier's character and id into iRes, wraps
 * those bytes in a response, and sends it to each active player in the character's instance, or in
 * its party when the character is a player.
 */
package net.elvolin.command.core.spell;

import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.modifier.BaseModifier;

public class ModifierExpireCommand extends Command implements IServerInvokedCommand {

  protected Response iRes ;
  
  @Override
  public String getCommandId() {
    return "CORE.COMMAND.SPELL.MODIFIER.EXPIRE";
  }

  @Override
  public String getName() {
    return "Expire Modifier (Buff/Debuff)";
  }

  @Override
  public String getDescription() {
    return "Expires a buff / debuff.";
  }

  @Override
  public boolean hasClientSide() {
    return true;
  }
  
  @Override
  public int getCommandLength() {
    return(
        this.iRes.length()
    );
  }

  /**
   * Client requests are ignored; expiry is only sent outward.
   */
  @Override
  public void handle(CommandRequest request) {
    
  }

  @Override
  public void handle(CommandProperties properties) {
    try{
      BaseModifier modifier  = properties.getModifier("modifier");
      Character    character = modifier.getCharacterStats().getCharacter();
      
      iRes = initializeInternalResponse();
      
      Character.characterToData(iRes.out,character);
      // Only the id is sent, unlike the apply broadcast, which sends the modifier's full bytes.
      iRes.out.writeUTF(modifier.getId());
      
      Response res = initializeResponse();
      res.out.write(iRes.bytes());
      
      for(PlayerCharacter player:State.instance().listActiveCharacters()){
        if((character instanceof PlayerCharacter && player.isInPartyWith(character)) ||
            player.getInstanceId() == character.getInstanceId()){
          player.getAccount().getConnection().sendMessage(res.bytes(),0,res.length());
        }
      }
    } catch(Throwable t){
      throw rethrow(t);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at runtime, so the original throwable is thrown
    // unchanged. The RuntimeException return type only lets callers write throw rethrow(t).
    throw (T) thrown;
  }
}
