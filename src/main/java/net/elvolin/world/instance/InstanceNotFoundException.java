/*
 * Checked exception type that carries a message, a wrapped cause, or neither.
 */
package net.elvolin.world.instance;

public class InstanceNotFoundException extends Exception {
	public InstanceNotFoundException(String message) {
		super(message);
	}
	
	public InstanceNotFoundException(Exception e) {
		super(e);
	}
	
	public InstanceNotFoundException() {
		super();
	}
}
