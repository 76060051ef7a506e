/*
 * Turns an NPC to a fixed orientation in one step and immediately hands off to a completion state,
 * CORE.IDLE by default. The state that triggers it can be replaced through the state parameter.
 */
package net.elvolin.state.character.behavior.core;

import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.behavior.BaseBehavior;

public class FaceDirectionBehavior extends BaseBehavior{
	private static final String[]	defaultTriggerStates = new String[]{
		"CORE.FACE.DIRECTION",
	};
	
	protected int					direction 	= 0;
	protected String				state		= "CORE.FACE.DIRECTION";
	protected String				completionState		= "CORE.IDLE";
	
	/**
	 * Set only by the state parameter; while null, the default trigger list applies.
	 */
	private String[]				stateTriggerStates;
	
	public FaceDirectionBehavior(NonPlayerCharacter n) {
		super(n);
	}

	@Override
	protected String[] getTriggerStates() {
		if(this.stateTriggerStates != null) {
			return this.stateTriggerStates;
		} 
		
		return FaceDirectionBehavior.defaultTriggerStates;
	}
	
	@Override
	public String[] dumpState() {
		return new String[]{
		};
	}

	@Override
	public void setParameter(String key, Object value) {
		if("direction".equals(key)) {
			this.direction = (int)value;
		}
		
		if("state".equals(key)) {
			this.state = (String)value;
			// The override is assigned before reinitStates, since getTriggerStates returns it.
			this.stateTriggerStates = new String[]{this.state};
			
			this.reinitStates();
		}
		
		if("completionState".equals(key)) {
			this.completionState = (String)value;
		}
		
		this.params.put(key,value);
	}
	
	@Override
	public String getName() {
		return "Face Direction";
	}

	@Override
	public String getDescription() {
		return "Causes the NPC to face a certain direction.";
	}

	@Override
	public void stateHasChanged(int before, int after) {
		//cares not
	}

	@Override
	public int handle(long delta) {
		if(this.npc.getOrientation() != this.direction) {
			this.npc.setOrientation(this.direction);
		}
		
		// Returns the completion state on the same call, so the behavior lasts a single handle
		// call.
		return State.instance().getWorld().getBehaviorState(this.completionState);
	}
}
