/*
 * Returns a stack of terrain sprites for a tile, one per set layer from the highest down, each
 * chosen by matching that layer's neighbour score to the tileset's terrain mappings. init builds
 * both mapping arrays from the tileset and the instance's layers preset, so it must run before
 * referenceForTile. Elevation pieces and passability come from the base class.
 */
package net.elvolin.world.terrain.rendering.terrain;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.util.FastMath;
import net.elvolin.world.terrain.Tileset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjacentTileTerrainRenderingStrategy extends Base16LayerTerrainRenderingStrategy implements ITerrainRenderingStrategy {

    Logger logger = LoggerFactory.getLogger(AdjacentTileTerrainRenderingStrategy.class);
    
    private LayerMapping[] layerMappings;

    private TileMapping[] tileMappings;

    @Override
    public void init(int dim, short[] terrainData, byte[] elevationData, Tileset tileset, long instanceId) {
        super.init(dim, terrainData, elevationData, tileset, instanceId);

        // Slot i is preset layer i, and referenceForTile indexes it by bit number.
        layerMappings = new LayerMapping[tileset.getLayers(WorldGenerator.getLayersPreset(instanceId)).length()];
        // Earlier mappings win when several list the same score; the last one is only the
        // fallback.
        tileMappings = new TileMapping[tileset.getTileset().getJSONObject("terrain").getJSONArray("mappings").length()];

        for (int i = 0; i < this.layerMappings.length; i++) {
            this.layerMappings[i] = new LayerMapping(tileset.getLayers(WorldGenerator.getLayersPreset(instanceId)).getJSONObject(i));
        }

        for (int i = 0; i < this.tileMappings.length; i++) {
            this.tileMappings[i] = new TileMapping(tileset.getTileset().getJSONObject("terrain").getJSONArray("mappings").getJSONObject(i));
        }
    }

    @Override
    public TerrainBlockReference referenceForTile(int x, int y) {
        TileElevationMapping tileElevationMapping = this.getTileElevationMappingForTile(x, y);

        Point[] elevationIndices = this.elevationForTile(tileElevationMapping);

        List<Point> tileIndices = new ArrayList<>();

        // Keeps the topmost layer's score only; a tile with no set bit leaves it null and reports
        // 0.
        Byte score = null;
    
        // The elevation lookups above took raw coordinates, but the flat index below needs wrapped
        // ones.
        x = FastMath.wrap(x, dim);
        y = FastMath.wrap(y, dim);

        try {
            short terrainTile = this.terrainData[x * this.dim + y];
        
            short layer = this.getLayer(terrainTile);
    
            // Starts positive only so the loop is entered; each pass sets it to the chosen
            // mapping, so a match on mapping 0 stops the stack and no lower layer is drawn.
            int lastMapping = 1;
    
            // walk the set layers from the top down, stacking one tile per layer
            while (layer >= 0 && lastMapping > 0) {
                lastMapping = -1;
    
                boolean foundMapping = false;
    
                LayerMapping layerMapping = this.layerMappings[layer];
    
                byte newScore = score(layer, x, y, tileElevationMapping.scoreModifier);
    
                if (score == null) {
                    score = newScore;
                }
    
                for (int i = 0; i < this.tileMappings.length - 1; i++) {
                    TileMapping tileMapping = this.tileMappings[i];
    
                    for (int j = 0; j < tileMapping.scores.length; j++) {
                        if (newScore == tileMapping.scores[j]) {
                            foundMapping = true;
    
                            lastMapping = i;
    
                            // Front insertion leaves the lowest layer first; the sprite also
                            // depends on the next lower set layer, or on -1 at the bottom.
                            tileIndices.add(0, layerMapping.getTileIndex(tileMapping.getTile(x, y, layerMapping.getTileOrigin()), this.getLayer(terrainTile, (short) (layer - 1))));
                            break;
                        }
                    }
    
                    if (foundMapping) {
                        break;
                    }
                }
    
                // the last mapping is the fallback when no score matches
                if (!foundMapping) {
                    lastMapping = this.tileMappings.length - 1;
    
                    tileIndices.add(0, layerMapping.getTileIndex(this.tileMappings[lastMapping].getTile(x, y, layerMapping.getTileOrigin()), this.getLayer(terrainTile, (short) (layer - 1))));
                }
    
                // Clearing this bit exposes the next layer: 0b1010 gives 3, then 0b0010 gives 1,
                // then 0 gives -1 and stops the loop.
                terrainTile ^= (1 << layer);
    
                layer = this.getLayer(terrainTile);
            }
        }
        catch(Exception e) {
            // Layers gathered before a failure are still returned.
            logger.error(e.getMessage(), e);
        }

        return new TerrainBlockReference(tileIndices.toArray(new Point[tileIndices.size()]), elevationIndices, score == null ? (byte)0 : score, this.isImpassable(x, y, tileElevationMapping));
    }
}
