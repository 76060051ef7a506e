package net.elvolin.math.voronoi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import net.elvolin.math.Point;
import net.elvolin.math.Polygon;

import org.junit.jupiter.api.Test;

public class VoronoiTest {
	@Test
	public void cellsHoldTheTilesNearestTheirSiteAcrossTheWorldEdge() {
		List<Point> sites = Arrays.asList(new Point(10, 10), new Point(60, 10), new Point(10, 60), new Point(60, 60));
		// A 100-wide world with wrapping on. The sites are 50 apart on both axes.
		Voronoi voronoi = new Voronoi(sites, 100, true);

		Polygon cell = voronoi.getCellForPoint(new Point(10, 10));

		assertTrue(cell.contains(new Point(10, 10)));
		assertTrue(cell.contains(new Point(30, 30)));
		// Nearer (10,10) only by wrapping past the edge.
		assertTrue(cell.contains(new Point(95, 95)));
		// (40,40) is 30 from (10,10) on each axis but only 20 from (60,60).
		assertFalse(cell.contains(new Point(40, 40)));

		// On a wrapped grid of four the cells are squares: each borders the site beside it and the
		// one below it (on both sides), and meets the diagonal one only at a corner.
		assertEquals(2, voronoi.getConnectedPoints(new Point(10, 10)).length);
		assertFalse(voronoi.getEdges().isEmpty());
	}

	@Test
	public void withoutWrappingCellsStopAtTheWorldEdge() {
		Voronoi voronoi = new Voronoi(Arrays.asList(new Point(10, 50), new Point(90, 50)), 100, false);

		// Without wrapping, (95,50) is 85 from (10,50) and 5 from (90,50).
		assertFalse(voronoi.getCellForPoint(new Point(10, 50)).contains(new Point(95, 50)));
		// With two sites, each has the other as its only neighbour.
		assertArrayEquals(new Point[] {new Point(90, 50)}, voronoi.getConnectedPoints(new Point(10, 50)));
	}
}
