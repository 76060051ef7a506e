/*
 * Exception naming the classes of two values that compare cannot order; both values must be
 * non-null.
 */
package net.elvolin.state.item.arc.handler.information.ex;

public class UncomparableException extends Exception {

	public UncomparableException(Object a, Object b) {
		super("Objects of classes "+a.getClass().getCanonicalName()+" and "+b.getClass().getCanonicalName()+" cannot be compared!");
	}

}
