/*
 * Runs when a tool charge finishes and teaches the holder the spell named by the tool definition's
 * "creates" key. After a stamina check, it may queue an inventory removal: only when the character
 * does not yet know the spell and the tool declares "consumes". It then queues a spell-assignment
 * request. Both go through the game's incoming request queue rather than changing state directly.
 */
package net.elvolin.command.core.spell;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.action.BaseChargedAction;

import org.json.JSONException;

final class AssignSpellAction extends BaseChargedAction {
  
  private CommandProperties properties;
  
  public AssignSpellAction(CommandProperties properties, Item item){
    super(item,"TOOL");
    
    this.properties = properties;
  }

  @Override
  public final void actionInterrupted() {
  }

  @Override
  public final void actionFullyCharged() {
    try{
      String    creates   = getItem().getToolDef().getString("creates");
      // Read only now, when the charge completes, so the stored properties must still hold the
      // character at that point.
      Character character = properties.getCharacter("character");
            
      if(!character.getCharacterStats().satisfiesStaminaRequirement(getItem(),0,true)){
        return;
      }
      
      if(!character.knowsSpell(creates)){
        if(getItem().getToolDef().has("consumes")){
          try{
            CommandProperties rProps = new CommandProperties();

            if(character instanceof PlayerCharacter){
              rProps.setAccount("account", ((PlayerCharacter)character).getAccount());
            }
            
            rProps.setCharacter("character",character);
            // A "consumes" value that is not an int throws JSONException, which the outer catch
            // takes, so the assignment below is skipped as well.
            rProps.setInt("count", getItem().getToolDef().getInt("consumes"));
            rProps.setInt("slotIndex",properties.getInt("slotIndex"));
            rProps.setInt("slotType", 2);
          
            State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM",rProps);
          } catch(CommandNotSupportedException | IsNotServerInvokedCommand e){
          }
        }
      }
        
      // Queued even when the spell is already known; the removal above, if any, is always queued
      // first.
      try{
        CommandProperties aProps = new CommandProperties();
        
        aProps.setCharacter("character",character);
        aProps.setString("spell",creates);
        
        State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.SPELL",aProps);
      } catch(CommandNotSupportedException    e){
      } catch(IsNotServerInvokedCommand e){
      }
    } catch (JSONException e){
    }
    
  }
}
