package net.elvolin.server.worldgen.ex;

/**
 * Signals an operation that needs a world id before one was assigned.
 */
@SuppressWarnings("serial")
public class WorldIdNotSetException extends Exception {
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
