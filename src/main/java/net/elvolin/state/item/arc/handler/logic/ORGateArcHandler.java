/*
 * The condition holds when at least one of inputs A and B is powered, listed as the three powered
 * combinations.
 */
package net.elvolin.state.item.arc.handler.logic;

public class ORGateArcHandler extends LogicGateArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		if(this.twoStateEvaluation(true, false) ||
				this.twoStateEvaluation(false, true) ||
				this.twoStateEvaluation(true, true)) {
			return true;
		}else {
			return false;
		}
	}

}
