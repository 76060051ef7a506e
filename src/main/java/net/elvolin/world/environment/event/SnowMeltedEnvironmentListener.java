package net.elvolin.world.environment.event;

import net.elvolin.math.Location;

/**
 * Listener for snow melt environment events, triggered when snow melts in a
 * hardiness zone when temperatures rise above 0.0. The first event argument
 * is passed on as the location of the melted snow.
 */
public abstract class SnowMeltedEnvironmentListener implements IEnvironmentListener {
	@Override
	public String getType() {
		// Matches the event type that HardinessZone triggers when a stored snow point is erased.
		return "SNOW.MELTED";
	}
	
	@Override
	public void environmentEventOccurred(Object... args) {
		// The first argument must be a Location; a missing argument or another type throws at this
		// cast.
		snowMelted((Location)args[0]);
	}
	
	/** Clients of this class need to implement this function. */
	public abstract void snowMelted(Location snowLocationPoint);
}
