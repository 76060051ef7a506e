/*
 * Fires a configured triggered action for an NPC in the CORE.DEATH state, passing the NPC as actor
 * and, when known, a target. The target is the character in KILLED.BY, or failing that the
 * AGGRO.CHAR left by the aggro behavior.
 */
package net.elvolin.state.character.behavior.core;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.behavior.BaseBehavior;
import net.elvolin.state.character.trigger.ITriggeredAction;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

public class DeathBehavior extends BaseBehavior{
	protected int				currentState;
	
	protected ITriggeredAction	triggeredAction		= null;
	
	protected Instance			instance;
	
	protected static final String[]	triggerStates = new String[]{
		"CORE.DEATH",
	};
	
	public DeathBehavior(NonPlayerCharacter n) {
		super(n);
		
		this.instance = State.instance().getWorld().getInstance(n.getInstanceId());
	}

	@Override
	protected String[] getTriggerStates() {
		return triggerStates;
	}
	
	@Override
	public String[] dumpState() {
		return new String[]{
		};
	}

	@Override
	public void setParameter(String key, Object value) {		
		// The action is built from its JSON definition; any failure leaves it null, so handle
		// fires nothing.
		if("triggeredAction".equals(key)) {
			try {
				this.triggeredAction = (ITriggeredAction)State.makeObjectFromJSONDefinition((JSONObject)value);
			} catch(Exception e) {
			}
		}
		
		this.params.put(key,value);
	}
	
	@Override
	public String getName() {
		return "Death Trigger";
	}

	@Override
	public String getDescription() {
		return "Causes the NPC to trigger an action when they die.";
	}

	@Override
	public void stateHasChanged(int before, int after) {
		//cares not
	}

	/**
	 * Fires the action on each call while this behavior runs.
	 */
	@Override
	public int handle(long delta) {
		//basically, we know the NPC has been killed, and we need whomever did it in here somehow.
		CommandProperties trigArgs = new CommandProperties();
				
		trigArgs.setCharacter("actor",this.npc);
		
		// KILLED.BY takes priority over AGGRO.CHAR; with neither set, the action receives no
		// target at all.
		if(this.npc.getBehaviorContextVariable("KILLED.BY") != null) {
			trigArgs.setCharacter("target",(net.elvolin.state.character.Character)this.npc.getBehaviorContextVariable("KILLED.BY"));
		} else if(this.npc.getBehaviorContextVariable("AGGRO.CHAR") != null) {
			trigArgs.setCharacter("target",(net.elvolin.state.character.Character)this.npc.getBehaviorContextVariable("AGGRO.CHAR"));
		}
		
		if(this.triggeredAction != null) {
			this.triggeredAction.fire(this.npc,trigArgs);
		}
		
		return this.currentState;
	}
	
}
