/*
 * The output condition holds only when inputs A and B are both powered.
 */
package net.elvolin.state.item.arc.handler.logic;

public class ANDGateArcHandler extends LogicGateArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		return this.twoStateEvaluation(true, true);
	}

}
