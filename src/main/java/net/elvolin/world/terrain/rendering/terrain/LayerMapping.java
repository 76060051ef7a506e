package net.elvolin.world.terrain.rendering.terrain;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.math.Point;

import org.json.JSONObject;

/**
 * A layer of the layers preset as the adjacent-tile strategy draws it: its sprite block starts at
 * ("x","y"), and "overLayers" may give another block origin for when a given layer is the next
 * one beneath it, e.g. {"9":{"x":12,"y":0}} for this layer drawn over layer 9.
 */
public class LayerMapping {
    private Point tileOrigin;

    private Map<Short, Point> originsOverLayers;

    public LayerMapping(JSONObject json) {
        tileOrigin = new Point(json.getInt("x"), json.getInt("y"));

        originsOverLayers = new HashMap<>();

        JSONObject overLayers = json.optJSONObject("overLayers");

        if (overLayers != null) {
            for (String layer : overLayers.keySet()) {
                // Keys must parse as short numbers; any other key throws NumberFormatException
                // while the preset loads.
                originsOverLayers.put(Short.valueOf(layer), new Point(overLayers.getJSONObject(layer)));
            }
        }
    }

    public Point getTileOrigin() {
        return tileOrigin;
    }

    /**
     * The cell to draw for tile (a cell of this layer's block), moved to the block used over
     * lowerLayer when there is one; lowerLayer is -1 when nothing lies beneath.
     */
    public Point getTileIndex(Point tile, short lowerLayer) {
        // The short boxes to Short, the map's key type; with no entry, such as for -1, the tile is
        // returned as is.
        Point origin = originsOverLayers.get(lowerLayer);

        if (origin == null) {
            return tile;
        }

        // Keeps the cell's offset within the block: tile (3,2) of a block at (0,0), drawn over a
        // layer whose block starts at (12,0), gives (15,2).
        return new Point(tile.getX() - tileOrigin.getX() + origin.getX(), tile.getY() - tileOrigin.getY() + origin.getY());
    }
}
