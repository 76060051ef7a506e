/*
 * Finds a path on a grid with A*. search wraps every tile of the caller's list in place as a
 * SearchNode carrying scores. It then expands nodes from a heap ordered by fScore, and rebuilds
 * the path through parent links once the goal's location reaches the top of the heap. The heap is
 * a field that every search clears and reuses.
 */
package net.elvolin.util.pathing.astar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elvolin.util.BinaryHeap;
import net.elvolin.util.pathing.BasePathingResolver;
import net.elvolin.util.pathing.PathingTile;
import net.elvolin.util.pathing.astar.heuristic.IHeuristic;
import net.elvolin.util.pathing.astar.heuristic.ManhattanHeuristic;

public class AStarPathingResolver extends BasePathingResolver {
	private BinaryHeap openHeap;
	private IHeuristic defaultHeuristic;
	
	public AStarPathingResolver() {
		this.openHeap = new BinaryHeap(new NodeCostEvaluator());
		this.defaultHeuristic = new ManhattanHeuristic();
	}
	
	/**
	 * Tiles are stored column by column at x*yCount+y; with yCount 4, tile (2,1) sits at index 9.
	 */
	private static void wrapNodes(List pathingTiles, int xCount, int yCount) {
		for(int x=0; x<xCount; x++) {
			for(int y=0; y<yCount; y++) {
				pathingTiles.set((x*yCount)+y, new SearchNode((PathingTile)pathingTiles.get((x*yCount)+y)));
			}
		}
	}

	@Override
	public List search(List pathingTiles, int xCount, int yCount, PathingTile start, PathingTile goal, boolean diagnoals) {
		return this.search(pathingTiles, xCount, yCount, start, goal, diagnoals, null);
	}
	
	public List search(List pathingTiles, int xCount, int yCount, PathingTile start, PathingTile goal, boolean diagnoals, IHeuristic heuristic) {
		List result = new ArrayList();

		if(heuristic==null)
			heuristic = this.defaultHeuristic;
		
		this.openHeap.clear();
		
		SearchNode current;
		
		// Start and goal are wrapped apart from the grid; s has gScore 0 and is the only node with
		// no parent.
		PathingTile s = new SearchNode(start);
		
		PathingTile g = new SearchNode(goal);
		
		wrapNodes(pathingTiles, xCount, yCount);

		this.openHeap.insert(s);
		
		while(this.openHeap.length()>0) {
			// g is typed PathingTile, so this calls equals(PathingTile) and the goal is recognised
			// by its coordinates.
			if((current=(SearchNode)this.openHeap.top()).equals(g)) {
				// Locations are prepended while walking back through parents; the start node stops
				// the walk, which is why its location is added after the loop.
				while(current.parent!=null) {
					result.add(0,current.loc);
					current = current.parent;
				}

				break;
			}

			current.closed = true;
			
			List neighbors = this.adjacent(pathingTiles, current, diagnoals, xCount, yCount);
			
			SearchNode n = null;
			int tentativeG = 0;
			boolean wasOpen = false;
			for(Iterator i = neighbors.iterator(); i.hasNext();) {
				n = (SearchNode)i.next();
				if(n.closed || n.impassable) {
					continue;
				} else {
					tentativeG = (current.gScore + n.cost);
					// A neighbour is taken when first seen or when reached more cheaply; with
					// current.gScore 5 and n.cost 2, an open neighbour whose gScore is 9 is
					// re-parented with gScore 7.
					if(!(wasOpen=n.inOpen) || (tentativeG< n.gScore)) {
						n.inOpen = true;
						n.parent = current;
						// hScore is computed once and kept; a stored 0 is computed again on each
						// visit.
						n.hScore = n.hScore>0?n.hScore:heuristic.eval(n.loc,g.loc);
						n.gScore = tentativeG;
						n.fScore = n.gScore + n.hScore;
	
						if(!wasOpen) {
							this.openHeap.insert(n);
						} else {
							this.openHeap.adjust(n);
						}
					}
				}
			}
		}
		
		// If the goal was never reached, the result holds only the start location.
		result.add(0,s.loc);
		
		return result;
	}
	
	public List adjacent(List pathingTiles, SearchNode current, boolean diagnoals, int xCount, int yCount) {
		List a = new ArrayList();
		
		int i = 0;
		int xx = current.loc.getX();
		int yy = current.loc.getY();
		
		// Each neighbour needs both an in-grid coordinate and an index below the list size; the
		// order is left, right, up, down, then diagonals, which cost the same n.cost as straight
		// steps.
		if(xx>0 && (i=((xx-1)*yCount)+yy)<pathingTiles.size()) {
			a.add((SearchNode)pathingTiles.get(i));
		}
		if(xx<xCount-1 && (i=((xx+1)*yCount)+yy)<pathingTiles.size()) {
			a.add((SearchNode)pathingTiles.get(i));
		}
		if(yy>0 && (i=(xx*yCount)+(yy-1))<pathingTiles.size()) {
			a.add((SearchNode)pathingTiles.get(i));
		}
		if(yy<yCount-1 && (i=(xx*yCount)+(yy+1))<pathingTiles.size()) {
			a.add((SearchNode)pathingTiles.get(i));
		}

		if(diagnoals) {
			if(xx>0 && yy>0 && (i=((xx-1)*yCount)+(yy-1))<pathingTiles.size())
				a.add((SearchNode)pathingTiles.get(i));
			if(xx<xCount-1 && yy>0 && (i=((xx+1)*yCount)+(yy-1))<pathingTiles.size())
				a.add((SearchNode)pathingTiles.get(i));
			if(xx>0 && yy<yCount-1 && (i=((xx-1)*yCount)+(yy+1))<pathingTiles.size())
				a.add((SearchNode)pathingTiles.get(i));
			if(xx<xCount-1 && yy<yCount-1 && (i=((xx+1)*yCount)+(yy+1))<pathingTiles.size())
				a.add((SearchNode)pathingTiles.get(i));
		}
		
		return a;
	}
}
