/*
 * Handles the dispel-modifier spell command. A client request supplies an inventory slot and a
 * target, which handle(CommandRequest) resolves into actor, target and spell item and hands to
 * handle(CommandProperties). That handler checks the actor and target states, spell knowledge,
 * recharge and range. It then runs a ToolSpellChargedAction immediately or passes it to the
 * actor's stats to charge. Unlike the apply command, it places no modifier-type restrictions on
 * the target.
 */
package net.elvolin.command.core.spell;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.util.FastMath;

public class ModifierDispelCommand extends Command implements IServerInvokedCommand {

  protected Response iRes ;
  
  @Override
  public String getCommandId() {
    return "CORE.COMMAND.SPELL.MODIFIER.DISPEL";
  }

  @Override
  public String getName() {
    return "Dispel Modifier (Buff/Debuff) Spell";
  }

  @Override
  public String getDescription() {
    return "Triggers a buff / debuff dispel.";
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

  @Override
  public void handle(CommandProperties properties) {
    try{
      CommandProperties  cProps     = new CommandProperties();
      Character          actor      = properties.getCharacter("actor");
      Character          target     = properties.getCharacter("target");
      Item               spell      = properties.getItem("spell");
      
      if(!canPerformAction(actor)){
        return;
      }
      
      if(!canPerformActionOn(target)){
        return;
      }
      
      if(actor==null || spell==null) return;
      
      if(!actor.knowsSpell(spell.getItemId())){
        return;
      }
      
      if(actor.getCharacterStats().isRecharging(spell)){
        return;
      }
      
      // A squared distance beyond the squared tool range ends the cast; with range 4, a squared
      // distance of 17 exceeds 16 and returns.
      if(FastMath.distanceSquared(actor.getLocation(),target.getLocation(),State.instance().getWorld().getInstance(actor.getInstanceId()).getTerrain().getSize())>Math.pow(spell.getToolRange(),2)){
        return;
      }

      cProps.setCharacter("actor",actor);
      cProps.setCharacter("target",target);
      
      ToolSpellChargedAction action = new ToolSpellChargedAction(cProps,spell);
      
      if(spell.getToolCharge()==0){
        action.actionFullyCharged();
      } else {
        actor.getCharacterStats().itemChargeInitiated(action);
      }
    } catch (Exception e){
      return;
    }
  }

  @Override
  public void handle(CommandRequest request) {
    try{
      CommandProperties  cProps    = new CommandProperties();

      // read returns a single byte as the slot index; the target's data is read from the same
      // stream after it.
      int      slotIdx     = request.getData().read();
      Character actor      = request.getOrigin().getAccount().getActiveCharacter();
      Character target     = Character.getCharacterFromData(request.getData(),actor.getInstanceId());
      
      // Spells are taken from the actor's inventory with slot type 2, the same type the assign
      // action uses when removing consumed items.
      ItemInstance       spellItem = actor.getInventoryItem(slotIdx,2);
      
      cProps.setCharacter("actor", actor);
      cProps.setCharacter("target",target);
      
      cProps.setItem("spell", spellItem.getItemDef());
      
      handle(cProps);
    } catch(Exception e){
      return;
    }
  }
}
