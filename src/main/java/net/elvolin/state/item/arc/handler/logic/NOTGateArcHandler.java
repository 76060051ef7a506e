/*
 * The condition holds when input A is unpowered; input B is ignored.
 */
package net.elvolin.state.item.arc.handler.logic;

public class NOTGateArcHandler extends LogicGateArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		return this.singleStateEvaluation(false);
	}

}
