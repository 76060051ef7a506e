/*
 * Completes a charged direct-heal spell. After range, type, recharge and tool-use checks, it
 * decides whether the heal is inverted from the spell school and the target's undead status. It
 * then queues an action-performed broadcast and per-target effect requests, and changes the
 * target's health by a rolled healing amount. Inverted casts subtract that amount instead of
 * adding it.
 */
package net.elvolin.command.core.spell;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.action.BaseChargedAction;
import net.elvolin.util.FastMath;

import org.json.JSONException;

final class DirectHealAction extends BaseChargedAction {
  
  private CommandProperties properties;
  
  public DirectHealAction(CommandProperties properties, Item item){
    super(item,"TOOL");
    
    this.properties = properties;
  }

  @Override
  public final void actionInterrupted() {
  }

  @Override
  public final void actionFullyCharged() {
    Character actor  = properties.getCharacter("actor");
    Character target = properties.getCharacter("target");
    
    if(getItem()==null) return;
    
    // Self-casts skip the instance and range tests. Any other target must share the actor's
    // instance and lie within the squared tool range; for example, range 3 allows a squared
    // distance up to 9.
    if(!(
        actor==target || 
        (actor.getInstanceId()==target.getInstanceId() && 
        FastMath.distanceSquared(actor.getLocation(),target.getLocation(),State.instance().getWorld().getInstance(actor.getInstanceId()).getTerrain().getSize())<=Math.pow(getItem().getToolRange(),2)))) return;
    
    if(getItem().isSpell() && "DIRECT.HEAL".equals(getItem().getItemSpellType())){
      if(actor.getCharacterStats().isRecharging(getItem())) return;
      
      if(!actor.getCharacterStats().itemUsedAsTool(getItem())){
        return;
      }
      
      // light spells harm the undead, shadow spells harm the living
      boolean invertHealing = 
          ("LIGHT".equals(getItem().getItemSpellSchool()) &&  target.isUndead()) || 
          ("SHADOW".equals(getItem().getItemSpellSchool()) && !target.isUndead());
      
      // Only a normal heal on a full-health target is abandoned; an inverted cast still goes ahead
      // at full health. This return comes before the stamina check.
      if(!invertHealing && target.getCharacterStats().getCurrentHealth()==target.getCharacterStats().getMaximumHealth()){
        return;
      }
      
      if(!actor.getCharacterStats().satisfiesStaminaRequirement(getItem(),0,true)){
        return;
      }
      
      if(actor instanceof PlayerCharacter){
        ((PlayerCharacter)actor).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.CAST",getItem().getItemId());
      }
      
      try{
        // inform everyone around of the action
        CommandProperties cProps = new CommandProperties();
        
        cProps.setCharacter("character",      actor);
        cProps.setItem("item",                getItem());
        cProps.setString("actionType",        "TOOL");
        // False when the tool has a recharge time of 0.
        cProps.setBoolean("triggerRecharge",  (getItem().getToolRecharge()>0));
        
        State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED",cProps);
      } catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
      }
      
      // apply per-target effects, if any
      if(getItem().hasTargetEffects()){
        // One failing effect request aborts the rest of the loop.
        try{
          for(int i=0;i<getItem().getTargetEffectCount();i++){
            CommandProperties cProps = new CommandProperties();
            
            cProps.setCharacter("character",target);
            cProps.setString("effect",      getItem().getTargetEffectClass(i));
            cProps.setString("initData",    getItem().getTargetEffectInitData(i).toString());
            
            State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.APPLY.EFFECT",cProps);
          }
        } catch (CommandNotSupportedException | IsNotServerInvokedCommand e){ }
      }
      
      try{
        // The base value is rolled from the tool definition's "value" object and then adjusted by
        // the actor's stats. If "value" is absent or malformed, JSONException is thrown and no
        // health changes, even though the broadcast and effects were already queued.
        int healing = actor.getCharacterStats().getHealingAmount(FastMath.valueFromRandomDefinition(getItem().getToolDef().getJSONObject("value")),2,new CharacterItemUse(actor,getItem()));
        
        // For example, a healing amount of 12 becomes -12 when a LIGHT spell hits an undead
        // target.
        target.getCharacterStats().modifyHealth((invertHealing?-healing:healing),2,new CharacterItemUse(actor,getItem()));
      } catch (JSONException e){
      } 
    }
  }
}
