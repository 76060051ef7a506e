/*
 * Contract for turning a tile coordinate into a TerrainBlockReference; init supplies grid size,
 * terrain and elevation arrays, tileset and instance, and must come before referenceForTile.
 */
package net.elvolin.world.terrain.rendering.terrain;

import net.elvolin.math.Point;
import net.elvolin.world.terrain.Tileset;

public interface ITerrainRenderingStrategy {
    public void init(int dim, short[] terrainData, byte[] elevationData, Tileset tileset, long instanceId);

    public TerrainBlockReference referenceForTile(int x, int y);

    /**
     * Result of one lookup, with public fields that callers read directly.
     */
    public class TerrainBlockReference {
        public Point[] tileIndices;
        public Point[] elevationIndices;
        public byte mappingScore;
        public boolean impassable;
        
        protected TerrainBlockReference(Point[] tileIndices, Point[] elevationIndices, byte mappingScore, boolean impassable) {
            this.tileIndices = tileIndices;
            this.elevationIndices = elevationIndices;
            this.mappingScore = mappingScore;
            this.impassable = impassable;
        }
    }
}
