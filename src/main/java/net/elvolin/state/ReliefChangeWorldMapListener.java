package net.elvolin.state;

import net.elvolin.math.Point;
import net.elvolin.world.terrain.event.IElevationChangeListener;

/**
 *
 * Notifies the asset manager that the relief layer of the world map changed.
 */
final class ReliefChangeWorldMapListener implements IElevationChangeListener {

    private World world;

    ReliefChangeWorldMapListener(World world) {

        this.world = world;
    }

    @Override
    public final void elevationChanged(long chunkID, Point at) {

        // The chunk ID and the point are ignored; any elevation change marks the whole "relief"
        // layer as updated.
        this.world.getAssetManager().worldMapUpdated("relief");
    }

}
