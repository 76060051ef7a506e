/*
 * Records one candidate destination together with its scaled distance from an origin, and sorts
 * candidates nearest first. Entries at the same distance fall back to ordering their destination
 * points with Point.PointComparator. Which constructor is used decides whether the entry carries a
 * NamedLocation or a secondary index alongside the rank.
 */
package net.elvolin.world.politics.map.generator;

import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.util.FastMath;

final class ProximityEntry implements Comparable {
	public int rank;

	public int secondaryIndex;
	public NamedLocation location;

	/*
	 * Originating point for the distance.
	 */
	private Point origin;

	public Point destination;

	/*
	 * Distance between origin and destination
	 */
	private Double distance;

	public ProximityEntry(int rank, NamedLocation location, Point origin,
			Point destination, int distanceScale) {
		this.rank=rank;
		this.location=location;

		this.origin=origin;
		this.destination=destination;

		// The distance is computed once here, so later changes to destination are not reflected in
		// sorting.
		this.distance=FastMath.distance(origin, destination, distanceScale);
	}

	public ProximityEntry(int rank, int secondaryIndex,
			Point origin, Point destination, int distanceScale) {
		this.rank=rank;

		this.secondaryIndex=secondaryIndex;

		this.origin=origin;
		this.destination=destination;

		this.distance=FastMath.distance(origin, destination, distanceScale);
	}

	@Override
	public final int compareTo(Object o) {
		int v;

		ProximityEntry b = (ProximityEntry)o;
		ProximityEntry a = this;

		// Distance decides the order, and the point comparison runs only on an exact Double tie.
		if((v = a.distance.compareTo(b.distance)) == 0) {
			Point.PointComparator pc = new Point.PointComparator();

			v = pc.compare(a.destination, b.destination);
		}

		return v;
	}
}
