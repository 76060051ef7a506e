package net.elvolin.util;

import net.elvolin.math.Point;

/**
 * Something placed at a tile of a world instance.
 */
public interface ILocatable {
	Point getLocation();

	/**
	 * Names the world instance the location belongs to; a Point alone does not.
	 */
	long getInstanceId();
}
