/*
 * Charged tool spell that, once charging completes, checks stamina, records a cast metric for
 * players, queues a performed-action request and one apply-effect request per target effect, then
 * dispels one modifier from the target. How the actor relates to the target decides which kind is
 * removed: for the actor itself or a party member a debuff goes, for anyone else a buff. Any
 * exception thrown along the way ends the method quietly, and requests already queued stay queued.
 */
package net.elvolin.command.core.spell;

import java.util.Collection;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.action.BaseChargedAction;

final class ToolSpellChargedAction extends BaseChargedAction {
	private CommandProperties commandProperties;
	
	public ToolSpellChargedAction(CommandProperties commandProperties, Item item) {
		super(item,"TOOL");
		
		this.commandProperties = commandProperties;
	}
	
	@Override
	public final void actionInterrupted() {}
	
	@Override
	public final void actionFullyCharged() {
		try {
			Character actor=commandProperties.getCharacter("actor");
			Character target=commandProperties.getCharacter("target");
			
			BaseModifier dispellTarget=null;
			
			// 0 when the target is the actor itself or a party member, 1 otherwise
			int targetType=1;
			
			// Only a player actor can count as friendly; a non-player actor always leaves
			// targetType at 1, so it strips a buff even when it targets itself.
			if(actor instanceof PlayerCharacter && (actor==target || ((PlayerCharacter)actor).isInPartyWith(target))) targetType=0;
	
	    	// Unlike the interrupt spell, there is no spell-type, recharge or weapon-use check
	    	// here; stamina is the only gate before the cast is recorded.
	    	if(!actor.getCharacterStats().satisfiesStaminaRequirement(getItem(),0,true)) return;
	    	
			if(actor instanceof PlayerCharacter) {
				((PlayerCharacter)actor).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.CAST",getItem().getItemId());
	    	}
			
			try {
	    		CommandProperties cp=new CommandProperties();
	    		
	    		cp.setCharacter("character",actor);
	    		cp.setItem("item",getItem());
	    		cp.setString("actionType","TOOL");
				// Uses the tool recharge, not the weapon recharge, to decide whether a recharge is
				// requested.
				cp.setBoolean("triggerRecharge",getItem().getToolRecharge()>0);
	    		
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
			
			// Takes the first dispellable modifier in listing order. For targetType 0 it must be
			// a TYPE_DEBUFF, otherwise a TYPE_BUFF, so each cast removes at most one modifier.
			for(BaseModifier mod : target.getCharacterStats().listModifiers()) {
	            if(!mod.isDispellable()) continue;
	            
	            if(targetType!=0) {
	            	if(mod.getType()!=BaseModifier.TYPE_BUFF) continue;
	            	
	            	dispellTarget=mod;
	            } else {
	            	if(mod.getType()!=BaseModifier.TYPE_DEBUFF) continue;
	                	
	            	dispellTarget=mod;
	            }
	            
	        	break;
	        }
	        
	        // Finding no matching modifier ends the cast, but the performed-action and effect
	        // requests have already been queued by this point.
	        if(dispellTarget==null) return;
	        
	        // The modifier is expired by its id, with the actor passed as the second argument.
	        target.getCharacterStats().expireModifier(dispellTarget.getId(),actor);
		} catch(Exception e) {
			return;
		}
	}
}
