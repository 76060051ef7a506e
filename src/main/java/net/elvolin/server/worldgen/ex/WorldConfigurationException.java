/*
 * Unchecked exception built from a message or a wrapped cause, so throwers need not declare it.
 */
package net.elvolin.server.worldgen.ex;

@SuppressWarnings("serial")
public class WorldConfigurationException extends RuntimeException {
	public WorldConfigurationException(String message) {
		super(message);
	}
	
	public WorldConfigurationException(Exception ex) {
		super(ex);
	}
}
