/*
 * Sets the search contract: from a flat tile list on an xCount by yCount grid, return a path from
 * start to goal.
 */
package net.elvolin.util.pathing;

import java.util.List;

public abstract class BasePathingResolver {
	public abstract List search(List tiles, int xCount, int yCount, PathingTile start, PathingTile goal, boolean diagnoals);
}
