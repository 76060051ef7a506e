/*
 * Pushes a music track to clients from server code. handle(CommandProperties) writes the track
 * name and an override flag once, then sends the same bytes either to every active character in an
 * instance or to one character. The client request handler does nothing, so this command only
 * flows from server to client.
 */
package net.elvolin.command.core.misc;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

public class PlayMusicCommand extends Command implements IServerInvokedCommand {
  protected Response iRes;

  @Override
  public String getCommandId() {
    return "CORE.COMMAND.MISC.PLAY.MUSIC";
  }

  @Override
  public String getName() {
    return "Play Music";
  }

  @Override
  public String getDescription() {
    return "Plays a music track on the client.";
  }

  @Override
  public int getCommandLength() {
    return iRes.length();
  }

  @Override
  public void handle(CommandProperties iProperties) throws IOException {
    String track=iProperties.getString("track");
    // override defaults to false when the property is absent.
    boolean override=iProperties.getBoolean("override",false);
    
    iRes=initializeInternalResponse();
    
    iRes.out.writeUTF(track);
    iRes.out.writeBoolean(override);
    
    Response iRes2=initializeResponse();
    iRes2.out.write(iRes.bytes());
    
    // An instance takes priority over a single character when both are set. When neither is set,
    // the payload is built but sent to no one.
    if(iProperties.contains("instance")) {
      for(PlayerCharacter character:State.instance().listActiveCharactersInInstance(iProperties.getInstance("instance").getInstanceId())) {
        sendToCharacter(character,iRes2);
      }
    }
    else if(iProperties.contains("character")) {
      sendToCharacter((PlayerCharacter) iProperties.getCharacter("character"),iRes2);
    }
  }

  private static void sendToCharacter(PlayerCharacter iCharacter,Response iResponse) {
    iCharacter.getAccount().getConnection().sendMessage(iResponse.bytes(),0,iResponse.bytes().length);
  }

  @Override
  public void handle(CommandRequest iRequest) {}

  @Override
  public boolean hasClientSide() {
    return true;
  }
}
