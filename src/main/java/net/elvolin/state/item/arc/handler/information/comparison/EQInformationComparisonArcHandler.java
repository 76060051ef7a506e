/*
 * Enables output only when both inputs carry values that the shared compare ranks equal. For
 * example, Integer 5 and Double 5.0 become Long 5 against 5.0 and count as equal.
 */
package net.elvolin.state.item.arc.handler.information.comparison;

import net.elvolin.state.item.arc.handler.information.ex.UncomparableException;

public class EQInformationComparisonArcHandler extends InformationComparisonArcHandler {

	@Override
	public boolean conditionSatisfiedByInputs() {
		Object a = this.valueOfInputA();
		Object b = this.valueOfInputB();
		
		if(a == null && b == null) {
			return false;
		}else if(a == null && b != null) {
			return false;
		}else if(a != null && b == null) {
			return false;
		}else {
			// A missing input gives false rather than an error, and so does a pair compare cannot
			// order, such as a String against a number.
			try {
				if(InformationComparisonArcHandler.compare(a, b)==0) {
					return true;
				}else {
					return false;
				}
			}catch(UncomparableException ue) {
				return false;
			}
		}
	}

}
