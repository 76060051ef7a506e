package net.elvolin.state;

import java.util.Set;

import net.elvolin.world.terrain.event.ITerrainChangeListener;

/**
 *
 * Notifies the asset manager that the terrain layer of the world map changed.
 */
final class TerrainChangeWorldMapListener implements ITerrainChangeListener {

    private World world;

    TerrainChangeWorldMapListener(World world) {

        this.world = world;
    }

    @Override
    public final void terrainChanged(long chunkID, Set changes) {

        // The chunk ID and the set of changes are ignored; any terrain change marks the whole
        // "terrain" layer as updated.
        this.world.getAssetManager().worldMapUpdated("terrain");
    }

}
