package net.elvolin.world.environment.event;

import net.elvolin.math.Location;

/**
 * Listener for snow accumulation environment events, triggered when snow
 * accumulates in a hardiness zone. The first event argument is passed on as
 * the location of the snow.
 */
public abstract class SnowAccumulatedEnvironmentListener implements IEnvironmentListener {
	@Override
	public String getType() {
		// Matches the event type that HardinessZone triggers with the location of each new snow
		// point.
		return "SNOW.ACCUMULATED";
	}
	
	@Override
	public void environmentEventOccurred(Object... args) {
		// The first argument must be a Location; a missing argument or another type throws at this
		// cast.
		snowAccumulated((Location)args[0]);
	}
	
	/** Clients of this class need to implement this function. */
	public abstract void snowAccumulated(Location snowLocationPoint);
}
