/*
 * The condition holds unless inputs A and B are both powered.
 */
package net.elvolin.state.item.arc.handler.logic;

public class NANDGateArcHandler extends LogicGateArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		if(this.twoStateEvaluation(true, true)) {
			return false;
		}else {
			return true;
		}
	}

}
