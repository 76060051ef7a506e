/*
 * Unchecked exception carrying either a message or a wrapped cause; throwers need not declare it.
 */
package net.elvolin.server.worldgen.ex;

@SuppressWarnings("serial")
public class WorldInitializationException extends RuntimeException {
	public WorldInitializationException(String message) {
		super(message);
	}
	
	public WorldInitializationException(Exception ex) {
		super(ex);
	}
}
