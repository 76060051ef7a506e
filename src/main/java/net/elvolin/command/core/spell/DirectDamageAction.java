/*
 * Completes a charged direct-damage spell. Once the charge is full it checks range and spell type.
 * It then queues an action-performed broadcast, one effect request per target effect and an
 * optional sound, and finally hands the hit to the target's stats through attacked. Actor and
 * target come from the properties given at construction but are read only when the charge
 * finishes, so they reflect whatever those properties hold at that moment.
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
import net.elvolin.util.FastMath;

final class DirectDamageAction extends BaseChargedAction {
  
  private CommandProperties properties;
  
  public DirectDamageAction(CommandProperties properties, Item item){
    super(item,"WEAPON");
    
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
    
    // Requires a distinct, non-null target in the actor's instance whose squared distance is
    // within the squared weapon range. With range 5, a target 4 away gives 16 <= 25 and passes,
    // while one 6 away gives 36 and is dropped; comparing squares avoids a square root.
    if(!(target!=null && 
        actor!=target &&
        (actor.getInstanceId()==target.getInstanceId() && 
        FastMath.distanceSquared(actor.getLocation(),target.getLocation(),State.instance().getWorld().getInstance(actor.getInstanceId()).getTerrain().getSize())<=Math.pow(getItem().getWeaponRange(),2)))) return;
    
    if(getItem().isSpell() && "DIRECT.DAMAGE".equals(getItem().getItemSpellType())){
      if(actor.getCharacterStats().isRecharging(getItem())) return;
      
      if(!actor.getCharacterStats().itemUsedAsWeapon(getItem())){
        return;
      }
      
      if(!actor.getCharacterStats().satisfiesStaminaRequirement(getItem(),1,true)){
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
        cProps.setString("actionType",        "WEAPON");
        // Recharge is only triggered when the weapon has a recharge time, so a recharge of 0 sends
        // false.
        cProps.setBoolean("triggerRecharge",  (getItem().getWeaponRecharge()>0));
        
        State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED",cProps);
      } catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
      }
      
      // apply per-target effects, if any
      if(getItem().hasTargetEffects()){
        // The try wraps the whole loop, so a failure queuing one effect skips the remaining
        // effects.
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
      
      if(getItem().hasSoundEffect()){
        try{
          CommandProperties aProps = new CommandProperties();
          
          aProps.setInstance("instance",State.instance().getWorld().getInstance(target.getInstanceId()));
          aProps.setPoint("location",target.getLocation());
          aProps.setAudioDefinition("audio",getItem().getSoundEffect());
          
          State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND",aProps);
        } catch(CommandNotSupportedException | IsNotServerInvokedCommand e){}
      }
      
      // Runs last, after the broadcast, effects and sound have been queued.
      target.getCharacterStats().attacked(actor,getItem());
    }
  }
}
