/*
 * Unchecked exception that can be built from a message, from a wrapped cause, or with neither.
 */
package net.elvolin.server.worldgen.ex;

@SuppressWarnings("serial")
public class WorldIdNotSetException extends RuntimeException {
	public WorldIdNotSetException(String message) {
		super(message);
	}
	
	public WorldIdNotSetException(Exception ex) {
		super(ex);
	}
	
	public WorldIdNotSetException() {
		super();
	}
}
