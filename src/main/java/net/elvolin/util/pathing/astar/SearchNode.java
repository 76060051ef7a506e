/*
 * Adds the A* bookkeeping to a tile: g, h and f scores, open and closed flags, and the parent link
 * used to rebuild the path; all of these start at zero, false or null.
 */
package net.elvolin.util.pathing.astar;

import net.elvolin.util.pathing.PathingTile;

final class SearchNode extends PathingTile {
	
	int fScore;
	int gScore;
	int hScore;
	boolean inOpen;
	boolean closed;
	
	SearchNode parent;
	
	public SearchNode(PathingTile o) {
		super(o.loc, o.impassable, o.cost);
		this.fScore = 0;
		this.gScore = 0;
		this.hScore = 0;
		this.inOpen = false;
		this.closed = false;
		this.parent = null;
	}
}
