/*
 * Lets BinaryHeap rank search nodes by fScore, the sum of path cost and estimate.
 */
package net.elvolin.util.pathing.astar;

import net.elvolin.util.BinaryHeap;

final class NodeCostEvaluator implements BinaryHeap.Evaluator {

	NodeCostEvaluator() {}

	@Override
	public final int evaluate(Object o) {
		return ((SearchNode)o).fScore;
	}
}
