/*
 * The condition holds only when neither input A nor input B is powered.
 */
package net.elvolin.state.item.arc.handler.logic;

public class NORGateArcHandler extends LogicGateArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		return this.twoStateEvaluation(false, false);
	}

}
