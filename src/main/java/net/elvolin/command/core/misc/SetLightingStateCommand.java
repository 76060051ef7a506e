/*
 * Broadcasts a placeable item's light on/off state to every active character in the item's
 * instance. Only the server-side handler does any work; a client request is ignored.
 */
package net.elvolin.command.core.misc;

import java.util.List;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;

public class SetLightingStateCommand extends Command implements IServerInvokedCommand {
  protected Response iRes;

  @Override
  public String getCommandId() {
    return "CORE.COMMAND.MISC.SET.LIGHTING.STATE";
  }

  @Override
  public String getName() {
    return "Set Lighting State";
  }

  @Override
  public String getDescription() {
    return "Set the state of a non-arc powered light.";
  }

  @Override
  public int getCommandLength() {
    return iRes.length();
  }
  
  /**
   * SneakyThrows lets the IOException from the stream writes escape without a throws clause.
   */
  @Override
  @SneakyThrows
  public void handle(CommandProperties iProperties) {
    PlaceableItemInstance item=iProperties.getPlaceableItemInstance("placeable");
    
    iRes=initializeInternalResponse();

    // The payload is the item id as a double followed by the lighting flag, both read from the
    // item at send time. The item's state must therefore be set before this handler runs.
    iRes.out.writeDouble(item.getItemInstanceId());
    iRes.out.writeBoolean(item.isLightingEnabled());
    
    Response iRes2=initializeResponse();
    
    iRes2.out.write(iRes.bytes());
    
    for(PlayerCharacter character:State.instance().listActiveCharactersInInstance(item.getInstanceId())) {
      character.getAccount().getConnection().sendMessage(iRes2.bytes(),0,iRes2.bytes().length);
    }
  }

  @Override
  public void handle(CommandRequest request) {}

  @Override
  public boolean hasClientSide() {
    return true;
  }
}
