package net.elvolin.util;

import java.util.ArrayList;
import java.util.List;

/**
 * @class BinaryHeap
 *
 * @description An implementation of a heap, also called a priority queue.
 */
public class BinaryHeap {
    /**
     * Holds the heap in array form: the children of index i sit at 2i+1 and 2i+2, and the item at
     * index 0 has the lowest evaluated value.
     */
    private List items;
    private Evaluator evaluator;

    /**
     * @method BinaryHeap
     *
     * @description The constructor.
     *
     * @param evaluator The implementation which will evaluate objects added to the
     * heap.
     */
    public BinaryHeap(Evaluator evaluator) {
        items = new ArrayList();
        this.evaluator = evaluator;
    }

    /**
     * @method clear
     *
     * @description Clears all items from the heap.
     */
    public void clear() {
        items.clear();
    }

    /**
     * @method insert
     *
     * @description Inserts an object in to the heap.
     *
     * @param value The value to insert into the heap.
     */
    public void insert(Object value) {
        items.add(value);

        // siftUp moves the new last item toward index 0 until its parent evaluates no higher than
        // it does.
        siftUp(items.size()-1);
    }

    /**
     * @method top
     *
     * @description Retrieves an object from the top of the heap, and removes it from
     * the heap.
     *
     * @return The object from the top of the heap, or the object from the heap with
     * the lowest result when the method <i>evaluate</i> of the provided implemntation
     * of <i>Evaluator</i> is called for the given object.
     */
    public Object top() {
        // Throws if the heap is empty; callers should check length() first.
        Object result = items.get(0);

        // Removing the last slot first keeps the list compact; when it was the only item, the heap
        // is now empty and result is returned as is.
        Object end = items.remove(items.size()-1);

        // Move the last item to the top and restore the heap order.
        if (items.size() > 0) {
            items.set(0,end);

            // siftDown moves the item now at the root down toward the leaves, swapping with its
            // lower child.
            siftDown(0);
        }

        return result;
    }

    /**
     * @method remove
     *
     * @description Removes the given object from the heap.
     *
     * @param item The object to remove.
     */
    public void remove(Object item) {
        // Equality follows the list's indexOf, so with duplicates the first match is the one
        // replaced.
        int i = items.indexOf(item);

        Object end = items.remove(items.size()-1);

        // Only refill the slot when the removed item was not the last one.
        if (i != items.size()) {
            items.set(i,end);

            // A replacement lower than the removed item may have to rise toward the root;
            // otherwise it may have to sink toward the leaves.
            if (evaluator.evaluate(end) < evaluator.evaluate(item)) {
                siftUp(i);
            } else {
                siftDown(i);
            }
        }
    }

    /**
     * @method length
     *
     * @description Retrieved the current length of the heap.
     *
     * @return The number of items in the heap.
     */
    public int length() {
        return items.size();
    }

    /**
     * @method adjust
     *
     * @description Adjusts the given object in the heap.
     *
     * @param item The object to adjust.
     */
    public void adjust(Object item) {
        // Only moves the item toward the root, so it suits items whose value has dropped; a raised
        // value is not pushed down.
        siftUp(items.indexOf(item));
    }

    /**
     * @method siftUp
     *
     * @description Moves the item at the given position towards the top of the
     * heap while it evaluates lower than its parent.
     *
     * @param insertedPosition The position at which the object has been inserted.
     */
    public void siftUp(int insertedPosition) {
        Object n = items.get(insertedPosition);

        while (insertedPosition > 0) {
            // Parent index of i is (i+1)/2-1, for example 5 gives 2 and 2 gives 0.
            int parentN = ((insertedPosition + 1) >> 1) - 1;

            Object parent = items.get(parentN);

            if (evaluator.evaluate(n) < evaluator.evaluate(parent)) {
                items.set(parentN, n);
                items.set(insertedPosition, parent);

                insertedPosition = parentN;
            } else {
                break;
            }
        }
    }

    /**
     * @method siftDown
     *
     * @description Moves an element from the given position down the heap to it's
     * correct location in the heap.
     *
     * @param startPosition The position from which to start bubbling.
     */
    public void siftDown(int startPosition) {
        int length = items.size();
        Object elem = items.get(startPosition);
        int elemValue = evaluator.evaluate(elem);

        while(true) {
            // Children of index i are 2i+1 and 2i+2, for example 1 gives 3 and 4.
            int child2N = (startPosition + 1) << 1;
            int child1N = child2N - 1;
            int swap = -1;
            Object child1 = null;
            int child1Value = -1;

            if (child1N < length) {
                child1 = items.get(child1N);

                child1Value = evaluator.evaluate(child1);

                if (child1Value < elemValue) {
                    swap = child1N;
                }
            }

            if (child2N < length) {
                Object child2 = items.get(child2N);

                int child2Value = evaluator.evaluate(child2);

                // Once child1 is chosen, child2 must beat child1 rather than the element, so the
                // lower child is the one swapped up.
                if (child2Value < (swap == -1 ? elemValue : child1Value)) {
                    swap = child2N;
                }
            }

            if (swap != -1) {
                items.set(startPosition,items.get(swap));
                items.set(swap,elem);

                startPosition = swap;
            } else {
                break;
            }
        }
    }

    /**
     * @interface Evaluator
     *
     * @description Evaluates objects added to the BinaryHeap.
     */
    public interface Evaluator {
      /**
       * @method evaluate
       *
       * @description Evaluates the given object and provides a numerical value which
       * the heap will use to determine the objects placement in the heap.
       *
       * @param value The object to evaluate.
       *
       * @return A numerical value which the BinaryHeap will use to evaluate the objects
       * placment in the heap.
       */
      public int evaluate(Object value);
    }
}
