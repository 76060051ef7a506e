package net.elvolin.util;

import static org.junit.jupiter.api.Assertions.*;

import net.elvolin.math.Point;

import org.junit.jupiter.api.Test;

public class FastMathTest {
	@Test
	public void wrappedDistancesTakeTheShortWayAroundTheWorldEdge() {
		// diff(a, b, size) is a - b brought within half the size: 2 - 98 = -96, and adding 100
		// gives 4.
		assertEquals(4, FastMath.diff(2, 98, 100));
		assertEquals(-4, FastMath.diff(98, 2, 100));
		assertEquals(-20, FastMath.diff(10, 30, 100));
		assertEquals(0, FastMath.diff(7, 7, 100));

		// (1,1) and (99,98) are 2 and 3 tiles apart across the corner, not 98 and 97.
		assertEquals(13.0, FastMath.distanceSquared(new Point(1, 1), new Point(99, 98), 100));
		// Without a size nothing wraps: 98² + 97².
		assertEquals(98 * 98 + 97 * 97, FastMath.distanceSquared(new Point(1, 1), new Point(99, 98)));
		// (98,0) to (1,4) is 3 across the edge and 4 down, so the distance is 5.
		assertEquals(5.0, FastMath.distance(new Point(98, 0), new Point(1, 4), 100));
	}

	@Test
	public void wrapBringsCoordinatesBackOntoTheWorld() {
		assertEquals(99, FastMath.wrap(-1, 100));
		assertEquals(0, FastMath.wrap(100, 100));

		Point outside = new Point(-1, 100);

		assertEquals(new Point(99, 0), FastMath.wrap(outside, 100));
		// FastMath.wrap leaves its argument unchanged, unlike Point.wrap below.
		assertEquals(new Point(-1, 100), outside);

		// Point.wrap is a true modulo and works in place.
		Point far = new Point(-101, 250);

		assertSame(far, far.wrap(100));
		// -101 mod 100 is 99, and 250 mod 100 is 50.
		assertEquals(new Point(99, 50), far);
	}

	@Test
	public void indexToPointReversesPointToIndexOnTheXMajorLayout() {
		// The index is x * width + y, so (3,5) at width 64 gives 197.
		assertEquals(3 * 64 + 5, FastMath.pointToIndex(new Point(3, 5), 64));
		assertEquals(new Point(3, 5).index((short)64), FastMath.pointToIndex(new Point(3, 5), 64));

		for (int width : new int[] {8, 64, 512}) {
			for (int index = 0; index < width * width; index++) {
				assertEquals(index, FastMath.pointToIndex(FastMath.indexToPoint(index, width), width));
			}
		}
	}
}
