/*
 * Unchecked exception that holds either a message text or a wrapped underlying cause.
 */
package net.elvolin.server.worldgen.ex;

@SuppressWarnings("serial")
public class WorldGenerationException extends RuntimeException {
	public WorldGenerationException(String message) {
		super(message);
	}
	
	public WorldGenerationException(Exception ex) {
		super(ex);
	}
}
