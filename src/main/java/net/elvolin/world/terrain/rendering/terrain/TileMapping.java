package net.elvolin.world.terrain.rendering.terrain;

import net.elvolin.math.Point;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the tileset's "terrain"."mappings": the neighbour scores it stands for ("scores",
 * 0 to 255 or signed bytes) and the sprite cells drawn for them ("tiles", each {"x","y"} relative
 * to a layer's tile origin). With several cells the tile position picks one, so a pattern varies
 * across the map. The last mapping is the fallback and may have no scores.
 */
public class TileMapping {
    public byte[] scores;

    private Point[] tiles;

    public TileMapping(JSONObject json) {
        JSONArray scoresJSON = json.optJSONArray("scores");

        // Without "scores" the array is empty, so the loop never touches the null JSON array.
        scores = new byte[scoresJSON == null ? 0 : scoresJSON.length()];

        for (int i = 0; i < scores.length; i++) {
            // The cast wraps values above 127, so 255 and -1 store the same byte.
            scores[i] = (byte) scoresJSON.getInt(i);
        }

        JSONArray tilesJSON = json.getJSONArray("tiles");

        tiles = new Point[tilesJSON.length()];

        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Point(tilesJSON.getJSONObject(i));
        }
    }

    /**
     * The sprite cell for tile (x, y) of a layer whose block starts at tileOrigin.
     */
    public Point getTile(int x, int y, Point tileOrigin) {
        // floorMod keeps the index in 0 to length-1 even when the sum is negative or overflows;
        // with two tiles, (1,1) gives 224 mod 2 = 0. An empty "tiles" array throws here.
        Point tile = tiles[Math.floorMod(x * 73 + y * 151, tiles.length)];

        return new Point(tileOrigin.getX() + tile.getX(), tileOrigin.getY() + tile.getY());
    }
}
