/*
 * Orders named locations by their squared distance from the town's bounds position, computed by
 * FastMath with the mode given at construction; the nearer one sorts first and equal distances
 * compare as 0.
 */
package net.elvolin.world.biome.settlement.settlements;

import java.util.Comparator;

import net.elvolin.math.NamedLocation;
import net.elvolin.util.FastMath;

final class IntersectionDistanceComparator implements Comparator {
	private short	mode;
	private TownSettlement settlement;
	
	IntersectionDistanceComparator(TownSettlement ts, short mode) {
		settlement=ts;
    	this.mode=mode;
	}

    public final int compare(Object found,Object compared) {
		// Both arguments are cast to NamedLocation, so any other type throws ClassCastException.
		double found_dist	= FastMath.distanceSquared(settlement.getBounds().getPosition(),((NamedLocation) found).getLocation().getLocation(),mode);
		double comparedDist	= FastMath.distanceSquared(settlement.getBounds().getPosition(),((NamedLocation) compared).getLocation().getLocation(),mode);

		if(found_dist<comparedDist) {
			return(-1);
		} else if(found_dist>comparedDist) {
			return(1);
		} else {
			return(0);
		}
	}
}
