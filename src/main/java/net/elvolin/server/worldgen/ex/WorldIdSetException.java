/*
 * Unchecked exception with three constructors: one for a message, one for a wrapped cause, and one
 * with no arguments.
 */
package net.elvolin.server.worldgen.ex;

@SuppressWarnings("serial")
public class WorldIdSetException extends RuntimeException {
	public WorldIdSetException(String message) {
		super(message);
	}
	
	public WorldIdSetException(Exception ex) {
		super(ex);
	}
	
	public WorldIdSetException() {
		super();
	}
}
