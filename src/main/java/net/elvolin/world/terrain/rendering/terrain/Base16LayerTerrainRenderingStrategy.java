/*
 * Shared state and helpers for strategies that render a dim-by-dim wrapped grid, where each
 * terrain short is a set of 16 layer bits and each elevation byte is a height.
 * getTileElevationMappingForTile compares a 3-by-6 window of heights around a tile to choose
 * elevation piece codes, their sprite offsets and a bit mask. elevationForTile turns the codes
 * into sprite cells, score builds an 8-bit neighbour mask per layer with that mask ORed in, and
 * isImpassable combines the pieces with the world's own check. init must run first;
 * elevationOffset and isImpassable also read the instance's terrain and tileset through
 * WorldGenerator.
 */
package net.elvolin.world.terrain.rendering.terrain;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.util.FastMath;
import net.elvolin.world.terrain.Tileset;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Base16LayerTerrainRenderingStrategy implements ITerrainRenderingStrategy {
    /**
     * Indices into the 18-cell window from getTilesForScore, three columns x-1..x+1 per row: the U
     * rows are y-4 to y-2, TL..TR is y-1, L..R is the tile's own row and BL..BR is y+1. The same
     * numbers serve as elevation piece codes, with 18 as one extra code.
     */
    protected static final int UTL = 0;
    protected static final int UT  = 1;
    protected static final int UTR = 2;
    protected static final int UL  = 3;
    protected static final int UC  = 4;
    protected static final int UR  = 5;
    protected static final int UBL = 6;
    protected static final int UB  = 7;
    protected static final int UBR = 8;
    protected static final int TL  = 9;
    protected static final int T   = 10;
    protected static final int TR  = 11; 
    protected static final int L   = 12;
    protected static final int C   = 13;
    protected static final int R   = 14;
    protected static final int BL  = 15;
    protected static final int B   = 16;
    protected static final int BR  = 17;

    private Logger logger = LoggerFactory.getLogger(Base16LayerTerrainRenderingStrategy.class);

    /**
     * Side length of the square grid; both arrays must hold dim * dim entries, and lookups wrap
     * coordinates into 0..dim-1.
     */
    protected int dim;

    /**
     * Indexed x * dim + y; each bit of a short marks one of 16 layers, and higher bits count as
     * higher layers.
     */
    protected short[] terrainData;
    /**
     * Same indexing, one height per tile, compared only in exact steps of one.
     */
    protected byte[] elevationData;
    
    protected Tileset tileset;

    protected long instanceId;

    /**
     * Keeps the caller's arrays by reference, so later writes to them show up in the next lookup.
     */
    public void init(int dim, short[] terrainData, byte[] elevationData, Tileset tileset, long instanceId) {
        this.dim         = dim;
        this.terrainData = terrainData;
        this.elevationData = elevationData;

        this.tileset     = tileset;

        this.instanceId  = instanceId;
    }

    /**
     * Bit 7 is the neighbour at (x-1, y-1) and bit 0 the one at (x+1, y+1), row by row; for
     * example, only the row above holding the layer gives 0b11100000.
     */
    protected byte score(short layer, int x, int y, byte scoreModifier) {
        byte score = 0; 

        short shiftBits = 7;

        // each of the eight neighbours at or above the layer sets one bit, the first neighbour the highest
        for (int j = y - 1; j <= y+1; j++) {
            for (int i = x - 1; i <= x+1; i++) {
                if (i == x && j == y) continue;
                
                short ti = this.terrainData[FastMath.wrap(i, dim) * this.dim + FastMath.wrap(j, dim)];

                // Finds the highest set layer of the neighbour, so a neighbour counts
                // when it has this layer or any layer above.
                ti = this.getLayer(ti);

                // A neighbour with no bit set yields -1 and never counts; since each bit is added
                // once, the sum equals an OR.
                score += (byte)((ti >= layer ? 1 : 0) << shiftBits);
                
                shiftBits--;
            }
        }

        // The modifier from the elevation pass forces bits on, so a raised edge counts as a
        // present neighbour whatever its terrain.
        return (score = (byte)(score | scoreModifier));
        
    }

    /**
     * Highest set bit of the 16, or -1 for an empty tile.
     */
    protected short getLayer(short terrainTile) {
        return this.getLayer(terrainTile, (short) 15);
    }

    /**
     * Scans down from the given bit inclusive: for 0b10100 and start 3 it returns 2, for start 1
     * it returns -1.
     */
    protected short getLayer(short terrainTile, short layer) {
        for (; layer >= 0; layer--) {
            if (((terrainTile >> layer) & 0b00000000_00000001) == 1) {
                return layer;
            }
        }

        return -1;
    }

    protected boolean isImpassable(int x, int y, TileElevationMapping tileElevationMapping) {
        try {
            // More than one elevation piece, or a single piece other than L, C or R, blocks the
            // tile: {C} falls through to the world check, while {UB} or {T, UBL} is impassable.
            // With no pieces the world decides.
            if (tileElevationMapping.scores.length > 0 && (tileElevationMapping.scores.length > 1 || (tileElevationMapping.scores[0] != L && tileElevationMapping.scores[0] != C && tileElevationMapping.scores[0] != R))) return true;

            if (WorldGenerator.getTerrain(instanceId).isTileImpassable(x, y)) return true;

            return false;

        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Codes 0 to 14 map to column code % 3 and row code / 3 of a 3-by-5 block, and codes 15 to 18
     * to a 2-by-2 block at columns 3 and 4; each cell is offset by the focus tile at the same
     * position. Codes outside 0..18 add nothing.
     */
    protected Point[] elevationForTile(TileElevationMapping tileElevationMapping) {
        List<Point> elevationIndices = new ArrayList<>();
        
        // Advances for every code, even unmatched ones, so focusTiles stays aligned with scores.
        int i = 0;

        for (int mapping : tileElevationMapping.scores) {
            switch (mapping) {
                case 0:
                    elevationIndices.add(new Point(0, 0).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 1:
                    elevationIndices.add(new Point(1, 0).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 2:
                    elevationIndices.add(new Point(2, 0).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 3:
                    elevationIndices.add(new Point(0, 1).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 4:
                    elevationIndices.add(new Point(1, 1).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 5:
                    elevationIndices.add(new Point(2, 1).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 6:
                    elevationIndices.add(new Point(0, 2).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 7:
                    elevationIndices.add(new Point(1, 2).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 8:
                    elevationIndices.add(new Point(2, 2).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 9:
                    elevationIndices.add(new Point(0, 3).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 10:
                    elevationIndices.add(new Point(1, 3).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 11:
                    elevationIndices.add(new Point(2, 3).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 12:
                    elevationIndices.add(new Point(0, 4).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 13:
                    elevationIndices.add(new Point(1, 4).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 14:
                    elevationIndices.add(new Point(2, 4).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 15:
                    elevationIndices.add(new Point(3, 0).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 16:
                    elevationIndices.add(new Point(4, 0).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 17:
                    elevationIndices.add(new Point(3, 1).addPoint(tileElevationMapping.focusTiles[i]));
                    break;
                case 18:
                    elevationIndices.add(new Point(4, 1).addPoint(tileElevationMapping.focusTiles[i]));
                    break;

            }

            i++;
        }

        return elevationIndices.toArray(new Point[elevationIndices.size()]);
    }
    
    /**
     * Compares the window against c, the tile's own height, looking only for cells exactly one
     * step higher; a gap of two or a lower cell matches nothing. Each matched rule appends a piece
     * code, its offset and bits for score(). The if groups are independent, so one tile can
     * collect several pieces, while each else-if chain adds at most one.
     */
    protected TileElevationMapping getTileElevationMappingForTile(int x, int y) {
        
        List<Integer> scores = new ArrayList<>();
        List<Point> focusTiles = new ArrayList<>();

        // Uses score()'s bit order: bit 7 upper-left, 6 up, 5 upper-right, 4 left, 3 right, 2
        // lower-left, 1 down, 0 lower-right.
        byte scoreModifier = 0b00000000;

        try {
            byte[] tilesForScore = this.getTilesForScore(x, y);

            byte c = tilesForScore[13];

            // The row above being one step higher always adds UB, even when a corner rule below
            // also fires.
            if (tilesForScore[T] == c + 1) {
                scores.add(UB);
                focusTiles.add(this.elevationOffset(x, y, UB));
            }

            // Above and left raised, below and right level gives code 18, marking upper-left, up
            // and left (0b11010000); the mirror case marks up, upper-right and right. Plain
            // assignment is enough because no bit is set yet.
            if (tilesForScore[T] == c + 1 && tilesForScore[B] == c && tilesForScore[R] == c && tilesForScore[L] == c + 1) {
                scores.add(18);
                focusTiles.add(this.elevationOffset(x, y, 18));
                scoreModifier = (byte)(0b11010000);
            }
            else if (tilesForScore[T] == c + 1 && tilesForScore[B] == c && tilesForScore[L] == c && tilesForScore[R] == c + 1) {
                scores.add(BR);
                focusTiles.add(this.elevationOffset(x, y, BR));
                scoreModifier = (byte)(0b01101000);
            }

            // Raised two rows up but level one row up adds T; otherwise a level y-2 with y-3
            // raised adds C and marks the whole upper row.
            if (tilesForScore[UB] == c + 1 && tilesForScore[T] == c) {
                scores.add(T);
                focusTiles.add(this.elevationOffset(x, y, T));
            }
            else if (tilesForScore[UB] == c && tilesForScore[UC] == c + 1) {
                scores.add(C);
                focusTiles.add(this.elevationOffset(x, y, C));
                scoreModifier |= (byte)(0b11100000);
            }

            // A raised upper diagonal whose two sides stay lower marks the matching side column:
            // upper-right gives bits 5, 3 and 0, upper-left gives bits 7, 4 and 2.
            if (tilesForScore[TR] == c + 1 && tilesForScore[T] != c + 1 && tilesForScore[R] != c + 1) {
                scores.add(UBL);
                focusTiles.add(this.elevationOffset(x, y, UBL));

                scoreModifier |= (byte)(0b00101001);
            }
            else if (tilesForScore[TL] == c + 1 && tilesForScore[T] != c + 1 && tilesForScore[L] != c + 1) {
                scores.add(UBR);
                focusTiles.add(this.elevationOffset(x, y, UBR));

                // (10010100)
                scoreModifier |= (byte)(0b10010100);
            }

            // These look at the diagonal two rows up while the cells between are level; the L and
            // R cases look three rows up and set only one corner bit.
            if (tilesForScore[T] == c && tilesForScore[UB] == c && tilesForScore[UBR] == c + 1 && tilesForScore[TR] == c) {
                scores.add(TL);
                focusTiles.add(this.elevationOffset(x, y, TL));

                scoreModifier |= (byte)(0b00101001);
            }
            else if (tilesForScore[T] == c && tilesForScore[UB] == c && tilesForScore[UBL] == c + 1 && tilesForScore[TL] == c) {
                scores.add(TR);
                focusTiles.add(this.elevationOffset(x, y, TR));

                // (10010100)
                scoreModifier |= (byte)(0b10010100);
            }
            else if (tilesForScore[UB] == c && tilesForScore[UC] == c && tilesForScore[UR] == c + 1 && tilesForScore[UBR] == c) {
                scores.add(L);
                focusTiles.add(this.elevationOffset(x, y, L));

                scoreModifier |= (byte)(0b00100000);
            }
            else if (tilesForScore[UB] == c && tilesForScore[UC] == c && tilesForScore[UL] == c + 1 && tilesForScore[UBL] == c) {
                scores.add(R);
                focusTiles.add(this.elevationOffset(x, y, R));

                // (10000000)
                scoreModifier |= (byte)(0b10000000);
            }

            // A raised lower diagonal alone marks just that corner: bit 0 on the right, bit 2 on
            // the left.
            if (tilesForScore[BR] == c + 1 && tilesForScore[B] != c + 1 && tilesForScore[R] != c + 1) {
                // (00000001)
                scores.add(UTL);
                focusTiles.add(this.elevationOffset(x, y, UTL));
                
                scoreModifier |= (byte)(0b00000001);
            }
            else if (tilesForScore[BL] == c + 1 && tilesForScore[B] != c + 1 && tilesForScore[L] != c + 1) {
                // (00000100)
                scores.add(UTR);
                focusTiles.add(this.elevationOffset(x, y, UTR));

                scoreModifier |= (byte)(0b00000100);
            }

            // Below and left raised marks the left column plus the lower row (0b10010111); below
            // and right raised marks the right column plus that row; below alone marks the lower
            // row; a raised side alone, with above and below level, marks its column.
            if (tilesForScore[B] == c + 1 && tilesForScore[T] == c &&  tilesForScore[R] == c && tilesForScore[L] == c + 1) {
                scores.add(B);
                focusTiles.add(this.elevationOffset(x, y, B));

                scoreModifier |= (byte)(0b10010111);
            }
            else if (tilesForScore[B] == c + 1 && tilesForScore[T] == c && tilesForScore[L] == c && tilesForScore[R] == c + 1) {
                scores.add(BL);
                focusTiles.add(this.elevationOffset(x, y, BL));

                scoreModifier |= (byte)(0b00101111);
            }
            else if (tilesForScore[B] == c + 1) {
                scores.add(UT);
                focusTiles.add(this.elevationOffset(x, y, UT));

                scoreModifier |= (byte)(0b00000111);
            }
            else if (tilesForScore[R] == c + 1 && tilesForScore[T] == c && tilesForScore[B] == c) {
                scores.add(UL);
                focusTiles.add(this.elevationOffset(x, y, UL));

                scoreModifier |= 0b00101001;
            }
            else if (tilesForScore[L] == c + 1 && tilesForScore[T] == c && tilesForScore[B] == c) {
                scores.add(UR);
                focusTiles.add(this.elevationOffset(x, y, UR));

                scoreModifier |= (byte)(0b10010100);
            }
        }
        catch(Exception e) {
            // Logs the failure and returns whatever pieces were gathered before it.
            logger.error(e.getMessage(), e);
        }

        return new TileElevationMapping(scores.toArray(new Integer[scores.size()]), focusTiles.toArray(new Point[focusTiles.size()]), scoreModifier);
    }

    /**
     * Reads the topmost elevated layer at a cell near (x, y) picked by the piece code, with
     * coordinates passed unwrapped. It then takes the x and y of that layer's elevation entry in
     * the tileset, or of the background's when no layer is elevated.
     */
    private Point elevationOffset(int x, int y, int score) {
        Point offset = new Point(0, 24);

        // Codes outside the switch keep layer 0 and so read layer 0's entry.
        int layer = 0;

        switch (score) {
            case UTL:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x + 1, y + 1);
                break;
            case UT:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x, y + 1);
                break;
            case UTR:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x - 1, y + 1);
                break;
            case UL:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x + 1, y);
                break;
            case UC:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x, y);
                break;
            case UR:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x - 1, y);
                break;
            case UBL:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x + 1, y - 1);
                break;
            case UB:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x, y - 1);
                break;
            case UBR:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x - 1, y - 1);
                break;
            case TL:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x + 1, y - 2);
                break;
            case T:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x, y - 2);
                break;
            case TR:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x - 1, y - 2);
                break;
            case L:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x + 1, y - 3);
                break;
            case C:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x, y - 3);
                break;
            case R:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x - 1, y - 3);
                break;
            case BL:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x + 1, y);
                break;
            case B:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x - 1, y);
                break;
            case BR:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x + 1, y);
                break;
            case 18:
                layer = WorldGenerator.getTerrain(instanceId).getTopmostElevatedLayerAt(x - 1, y);
                break;
            default:
                break;
        }

        try {
            if (layer == -1) {
                JSONObject background = WorldGenerator.getTileset().getBackground(WorldGenerator.getLayersPreset(instanceId));

                if (background == null) return offset;

                if (background.has("elevation")) {
                    offset.setX(background.getJSONObject("elevation").getInt("x"));
                    offset.setY(background.getJSONObject("elevation").getInt("y"));
                }
            }
            else {
                JSONObject layerObject = WorldGenerator.getTileset().getLayer(WorldGenerator.getLayersPreset(instanceId), layer);

                if (layerObject.has("elevation")) {
                    offset.setX(layerObject.getJSONObject("elevation").getInt("x"));
                    offset.setY(layerObject.getJSONObject("elevation").getInt("y"));
                }
            }
        }
        catch (JSONException e) {
            offset.setX(0);
            offset.setY(24);
        }

        return offset;
    }

    // 3 columns by 6 rows of elevations, from four rows above the tile to one row below it
    protected byte[] getTilesForScore(int x, int y) {
        // Filled row by row with the column changing fastest, so the tile itself lands at 4 * 3 +
        // 1 = 13; wrapping reads cells past an edge from the opposite side.
        byte[] tilesForScore = new byte[18];

        int i = 0;

        for (int j = y - 4; j <= y+1; j++) {
            for (int k = x - 1; k <= x+1; k++) {
                tilesForScore[i++] =this.elevationData[FastMath.wrap(k, dim) * this.dim + FastMath.wrap(j, dim)];
            }
        }

        return tilesForScore;
    }

    /**
     * Result of the elevation pass: scores and focusTiles run in parallel with one entry per
     * piece, and scoreModifier is ORed into each layer's score by the adjacent-tile strategy.
     */
    public class TileElevationMapping {
        protected Integer[] scores;
        protected Point[] focusTiles;

        protected byte scoreModifier;

        private TileElevationMapping(Integer[] scores, Point[] focusTiles, byte scoreModifier) {
            this.scores = scores;
            this.focusTiles = focusTiles;
            this.scoreModifier = scoreModifier;
        }
    }
}
