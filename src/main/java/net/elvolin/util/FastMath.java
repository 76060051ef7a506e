/*
 * Static helpers for bit tests, random choices, and distances and drawing on a square world whose
 * coordinates wrap around at tileBound. Random helpers without a Random parameter mostly draw from
 * WorldGenerator.getRandom(), and the collection, array and JSONArray pickers also have overloads
 * that take an explicit Random. The tileBound overload of diff feeds distanceSquared, distance and
 * pointsOnLine. The class keeps no state besides its logger.
 */
package net.elvolin.util;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastMath {
	private static final Logger logger = LoggerFactory.getLogger(FastMath.class);

	public static int bit(int num, int idx) {
		// Shifts right and then masks the lowest bit, so bit(6,1) is 1 and bit(6,0) is 0.
		return (num>>idx)&1;
	}

	public static boolean bitAsBoolean(int num, int idx) {
		return FastMath.bit(num, idx)==1;
	}

	public static int and(int a, int b) {
		return a&b;
	}

	public static int or(int a, int b) {
		return a|b;
	}

	public static int eor(int a, int b) {
		return a^b;
	}

	public static int nand(int a, int b) {
		return FastMath.not(FastMath.and(a, b));
	}

	public static int nor(int a, int b) {
		return FastMath.not(FastMath.or(a, b));
	}

	public static int enor(int a, int b) {
		return FastMath.not(FastMath.eor(a, b));
	}

	public static int not(int a) {
		return ~a;
	}

	public static int fixUnsigned(int val, int mod) {
		// Adds mod only once, so -3 with mod 256 gives 253, while values below -mod stay negative.
		return val<0 ? val+mod : val;
	}

	public static int randomIndexFrom(Collection collection) {
		// Draws from a new Random rather than from WorldGenerator.getRandom(). Like every picker
		// here, an empty input makes nextInt(0) throw IllegalArgumentException.
		return randomIndexFrom(new Random(),collection);
	}

	public static int randomIndexFrom(Random random, Collection collection) {
		return random.nextInt(collection.size());
	}

	public static int randomIndexFrom(Object[] array) {
		return randomIndexFrom(WorldGenerator.getRandom(), array);
	}

	public static int randomIndexFrom(Random random, Object[] array) {
		return random.nextInt(array.length);
	}

	public static int randomIndexFrom(JSONArray array) {
		return randomIndexFrom(WorldGenerator.getRandom(), array);
	}

	public static int randomIndexFrom(Random random, JSONArray array) {
		return random.nextInt(array.length());
	}

	public static Object randomItemFrom(List list) {
		return randomItemFrom(WorldGenerator.getRandom(), list);
	}

	public static Object randomItemFrom(Random random, List list) {
		return list.get(random.nextInt(list.size()));
	}

	public static Object randomItemFrom(Object[] array) {
		return randomItemFrom(WorldGenerator.getRandom(), array);
	}

	public static Object randomItemFrom(Random random, Object[] array) {
		return array[(random.nextInt(array.length))];
	}

	public static Object randomItemFrom(JSONArray array) {
		return randomItemFrom(WorldGenerator.getRandom(), array);
	}

	public static Object randomItemFrom(Random random, JSONArray array) {
		return array.get((random.nextInt(array.length())));
	}

	public static long seedToLong(Object seedIn) {
		// Null falls back to the current time. A numeric string such as "42" parses to 42, and any
		// other string uses its hashCode, so the same text gives the same seed.
		if (seedIn==null) {
			return System.currentTimeMillis();
		} else {
			if (seedIn instanceof Long) {
				return (Long)seedIn;
			} else if (seedIn instanceof Integer) {
				return ((Integer)seedIn).longValue();
			} else if (seedIn instanceof String) {
				try {
					return Long.parseLong((String)seedIn);
				} catch (Exception e) {
					return ((String)seedIn).hashCode();
				}
			} else {
				logger.error("Seed value must be a long, integer, or string.");

				return System.currentTimeMillis();
			}
		}
	}

	public static Random randomFromSeed(Object seedIn) {
		return new Random(FastMath.seedToLong(seedIn));
	}

	public static int boundedRandomValue(int min, int max) {
		// Rounding a double in [min, max) makes both ends reachable but half as likely as inner
		// values. With min 1 and max 3, draws below 0.25 give 1, draws from 0.75 give 3, and the
		// rest give 2.
		return (int)Math.round(min+(WorldGenerator.getRandom().nextDouble()*(max-min)));
	}

	public static int valueFromRandomDefinition(JSONObject randomDef) {
		// A "chance" of 0.3 returns 0 whenever the draw exceeds 0.3, so a value comes out about
		// 30% of the time. After that, "exact" wins over "min" and "max", which are sampled like
		// boundedRandomValue.
		if (randomDef.has("chance") && randomDef.getDouble("chance") < WorldGenerator.getRandom().nextDouble()) {
			return 0;
		} else if (randomDef.has("exact")) {
			return randomDef.getInt("exact");
		} else {
			return (int)Math.round(randomDef.getInt("min")+(WorldGenerator.getRandom().nextDouble()*(randomDef.getInt("max")-randomDef.getInt("min"))));
		}
	}

	public static Point wrap(Point point, int tileBound) {
		return new Point(wrap(point.x,tileBound),wrap(point.y,tileBound));
	}

	public static int wrap(int dim, int tileBound) {
		// Shifts by tileBound only once, so results fall in 0..tileBound-1 only for dim from
		// -tileBound to 2*tileBound-1. With a bound of 100, -1 gives 99 and 100 gives 0.
		if (dim < 0) {
			dim = tileBound+dim;
		} else if (dim >= tileBound) {
			dim = dim-tileBound;
		}

		return dim;
	}

	public static double diff(double num1, double num2) {
		return Math.abs(num1-num2);
	}

	public static int diff(int num1, int num2) {
		return Math.abs(num1-num2);
	}

	/**
	 * Returns the signed step from num2 to num1 along the shorter way around the world. With bound
	 * 100, diff(5,95) compares -90 with the wrapped 5-(95-100)=10 and returns 10. On a tie, the
	 * unwrapped difference is kept.
	 */
	public static int diff(int num1, int num2, int tileBound) {
		if (num1 == num2) {
			return 0;
		} else {
			int diffNeg = num1-num2;
			int diffPos;

			if (num1 < num2) {
				diffPos = (num1-(num2-tileBound));
			} else {
				diffPos = (num1-tileBound)-num2;
			}

			return Math.abs(diffPos) < Math.abs(diffNeg) ? diffPos : diffNeg;
		}
	}

	public static double distanceSquared(Point p1, Point p2, int tileBound) {
		int dx = diff(p1.getX(), p2.getX(),tileBound);
	    int dy = diff(p1.getY(), p2.getY(),tileBound);

	    return dx*dx + dy*dy;
	}

	public static double distanceSquared(Point p1, Point p2) {
		return ((p2.getX()-p1.getX())*(p2.getX()-p1.getX()))+((p2.getY()-p1.getY())*(p2.getY()-p1.getY()));
	}

	public static double distance(Point p1, Point p2) {
		return Math.sqrt(distanceSquared(p1,p2));
	}

	public static double distance(Point p1, Point p2, int tileBound) {
		return Math.sqrt(distanceSquared(p1,p2,tileBound));
	}

	public static Point pointToTile(Point p, Point tile, Terrain terrain) {
		if (tile == null) {
			tile = new Point(0,0);
		}

		// Integer division maps a position to its tile: with tile size 32, (70,10) becomes (2,0).
		// Passing tile lets a caller reuse one Point.
		tile.setX(p.getX()/terrain.getTileSize());
		tile.setY(p.getY()/terrain.getTileSize());

		return tile;
	}

	public static int pointToIndex(Point p, int width) {
		// x is the major part: x 4, y 7 and width 10 give 47, and indexToPoint reverses this while
		// y stays below width.
		return p.getX()*width+p.getY();
	}

	public static Point indexToPoint(int index, int width) {
		return indexToPoint(index, width, null);
	}

	public static Point indexToPoint(int index, int width, Point p) {
		if (p==null) {
			p = new Point(0, 0);
		}

		p.setX(index/width);
		// Recovers y as the remainder of index/width, for example 23 with width 10 gives 3.
		p.setY(index%width);
		return p;
	}

	public static int fudge(int value, double percent) {
		// Moves value by up to half of percent in either direction. For example, 100 with 0.2
		// becomes 90 plus a draw in [0,20), which truncates to 90..109 for ints.
		return value-(int)(value*(percent*.5d))+(int)(WorldGenerator.getRandom().nextDouble()*((double)value*percent));
	}

	public static long fudge(long value, double percent) {
		return value-(long)(value*(percent*.5d))+(long)(WorldGenerator.getRandom().nextDouble()*(value*percent));
	}

	public static double fudge(double value, double percent) {
		return value-(value*(percent*.5d))+(WorldGenerator.getRandom().nextDouble()*(value*percent));
	}

	public static float fudge(float value, double percent) {
		return value-(float)(value*(percent*.5d))+(float)(WorldGenerator.getRandom().nextDouble()*(value*percent));
	}

	public static void drawWrappedRect(Graphics2D g, Rect rect, int tileBound) {
		final Rect original = rect;
		g.fillRect(
				rect.getPosition().getX(),
				rect.getPosition().getY(),
				rect.getSize().getW(),
				rect.getSize().getH()
			);

		// A rect that crosses both edges also gets its copy drawn at the opposite corner. The edge
		// checks below act on the original rect.
		if (
			rect.getPosition().getX()+rect.getSize().getW()>tileBound &&
			rect.getPosition().getY()+rect.getSize().getH()>tileBound) {

			rect = new Rect(rect);
			rect.getPosition().subX(tileBound);
			rect.getPosition().subY(tileBound);

			g.fillRect(
					rect.getPosition().getX(),
					rect.getPosition().getY(),
					rect.getSize().getW(),
					rect.getSize().getH()
				);
		}

		// A rect that runs past the right edge, such as x 90 with width 20 and bound 100, is drawn
		// again at x -10 so its overflow shows at the left. The y check below does the same for
		// the top.
		if (original.getPosition().getX()+original.getSize().getW()>tileBound) {
			rect = new Rect(original);
			rect.getPosition().subX(tileBound);

			g.fillRect(
					rect.getPosition().getX(),
					rect.getPosition().getY(),
					rect.getSize().getW(),
					rect.getSize().getH()
				);
		}

		if (original.getPosition().getY()+original.getSize().getH()>tileBound) {
			rect = new Rect(original);
			rect.getPosition().subY(tileBound);

			g.fillRect(
					rect.getPosition().getX(),
					rect.getPosition().getY(),
					rect.getSize().getW(),
					rect.getSize().getH()
				);
		}
	}

    public static List pointsOnLine(Point p1, Point p2, int worldTileSize) {
    	List result = new ArrayList();

    	int x0 = p1.getX();
    	int x1 = p2.getX();
    	int y0 = p1.getY();
    	int y1 = p2.getY();

    	// Bresenham's line algorithm over wrapped deltas: sx and sy point the shorter way around,
    	// and every step goes through wrap. With bound 100, going from x 98 to x 1 gives dx of 3
    	// and the points 98, 99, 0 and 1, so both endpoints are included.
    	int dx = diff(x1, x0, worldTileSize);
    	int dy = diff(y1, y0, worldTileSize);

    	int sx = dx < 0 ? -1 : 1;
    	int sy = dy < 0 ? -1 : 1;

    	dx = Math.abs(dx);
    	dy = Math.abs(dy);

    	int err = dx-dy;

    	int e2;

    	while (true) {
    		result.add(new Point(x0,y0));

    		if (x0 == x1 && y0 == y1) break;

    		e2 = 1 * err;

    		if (e2 > -dy) { err -= dy; x0 = wrap(x0 + sx,worldTileSize); }
    		if (e2 < dx) { err += dx; y0 = wrap(y0 + sy,worldTileSize); }
    	}

    	return result;
    }

	/**
	 * Randomizes the order of the items in this array.
	 */
	public static void shuffle(Object[] a) {
		shuffle(a, WorldGenerator.getRandom());
	}

	/**
	 * Randomizes the order of the items in this array.
	 */
	public static void shuffle(Object[] a, Random random) {
		// Picks distinct random indices, rejecting repeats, until every index from 0 to length-1
		// is used. positions[i] is where a[i] ends up, and result is then copied back so a is
		// shuffled in place.
		Object[] result = new Object[a.length];

		List<Integer> selectionHelper = new ArrayList<Integer>();

		int[] positions = new int[a.length];
		int nextValue;

		while (selectionHelper.size() < a.length) {
			if (!selectionHelper.contains((nextValue=random.nextInt(a.length)))) {
				positions[selectionHelper.size()] = nextValue;
				selectionHelper.add(nextValue);
			}
		}

		for (int i = 0; i < a.length; i++) {
			result[positions[i]] = a[i];
		}

		for (int i = 0; i < a.length; i++) {
			a[i] = result[i];
		}
	}
}
