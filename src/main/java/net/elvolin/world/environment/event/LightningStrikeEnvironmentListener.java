package net.elvolin.world.environment.event;

import net.elvolin.math.Location;

/**
 * Listener for lightning strike environment events. The first event argument
 * is passed on as the location of the strike.
 */
public abstract class LightningStrikeEnvironmentListener implements IEnvironmentListener {
	@Override
	public String getType() {
		// This string must match the type passed to triggerEnvironmentEvent for this listener to
		// receive the event.
		return "LIGHTNING.STRIKE";
	}
	
	@Override
	public void environmentEventOccurred(Object... args) {
		// The first argument must be a Location; a missing argument or another type throws at this
		// cast.
		lightningStrikeOccurred((Location)args[0]);
	}
	
	/** Clients of this class need to implement this function. */
	public abstract void lightningStrikeOccurred(Location strikeLocation);
}
