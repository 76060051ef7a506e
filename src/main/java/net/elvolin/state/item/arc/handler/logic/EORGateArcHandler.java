/*
 * The condition holds when exactly one of inputs A and B is powered, checked as the two mixed
 * cases.
 */
package net.elvolin.state.item.arc.handler.logic;

public class EORGateArcHandler extends LogicGateArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		if(this.twoStateEvaluation(true, false) ||
				this.twoStateEvaluation(false, true)) {
			return true;
		}else {
			return false;
		}
	}

}
