/*
 * One grid cell for path search: its location, whether it blocks movement, and the cost of
 * entering it.
 */
package net.elvolin.util.pathing;

import net.elvolin.math.Point;

public class PathingTile {
	public Point loc;
	public boolean impassable;
	public int cost;

	public PathingTile(Point loc, boolean impassable, int cost) {
		// Copies the point, so later changes to the caller's Point do not move the tile.
		this.loc = new Point(loc.getX(), loc.getY());
		this.impassable = impassable;
		this.cost = cost;
	}

	/**
	 * Compares location only, and overloads rather than overrides Object.equals, so collections
	 * that call equals(Object) do not use it.
	 */
	public boolean equals(PathingTile o) {
		if(o.loc.getX()!=this.loc.getX() || o.loc.getY()!=this.loc.getY())
			return false;
		return true;
	}
}
