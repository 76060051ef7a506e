/*
 * Lets the inherited logic-gate evaluation decide whether the relay passes a pulse, then mirrors
 * that decision into the "on"/"off" state.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.state.item.arc.ArcPulse;
import net.elvolin.state.item.arc.handler.logic.LogicGateArcHandler;

/**
 * Relays only supply arcs under the specified conditions.
 */
public class RelayArcHandler extends LogicGateArcHandler implements IArcHandler{
	@Override
	public boolean conditionSatisfiedByInputs(){
		return singleStateEvaluation(true);
	}
	
	@Override
	public boolean stepOutRequest(ArcPulse pulse, int from){
		boolean satisfied = super.stepOutRequest(pulse, from);
		
		if(satisfied){
			// The literal comes first, so a null current state is treated as a mismatch rather
			// than throwing.
			if("off".equals(pii.getCurrentState())){
				pii.setCurrentState("on");
			}
		}
		else{
			if("on".equals(pii.getCurrentState())){
				pii.setCurrentState("off");
			}
		}
		
		return satisfied;
	}
}
