package net.elvolin.world.instance.spawner.ex;

/**
 * The Class InstanceSpawnException.
 */
public class InstanceSpawnException extends Exception {
	public InstanceSpawnException(Exception wrap) {
		super(wrap);
	}
	
	public InstanceSpawnException() {
		super();
	}
	
	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	@Override
	public String getMessage() {
		// Always returns this fixed text, so any wrapped cause's message is hidden here and has to
		// be read from getCause().
		return "Instance spawning failed.";
	}
}
