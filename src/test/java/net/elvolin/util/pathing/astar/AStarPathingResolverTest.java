package net.elvolin.util.pathing.astar;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.math.Point;
import net.elvolin.util.pathing.PathingTile;

import org.junit.jupiter.api.Test;

public class AStarPathingResolverTest {
	private static List<PathingTile> grid(int size, boolean[][] walls) {
		List<PathingTile> tiles = new ArrayList<>();

		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				// Tiles are added in x-major order, at index x * size + y.
				tiles.add(new PathingTile(new Point(x, y), walls[x][y], 1));
			}
		}

		return tiles;
	}

	private static PathingTile at(int x, int y) {
		// Start and goal are new tiles, not entries of the grid.
		return new PathingTile(new Point(x, y), false, 1);
	}

	@Test
	public void findsAShortestPathAroundAWall() {
		boolean[][] walls = new boolean[5][5];

		for (int y = 0; y < 4; y++) {
			// Column 2 is walled on rows 0 to 3, leaving (2,4) as the only gap.
			walls[2][y] = true;
		}

		List path = new AStarPathingResolver().search(grid(5, walls), 5, 5, at(0, 0), at(4, 0), false);

		assertEquals(new Point(0, 0), path.get(0));
		assertEquals(new Point(4, 0), path.get(path.size()-1));
		// Down to row 4, across the gap and back up: 12 steps.
		assertEquals(13, path.size());

		// Every step moves one tile orthogonally and never lands on a wall.
		for (int i = 1; i < path.size(); i++) {
			Point a = (Point)path.get(i-1), b = (Point)path.get(i);

			assertFalse(walls[b.x][b.y]);
			assertEquals(1, Math.abs(a.x-b.x)+Math.abs(a.y-b.y));
		}
	}

	@Test
	public void diagonalStepsShortenThePath() {
		List path = new AStarPathingResolver().search(grid(5, new boolean[5][5]), 5, 5, at(0, 0), at(4, 4), true);

		// Four diagonal steps lead from (0,0) to (4,4), making five points with the start.
		assertEquals(5, path.size());
		assertEquals(new Point(4, 4), path.get(4));
	}

	@Test
	public void anUnreachableGoalGivesOnlyTheStart() {
		boolean[][] walls = new boolean[5][5];

		for (int y = 0; y < 5; y++) {
			// A full wall on column 2 leaves the goal unreachable.
			walls[2][y] = true;
		}

		List path = new AStarPathingResolver().search(grid(5, walls), 5, 5, at(0, 0), at(4, 0), true);

		// The result holds the start alone, not an empty list.
		assertEquals(List.of(new Point(0, 0)), path);
	}
}
