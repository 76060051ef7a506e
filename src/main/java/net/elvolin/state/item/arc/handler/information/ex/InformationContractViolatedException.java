/*
 * Exception whose message names the handler's class and the rejected update. Building it with a
 * null update throws NullPointerException from toString.
 */
package net.elvolin.state.item.arc.handler.information.ex;

import net.elvolin.state.item.arc.handler.IArcHandler;

public class InformationContractViolatedException extends Exception {

	public InformationContractViolatedException(IArcHandler handler,Object informationUpdate) {
		super("Class "+handler.getClass().getCanonicalName()+" received an invalid value update: "+informationUpdate.toString()+"!");
	}

}
