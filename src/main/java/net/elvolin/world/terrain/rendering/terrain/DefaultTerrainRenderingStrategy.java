/*
 * Gives each tile a single terrain sprite from its highest set layer, using that layer's tileset x
 * and y shifted by +1 and +3, alongside the shared elevation pieces and passability. The mapping
 * score is always 0.
 */
package net.elvolin.world.terrain.rendering.terrain;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.util.FastMath;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTerrainRenderingStrategy extends Base16LayerTerrainRenderingStrategy implements ITerrainRenderingStrategy {

    private Logger logger = LoggerFactory.getLogger(DefaultTerrainRenderingStrategy.class);
    
    @Override
    public TerrainBlockReference referenceForTile(int x, int y) {
        TileElevationMapping tileElevationMapping = this.getTileElevationMappingForTile(x, y);

        Point[] elevationIndices = this.elevationForTile(tileElevationMapping);

        Point[] tileIndices = new Point[1];

        // The elevation lookups used raw coordinates; the terrain index needs wrapped ones.
        x = FastMath.wrap(x, dim);
        y = FastMath.wrap(y, dim);

        try {
            short terrainTile = this.terrainData[x * this.dim + y];

            short layer = getLayer(terrainTile);

            // An empty tile gives layer -1, which the JSON array rejects, so the catch logs it and
            // the single slot stays null.
            JSONObject tile = this.tileset.getLayers(WorldGenerator.getLayersPreset(instanceId)).getJSONObject(layer);

            tileIndices[0] = new Point(tile.getInt("x") + 1, tile.getInt("y") + 3);
        }
        catch(JSONException e) {
            logger.error(e.getMessage(), e);
        }

        return new TerrainBlockReference(tileIndices, elevationIndices, (byte)0, this.isImpassable(x, y, tileElevationMapping));
    }
    
}
