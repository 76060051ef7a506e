/*
 * Orders streets by how far their line lies from the town's bounds position, as a squared distance
 * from FastMath with the given mode.
 */
package net.elvolin.world.biome.settlement.settlements;

import java.util.Comparator;

import net.elvolin.math.Point;
import net.elvolin.util.FastMath;
import net.elvolin.world.biome.settlement.settlements.town.Street;

final class StreetDistanceComparator implements Comparator {
	private int		orientation;
    private short	mode;
    private TownSettlement settlement;
	
	StreetDistanceComparator(TownSettlement ts,int orientation,short mode) {
		settlement=ts;
		this.orientation = orientation;
    	this.mode = mode;
	}

    public final int compare(Object found,Object compared) {
		// The compared streets cross a street of the given orientation, so their id is a
		// coordinate on the other axis: for north-south the point is (town x, id), otherwise (id,
		// town y). With position (10,20) and north-south, id 25 gives (10,25), a distance along y
		// only.
		double found_dist	= FastMath.distanceSquared(settlement.getBounds().getPosition(),
														new Point((orientation==Street.ORIENTATION_NS)?settlement.getBounds().getPosition().getX():((Street)found).getId(),(orientation==Street.ORIENTATION_NS)?((Street)found).getId():settlement.getBounds().getPosition().getY()),mode);
		double comparedDist	= FastMath.distanceSquared(settlement.getBounds().getPosition(),
														new Point((orientation==Street.ORIENTATION_NS)?settlement.getBounds().getPosition().getX():((Street)compared).getId(),(orientation==Street.ORIENTATION_NS)?((Street)compared).getId():settlement.getBounds().getPosition().getY()),mode);
		
		if(found_dist<comparedDist) {
			return(-1);
		} else if(found_dist>comparedDist) {
			return(1);
		} else {
			return(0);
		}
	}
}
