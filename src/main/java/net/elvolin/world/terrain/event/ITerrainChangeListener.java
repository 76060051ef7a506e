/*
 * Declares a single callback that receives an instance id and a raw Set of tiles.
 */
package net.elvolin.world.terrain.event;

import java.util.Set;

public interface ITerrainChangeListener {
    public void terrainChanged(long instanceId, Set tiles);
}
