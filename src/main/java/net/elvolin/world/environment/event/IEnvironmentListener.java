package net.elvolin.world.environment.event;

/**
 * An implementation of this interface handles a specific type of environment
 * event triggered via triggerEnvironmentEvent.
 */
public interface IEnvironmentListener {
	public abstract String getId();
	
	public abstract String getType();
	
	/**
	 * Listeners cast the arguments to the types they expect, so the order and type of arguments
	 * must match the event type.
	 */
	public abstract void environmentEventOccurred(Object ... args);
}
