/*
 * Sends a sound effect to clients, either at full volume or attenuated by distance.
 * handle(CommandProperties) takes an AudioDefinition, or builds one from a sound name. It then
 * either shares one payload among all listeners or builds a separate payload with its own volume
 * for each listener. Listeners are every active character in an instance, or one character.
 */
package net.elvolin.command.core.misc;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.util.audio.AudioDefinition;

public class PlaySoundCommand extends Command implements IServerInvokedCommand {
  protected Response iRes;

  @Override
  public String getCommandId() {
    return "CORE.COMMAND.MISC.PLAY.SOUND";
  }

  @Override
  public String getName() {
    return "Play Sound";
  }

  @Override
  public String getDescription() {
    return "Plays a sound effect on the client.";
  }

  @Override
  public int getCommandLength() {
    return iRes.length();
  }

  @Override
  public void handle(CommandProperties iProperties) throws IOException {
    Response iRes2=null;
    
    double volume=0;
    Point source=iProperties.getPoint("location");
    // An explicit "audio" definition takes precedence; otherwise the "sound" string is wrapped in
    // a new definition.
    AudioDefinition definition=iProperties.getAudioDefinition("audio",null);

    if(definition==null) {
      definition=new AudioDefinition(iProperties.getString("sound"));
    }
    
    // A falloff progression of -1 means no falloff. One payload, holding the name and a false
    // flag, is built up front and reused for every listener.
    if(definition.getFalloffProgression()==-1) {
      iRes=initializeInternalResponse();
      
      iRes.out.writeUTF(definition.getAudio());
      iRes.out.writeBoolean(false);
      
      iRes2=initializeResponse();
      iRes2.out.write(iRes.bytes());
    }
    
    if(iProperties.contains("instance")) {
      List<PlayerCharacter> characters=State.instance().listActiveCharactersInInstance(iProperties.getInstance("instance").getInstanceId());
      short size=iProperties.getInstance("instance").getTerrain().getSize();
      
      for(PlayerCharacter character:characters) {
        if(definition.getFalloffProgression()==-1) {
          // NO FALLOFF, EVERY CHARACTER GETS THE SAME RESPONSE
          sendToCharacter(character,iRes2);
        }
        else if((volume=definition.getAttenuatedVolume(source,character.getLocation(),size))>0) {
          // With falloff, the volume comes from the source point, the listener's location and the
          // terrain size. A result of 0 or less leaves that listener out. Listeners in range get
          // the name, a true flag and their own volume as a double.
          iRes=initializeInternalResponse();
          
          iRes.out.writeUTF(definition.getAudio());
          iRes.out.writeBoolean(true);
          iRes.out.writeDouble(volume);
          
          iRes2=initializeResponse();
          iRes2.out.write(iRes.bytes());
          
          sendToCharacter(character,iRes2);
        }
      }
    }
    else if(iProperties.contains("character")) {
      // For a single character, the terrain size comes from that character's own instance. If
      // falloff is -1, the payload built above is sent unchanged. If the volume is 0 or less,
      // iRes2 stays null and the check below skips the send.
      if(definition.getFalloffProgression()!=-1 && (volume=definition.getAttenuatedVolume(source,iProperties.getCharacter("character").getLocation(),State.instance().getWorld().getInstance(iProperties.getCharacter("character").getInstanceId()).getTerrain().getSize()))>0) {
        iRes=initializeInternalResponse();
        
        iRes.out.writeUTF(definition.getAudio());
        iRes.out.writeBoolean(true);
        iRes.out.writeDouble(volume);
        
        iRes2=initializeResponse();
        iRes2.out.write(iRes.bytes());
      }
      
      // OUT OF EARSHOT: NOTHING TO SEND
      if(iRes2!=null) {
        sendToCharacter((PlayerCharacter) iProperties.getCharacter("character"),iRes2);
      }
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
