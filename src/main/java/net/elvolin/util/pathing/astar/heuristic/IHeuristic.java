package net.elvolin.util.pathing.astar.heuristic;

import net.elvolin.math.Point;

/**
 * Estimates the remaining cost from a tile to the goal.
 */
public interface IHeuristic {
	/**
	 * For A* to find shortest paths, the estimate must not exceed the true remaining cost.
	 */
	public int eval(Point from, Point goal);
}
