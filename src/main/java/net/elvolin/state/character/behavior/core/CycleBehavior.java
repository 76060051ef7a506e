/*
 * Steps an idle NPC through a configured list of behavior state names, one step each time the
 * transition duration elapses. Between steps it keeps returning CORE.IDLE, which is also its
 * trigger state. Another component can redirect the next step by setting the JUMP_TO_STATE context
 * variable to a state name or an index.
 */
package net.elvolin.state.character.behavior.core;

import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.behavior.BaseBehavior;

import org.json.JSONArray;
import org.json.JSONException;

public class CycleBehavior extends BaseBehavior{
	/**
	 * Context variable read once per transition and then cleared.
	 */
	public static final String				JUMP_TO_STATE	= "CORE.CYCLE.JUMP.TO.STATE";
	
	protected long							maxDuration		= 0;
	protected long							curDuration		= 0;
	/**
	 * -1 means no step taken yet; the first transition increments it to 0.
	 */
	protected int							curState		= -1;
	
	protected JSONArray						cycleStates;
	
	protected static final String[]	triggerStates = new String[]{
		"CORE.IDLE",
	};
	
	public CycleBehavior(NonPlayerCharacter n) {
		super(n);
	}

	@Override
	protected String[] getTriggerStates() {
		return triggerStates;
	}
	
	@Override
	public String[] dumpState() {
		String[] curStateStr;
		
		try {
			// While curState is still -1, getString throws and the NONE text is shown.
			curStateStr = new String[]{"Current State: " + this.cycleStates.getString(this.curState)};
		} catch (JSONException e) {
			curStateStr = new String[]{"Current State: NONE"};
		}
		
		return new String[]{
			curStateStr[0],
			"Transition Duration: " + this.maxDuration,
			"Current Duration: " + this.curDuration
		};
	}

	@Override
	public void setParameter(String key, Object value) {
		if("transitionDuration".equals(key)) {
			// curDuration starts at the full duration so the first handle call with any positive
			// delta transitions at once.
			this.curDuration = this.maxDuration = (int)value;
		}
		
		if("cycleStates".equals(key)) {
			this.cycleStates = (JSONArray)value;
		}
		
		this.params.put(key,value);
	}
	
	@Override
	public String getName() {
		return "Cycle";
	}

	@Override
	public String getDescription() {
		return "Default cycle behavior.";
	}

	@Override
	public void stateHasChanged(int before, int after) {
		//does not care
	}

	@Override
	public int handle(long delta) {
		if(this.maxDuration > 0) {
			this.curDuration += delta;
			
			if(this.curDuration > this.maxDuration) {
				this.curDuration = 0;
				
				// Advances first; a jump request below overrides this default next index.
				++this.curState;
				
				if(this.npc.hasBehaviorContextVariable(CycleBehavior.JUMP_TO_STATE)) {
					Object curStateVar = this.npc.getBehaviorContextVariable(CycleBehavior.JUMP_TO_STATE);
					
					if(curStateVar instanceof String) {
						for(int i = 0; i < this.cycleStates.length(); i++) {
							try {
								if(this.cycleStates.getString(i).equals(curStateVar)) {
									this.curState = i;
									
									break;
								}
							} catch(Exception e) {}								
						}
					} else if (curStateVar instanceof Integer) {
						this.curState = (int)curStateVar;
					}
					
					this.npc.setBehaviorContextVariable(CycleBehavior.JUMP_TO_STATE,null);
				}
				
				// Wraps past the end back to 0 and also catches a bad jump index, for example
				// index 5 in a three-entry list.
				if(this.curState >= this.cycleStates.length() || this.curState < 0) {
					this.curState = 0;
				}
				
				try {
					return State.instance().getWorld().getBehaviorState(this.cycleStates.getString(this.curState));
				} catch (JSONException e) {
				}
			}
		}
		
		// Reached between transitions or when the state name cannot be read.
		return State.instance().getWorld().getBehaviorState("CORE.IDLE");
	}
}
