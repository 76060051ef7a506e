package net.elvolin.util.pathing.astar.heuristic;

import net.elvolin.math.Point;

/**
 * Counts the horizontal and vertical steps between the two tiles.
 */
public class ManhattanHeuristic implements IHeuristic {
	@Override
	public int eval(Point from, Point goal) {
		// For example, (1,2) to (4,0) is 3 + 2 = 5. Diagonal moves are not counted as shortcuts.
		return Math.abs(from.getX()-goal.getX())+Math.abs(from.getY()-goal.getY());
	}
}
