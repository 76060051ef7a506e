/*
 * Keeps an NPC in CORE.IDLE for a set time and then returns a configured end state, which defaults
 * to CORE.IDLE. The time is either a fixed number or a random definition that is re-rolled every
 * time the idle period ends.
 */
package net.elvolin.state.character.behavior.core;

import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.behavior.BaseBehavior;
import net.elvolin.util.FastMath;

import org.json.JSONException;
import org.json.JSONObject;

public class IdleBehavior extends BaseBehavior{
	protected JSONObject			randomDuration = null;
	protected long					maxDuration	= 0;
	protected long					curDuration	= 0;
	/**
	 * Behavior state id, not a name; dumpState uses it as an index into the world's state name
	 * array.
	 */
	protected int					endState	= 0;
	
	protected static final String[]	triggerStates = new String[]{
		"CORE.IDLE",
	};
	
	public IdleBehavior(NonPlayerCharacter n) {
		super(n);
		
		this.endState = State.instance().getWorld().getBehaviorState("CORE.IDLE");
	}

	@Override
	protected String[] getTriggerStates() {
		return triggerStates;
	}
	
	@Override
	public String[] dumpState() {
		return new String[]{
			"End State: " + State.instance().getWorld().getBehaviorStates()[this.endState],
			"Idling: " + (this.maxDuration > 0 ? "true, " + this.curDuration + "/" + this.maxDuration : "false")
		};
	}

	@Override
	public void setParameter(String key, Object value) {
		if("duration".equals(key)) {
			if(value instanceof JSONObject) {
				//random
				try {
					// The definition is kept before rolling so handle can re-roll later, even if
					// this first roll throws.
					this.randomDuration = (JSONObject)value;
					
					this.maxDuration = FastMath.valueFromRandomDefinition(this.randomDuration);
				} catch (Exception e) {
				}
			} else {
				this.maxDuration = (int)value;
			}
		} else if("endState".equals(key)) {
			this.endState = State.instance().getWorld().getBehaviorState((String)value);
		}
		
		this.params.put(key,value);
	}
	
	@Override
	public String getName() {
		return "Idle";
	}

	@Override
	public String getDescription() {
		return "Default idle behavior.";
	}

	@Override
	public void stateHasChanged(int before, int after) {
		//cares not
	}

	@Override
	public int handle(long delta) {
		// With no duration set, the NPC idles indefinitely and never reaches endState.
		if(this.maxDuration > 0) {
			this.curDuration += delta;
			
			if(this.curDuration > this.maxDuration) {
				if(this.randomDuration != null) {
					try {
						// A failed re-roll keeps the previous duration.
						this.maxDuration = FastMath.valueFromRandomDefinition(this.randomDuration);
					} catch (JSONException e) {
					}
				}
				
				this.curDuration = 0;
				
				return this.endState;
			}
		}
		
		return State.instance().getWorld().getBehaviorState("CORE.IDLE");
	}
}
