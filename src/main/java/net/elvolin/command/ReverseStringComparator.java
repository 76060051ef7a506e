/*
 * Sorts strings in descending natural order; the Interpreter keeps its filter match strings in
 * this order.
 */
package net.elvolin.command;

import java.util.Comparator;

final class ReverseStringComparator implements Comparator {

	ReverseStringComparator(Interpreter interpreter)
	{
	}

	@Override
	public final int compare(Object obj, Object obj1)
	{
		String s = (String)obj;
		String s1 = (String)obj1;

		return s1.compareTo(s);
	}
}
