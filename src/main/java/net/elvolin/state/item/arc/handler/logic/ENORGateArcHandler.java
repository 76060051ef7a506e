/*
 * The condition holds when inputs A and B are in the same state, either both powered or both
 * unpowered.
 */
package net.elvolin.state.item.arc.handler.logic;

public class ENORGateArcHandler extends LogicGateArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		if(this.twoStateEvaluation(false, false) ||
				this.twoStateEvaluation(true, true)) {
			return true;
		}else {
			return false;
		}
	}

}
