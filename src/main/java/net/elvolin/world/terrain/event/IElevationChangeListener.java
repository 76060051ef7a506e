/*
 * Declares a single callback that receives an instance id and one tile point.
 */
package net.elvolin.world.terrain.event;

import net.elvolin.math.Point;

public interface IElevationChangeListener {
    public void elevationChanged(long instanceId, Point tile);
}
