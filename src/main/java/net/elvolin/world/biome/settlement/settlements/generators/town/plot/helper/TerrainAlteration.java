/*
 * Edits a per-tile short bitmask for one plot, where bit n stands for layer n. process picks the
 * target tiles, either an explicit list of plot-relative tiles or the whole plot rectangle. It
 * turns each one into a bitmask index and passes it to applyMode, which sets, adds, removes or
 * excavates layer bits according to mode. Settings come from the constructors or from JSON through
 * fromJSONObject.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Rect;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerrainAlteration
	implements JSONObjectSerializable {

	protected static final int X = 0;
	protected static final int Y = 1;

	/**
	 * Mode values are read as-is from the JSON "mode" integer; any other value leaves applyMode
	 * changing nothing.
	 */
	public static final int MODE_SET		= -1;
	public static final int MODE_ADD		= 0;
	public static final int MODE_SUBTRACT	= 1;
	public static final int MODE_EXCAVATE	= 2;

	private int mode;

	/**
	 * ADD, SUBTRACT and EXCAVATE treat these values as bit positions; SET treats them as whole
	 * short values, one per tile, indexed by plot-relative position.
	 */
	private int[] layers;

	/**
	 * Optional plot-relative {x, y} tiles; when null, process covers the whole plot.
	 */
	private int[][] tiles;
	
	public TerrainAlteration( int mode, int[] layers ) {
		this( mode, layers, null );
	}

	public TerrainAlteration( int mode, int[] layers, int[][] tiles ) {
		this.mode		= mode;
		this.layers		= layers;
		this.tiles		= tiles;
	}

	/**
	 * A parse exception is swallowed, leaving whatever fields were read before it.
	 */
	public TerrainAlteration(JSONObject data) {
		try {
			fromJSONObject( data );
		} catch (Exception ex) {

		}
	}

	/**
	 * The index is wrap(y) + wrap(x) * tileSetSize after each coordinate passes through
	 * FastMath.wrap, so x picks a block of tileSetSize entries and y the offset within it; an
	 * exception ends the pass silently, and tiles already changed stay changed.
	 */
	public void process( short[] bitmask, Rect plot, int tileSetSize ) {
		try {
			int i = 0;

			if ( tiles != null ) {
				for ( int[] tile : tiles ) {
					// The layer index tile[Y] + tile[X]*H matches the counter i of the rectangle
					// branch, so tile (2,1) in a plot of height 5 uses index 11.
					applyMode( bitmask,
							FastMath.wrap( plot.getPosition().getY() + tile[Y], tileSetSize ) +
							FastMath.wrap( plot.getPosition().getX() + tile[X], tileSetSize ) * tileSetSize,
							tile[Y] + tile[X] * plot.getSize().getH() );
				}
			} else {
				// ADD widens the area by one tile on every side, so a 4×3 plot becomes 6×5 = 30
				// tiles; the other modes cover the plot exactly.
				int padding = ( mode == MODE_ADD ) ? 1 : 0;
				
				for ( int x = plot.getPosition().getX() - padding; x < plot.getPosition().getX() + plot.getSize().getW() + padding; x++ ) {
					// y is the inner loop, so i walks down each column in turn and equals y + x*H
					// in plot terms when padding is 0.
					for ( int y = plot.getPosition().getY() - padding; y < plot.getPosition().getY() + plot.getSize().getH() + padding; y++ ) {
						applyMode( bitmask,
									FastMath.wrap( y, tileSetSize ) +
									FastMath.wrap( x, tileSetSize ) * tileSetSize, i++ );
					}
				}
			}
		} catch (Exception ex ) {}
	}

	private void applyMode( short[] bitmask, int mapIndex, int layerIndex ) {
		switch ( mode ) {
			case MODE_SET:
				// Overwrites the whole short with the raw value, dropping any bits already set.
				bitmask[mapIndex] = (short)layers[layerIndex];
				
				break;
			case MODE_ADD:
				for ( int layer : layers )
					bitmask[mapIndex] |=  ( 1 << layer );

				break;
			case MODE_EXCAVATE:
				short mask = 0;

				int maxDepth = 0;

				for ( int layer : layers ) {
					bitmask[mapIndex] |=  ( 1 << layer );

					if ( layer > maxDepth )
						maxDepth = layer;
				}

				// With layers {1,3}, bits 1 and 3 are set and the mask is 0b1111; because maxDepth
				// starts at 0, bit 0 always survives, even with an empty layers array.
				for ( int layer = 0; layer <= maxDepth; layer++ )
					mask |= ( 1 << layer );

				// Clear every layer above the deepest one listed.
				bitmask[mapIndex] &= mask;

				break;
			case MODE_SUBTRACT:
				mask = 0;

				// With layers {0,2}, the mask is 0b101, and only bits 0 and 2 are cleared.
				for ( int layer : layers )
					mask |= ( 1 << layer );

				bitmask[mapIndex] &= ~mask;

				break;
		}
	}

	@Override
	public void fromJSONObject(JSONObject data) {
		// layers and mode are required, while tiles is optional and each of its entries needs x
		// and y.
		JSONArray layersList	= data.getJSONArray( "layers" );
		JSONArray tilesList		= data.has( "tiles" ) ? data.getJSONArray( "tiles" ) : null;

		mode		= data.getInt( "mode" );
		layers		= new int[layersList.length( )];
		tiles		= ( tilesList != null ) ? new int[tilesList.length( )][2] : null;

		for ( int i = 0; i < layersList.length( ); i++ )
			layers[i] = layersList.getInt( i );

		if ( tiles != null ) {
			for ( int i = 0; i < tilesList.length( ); i++ ) {
				tiles[i][0] = tilesList.getJSONObject( i ).getInt( "x" );
				tiles[i][1] = tilesList.getJSONObject( i ).getInt( "y" );
			}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}

}
