/*
 * Charged weapon action for an interrupt spell. Once charging completes, it checks the item and
 * the actor's state and records a cast metric for players. It then queues a performed-action
 * request and one apply-effect request per target effect, and finally breaks the target's own
 * charge if the target is within weapon range in the same instance. Actor and target are read from
 * the command properties given at construction, and an interrupted charge does nothing. If a
 * queued request throws one of the caught exceptions, it is ignored and the later steps still run.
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

final class DirectInterruptAction extends BaseChargedAction {
	private CommandProperties commandProperties;
	
	public DirectInterruptAction(CommandProperties commandProperties, Item item) {
		// Passes "WEAPON" as the action type to the base charged action; the performed-action
		// request below reports the same type.
		super(item,"WEAPON");
		
		this.commandProperties = commandProperties;
	}
	
	@Override
	public final void actionInterrupted() {}
	
	@Override
	public final void actionFullyCharged() {
		Character actor=commandProperties.getCharacter("actor");
		Character target=commandProperties.getCharacter("target");
		
		// Stops unless the item is a spell of type MODIFIER.INTERRUPT; the null check comes first
		// so the later getItem() calls never see null.
		if(getItem()==null || !(getItem().isSpell() && "MODIFIER.INTERRUPT".equals(getItem().getItemSpellType()))) return;
		
		// Next, in order, the item must not be recharging, must be in use as a weapon and must
		// meet the stamina requirement; failing any of them ends the cast with nothing queued.
		if(actor.getCharacterStats().isRecharging(getItem())) return;
		
    	if(!actor.getCharacterStats().itemUsedAsWeapon(getItem())) return;
    	
    	if(!actor.getCharacterStats().satisfiesStaminaRequirement(getItem(),1,true)) return;
    	
		if(actor instanceof PlayerCharacter) {
			((PlayerCharacter)actor).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.CAST",getItem().getItemId());
    	}
		
		try {
    		CommandProperties cp=new CommandProperties();
    		
    		cp.setCharacter("character",actor);
    		cp.setItem("item",getItem());
    		cp.setString("actionType","WEAPON");
			// A recharge is requested only when the weapon recharge is positive; a recharge of 0
			// gives false.
			cp.setBoolean("triggerRecharge",getItem().getWeaponRecharge()>0);
    		
    		State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED",cp);
		} catch(CommandNotSupportedException cnse) {
		} catch(IsNotServerInvokedCommand inservai) {}
    		
        if(getItem().hasTargetEffects()) {
        	try {
        		for(int i=0;i<getItem().getTargetEffectCount();i++) {
	    			CommandProperties cp=new CommandProperties();
	    			
	    			cp.setCharacter("character",target);
	    	    	cp.setString("effect",getItem().getTargetEffectClass(i));
	    	    	cp.setString("initData",getItem().getTargetEffectInitData(i).toString());
	    	    	State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.APPLY.EFFECT",cp);
				}
        	} catch(CommandNotSupportedException cnse) {
        	} catch(IsNotServerInvokedCommand inservai) {}
        }
        
        // The interrupt lands only on a different, non-null target in the same instance whose
        // squared distance is at most the squared weapon range; with range 4, a squared distance
        // of 16 passes and 17 fails.
        if(target!=null && actor!=target && actor.getInstanceId()==target.getInstanceId() && FastMath.distanceSquared(actor.getLocation(),target.getLocation(),
        		State.instance().getWorld().getInstance(actor.getInstanceId()).getTerrain().getSize())
        			<=Math.pow(getItem().getWeaponRange(),2)) {
        	target.getCharacterStats().itemChargeInterrupted();
        }
	}
}
