/*
 * Handles the apply-modifier spell command in two modes, chosen by the "complete" flag. A client
 * request is decoded into actor, target and spell item and passed to the property-based handler.
 * That handler validates the cast and either fires a ModifierApplyChargedAction at once or starts
 * its charge; the action checks stamina and applies the modifier to the target. When called with
 * "complete" set and a modifier, the handler instead serialises the modifier's character and state
 * and sends them to the relevant players. The iRes field carries the internal response between
 * that broadcast and getCommandLength.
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
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.action.BaseChargedAction;
import net.elvolin.util.FastMath;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifierApplyCommand extends Command implements IServerInvokedCommand {

  protected Response iRes ;
  
  @Override
  public String getCommandId() {
    return "CORE.COMMAND.SPELL.MODIFIER.APPLY";
  }

  @Override
  public String getName() {
    return "Apply Modifier (Buff/Debuff) Spell";
  }

  @Override
  public String getDescription() {
    return "Triggers a buff / debuff spell.";
  }

  @Override
  public boolean hasClientSide() {
    return true;
  }
  

  /**
   * Depends on iRes, which only the broadcast branch of handle assigns, so it reflects the most
   * recent broadcast.
   */
  @Override
  public int getCommandLength() {
    return(
        this.iRes.length()
    );
  }

  @Override
  public void handle(CommandProperties properties) {
            
    if(properties.getBoolean("complete",false)){
      try{
        BaseModifier modifier  = properties.getModifier("modifier");
        Character    character = modifier.getCharacterStats().getCharacter();
        
        iRes = initializeInternalResponse();
        
        // The payload is the character data followed by the modifier's own bytes; those bytes are
        // then copied into the outgoing response.
        Character.characterToData(iRes.out,character);
        iRes.out.write(modifier.toBytes());
        
        Response res = initializeResponse();
        res.out.write(iRes.bytes());
        
        for(PlayerCharacter player:State.instance().listActiveCharacters()){
          // A player receives the message if they share the character's instance, or, when the
          // character is a player, if they are in its party. A player meeting both conditions
          // still gets a single message.
          if((character instanceof PlayerCharacter && player.isInPartyWith(character)) ||
              player.getInstanceId() == character.getInstanceId()){
            player.getAccount().getConnection().sendMessage(res.bytes(),0,res.length());
          }
        }
      } catch(Throwable t){
        // Any failure, checked or not, propagates out of handle unchanged, rather than being
        // swallowed as it is in the cast path below.
        throw rethrow(t);
      }
      
      return;
    }
        
    try{
      CommandProperties  cProps     = new CommandProperties();
      Character          actor      = properties.getCharacter("actor");
      Character          target     = properties.getCharacter("target");
      Item               spell      = properties.getItem("spell");
      
      JSONObject modifierDef = State.instance().getWorld().getModifierDefinitions().getModifierDef(spell.getToolDef().getString("modifier"));
      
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
      
      if(FastMath.distanceSquared(actor.getLocation(),target.getLocation(),State.instance().getWorld().getInstance(actor.getInstanceId()).getTerrain().getSize())>Math.pow(spell.getToolRange(),2)){
        return;
      }
      
      if(actor instanceof PlayerCharacter){
        // For player actors, type 1, type 2 on an undead target and type 3 on a living target may
        // not be cast on oneself or a party member.
        if((modifierDef.getInt("type")==1 ||
            (modifierDef.getInt("type")==2 &&  target.isUndead()) ||
            (modifierDef.getInt("type")==3 && !target.isUndead())) &&
            ((actor==target) || ((PlayerCharacter)actor).isInPartyWith(target))){
          return;
        }
        
        // Conversely, type 0, type 2 on a living target and type 3 on an undead target may only be
        // cast on oneself or a party member.
        if((modifierDef.getInt("type")==0 ||
            (modifierDef.getInt("type")==2 && !target.isUndead()) ||
            (modifierDef.getInt("type")==3 &&  target.isUndead())) &&
            ((actor!=target) && !((PlayerCharacter)actor).isInPartyWith(target))){
          return;
        }
      }

      cProps.setCharacter("actor",actor);
      cProps.setCharacter("target",target);
      
      ModifierApplyChargedAction action = new ModifierApplyChargedAction(cProps,spell);
      
      // A charge time of 0 applies the modifier immediately; otherwise the action is handed to the
      // actor's stats to be charged.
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

      // The first byte of the request is the inventory slot index; the target's data follows and
      // is resolved within the actor's instance.
      int      slotIdx     = request.getData().read();
      Character actor      = request.getOrigin().getAccount().getActiveCharacter();
      Character target     = Character.getCharacterFromData(request.getData(),actor.getInstanceId());
      
      ItemInstance       spellItem = actor.getInventoryItem(slotIdx,2);
      
      cProps.setCharacter("actor", actor);
      cProps.setCharacter("target",target);
      
      cProps.setItem("spell", spellItem.getItemDef());
      
      handle(cProps);
    } catch(Exception e){
      return;
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static class ModifierApplyChargedAction extends BaseChargedAction {
        
    private CommandProperties properties;
    
    public ModifierApplyChargedAction(CommandProperties properties, Item item){
      super(item,"TOOL");
      
      this.properties = properties;
    }

    @Override
    public void actionInterrupted() {
    }

    @Override
    public void actionFullyCharged() {
      if(!this.properties.getCharacter("actor").getCharacterStats().satisfiesStaminaRequirement(getItem(),0,true)){
        return;
      }
      
      Character target   = this.properties.getCharacter("target");
      String    modifier = getModifierId();
      
      if(properties.getCharacter("actor") instanceof PlayerCharacter){
        ((PlayerCharacter)properties.getCharacter("actor")).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.CAST",getItem().getItemId());
      }
      
      target.getCharacterStats().applyModifier(modifier, properties.getCharacter("actor"));
    }
    
    /**
     * Returns null when the tool definition has no string "modifier" entry.
     */
    public String getModifierId(){
      try{
        return getItem().getToolDef().getString("modifier");
      } catch (JSONException e){
        return null;
      }
    }
  }
}
