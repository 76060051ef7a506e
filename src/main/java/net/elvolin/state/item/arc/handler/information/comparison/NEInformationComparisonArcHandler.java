/*
 * Enables output when the two input values differ by equals rather than by compare, so Integer 1
 * and Long 1 count as different. Exactly one missing input counts as a difference, while two
 * missing inputs give false.
 */
package net.elvolin.state.item.arc.handler.information.comparison;

public class NEInformationComparisonArcHandler extends InformationComparisonArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		Object a = this.valueOfInputA();
		Object b = this.valueOfInputB();
		
		if(a == null && b == null) {
			return false;
		}else if(a == null && b != null) {
			if(!b.equals(a)) {
				return true;
			}else {
				return false;
			}
		}else if(a != null && b == null) {
			if(!a.equals(b)) {
				return true;
			}else {
				return false;
			}	
		}else {
			if(!a.equals(b)) {
				return true;
			}else {
				return false;
			}
		}
	}

}
