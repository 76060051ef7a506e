/*
 * Appends fence posts around the border of a rectangular plot to a JSON array of placeables, each
 * post an object holding a placeable name and a Point location. process may first roll against
 * chance. It then walks the four edges without their end cells and places each corner post either
 * on the corner or one cell diagonally inward, as the indentCorners bits say. Every post goes
 * through placeAt, which leaves out cells that match a gate location. Settings come from the
 * constructors or from the same keys read by fromJSONObject.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fence
	implements JSONObjectSerializable {

	/**
	 * X and Y index the two slots of each gateLocs entry.
	 */
	protected static final int X = 0;
	protected static final int Y = 1;

	/**
	 * At 1.0 or more the fence is placed with no random draw; lower values are tested against a
	 * draw in process.
	 */
	private double chance;

	private String placeable;
	private String[] states;

	private String gatePlaceable;
	/**
	 * Plot-relative gate cells, each {x, y}; the stored y is one less than the row offset it
	 * matches, because placeAt compares gateLoc[Y] + 1 with the row.
	 */
	private int[][] gateLocs;

	/**
	 * Bit flags read by process to pull corner posts inward; 0 keeps all four corners on the plot
	 * rectangle.
	 */
	private int indentCorners;

	/**
	 * Full chance, no gate and no indented corners.
	 */
	public Fence( String placeable ) {
		this( 1.0, placeable );
	}

	public Fence( double chance, String placeable ) {
		this( chance, placeable, null, null, null );
	}

	public Fence( String placeable, String gatePlaceable, String[] states, int[][] gateLocs ) {
		this( 1.0, placeable, gatePlaceable, states, gateLocs );
	}

	public Fence( double chance, String placeable, String gatePlaceable, String[] states, int[][] gateLocs ) {
		this( chance, placeable, gatePlaceable, states, gateLocs, 0 );
	}

	public Fence( double chance, String placeable, String gatePlaceable, String[] states, int[][] gateLocs, int indentCorners ) {
		this.chance				= chance;

		this.placeable			= placeable;

		this.gatePlaceable		= gatePlaceable;
		this.states				= states;
		this.gateLocs			= gateLocs;

		this.indentCorners		= indentCorners;
	}

	/**
	 * A parse exception is swallowed, so fields read before the failing key keep their values and
	 * the rest stay at their defaults.
	 */
	public Fence( JSONObject data ) {
		try {
			fromJSONObject( data );
		} catch (Exception ex) {

		}
	}

	public void process( JSONArray placeables, Rect plot, int tries ) {
		// The generator is drawn from only when chance is below 1, so a full-chance fence leaves
		// the shared random sequence untouched; with chance 0.3 the draw exceeds it about 70% of
		// the time and nothing is placed.
		if ( chance < 1.0 && WorldGenerator.getRandom().nextDouble() > chance )
			return;

		// Top edge: for a plot at x=10 with W=6, x runs 11..14, and the skipped ends 10 and 15 are
		// left to the corner steps below.
		for ( int x = plot.getPosition().getX() + 1; x < plot.getPosition().getX() + plot.getSize().getW() - 1; x++ )
			placeAt( placeable, x, plot.getPosition().getY(), placeables, plot );

		// Left edge at the plot's own column, covering rows top+1 through bottom-1.
		for ( int y = plot.getPosition().getY() + 1; y < plot.getPosition().getY() + plot.getSize().getH() - 1; y++ )
			placeAt( placeable, plot.getPosition().getX(), y, placeables, plot );

		// Right edge at column x+W-1, over the same rows as the left edge.
		for ( int y = plot.getPosition().getY() + 1; y < plot.getPosition().getY() + plot.getSize().getH() - 1; y++ )
			placeAt( placeable, plot.getPosition().getX() + plot.getSize().getW() - 1, y, placeables, plot );

		// Bottom edge at row y+H-1, over the same columns as the top edge.
		for ( int x = plot.getPosition().getX() + 1; x < plot.getPosition().getX() + plot.getSize().getW() - 1; x++ )
			placeAt( placeable, x, plot.getPosition().getY() + plot.getSize().getH() - 1, placeables, plot );

		// Each bit of indentCorners moves one corner post inward:
		// 1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left.
		if ( ( indentCorners & 1 ) > 0 )
			placeAt( placeable,
					plot.getPosition().getX() + 1,
					plot.getPosition().getY() + 1,
					placeables, plot );
		else
			placeAt( placeable,
					plot.getPosition().getX(),
					plot.getPosition().getY(),
					placeables, plot );

		// Top-right indented post sits at (x+W-2, y+1); with x=10 and W=6 that is column 14
		// instead of 15.
		if ( ( indentCorners & 2 ) > 0 )
			placeAt( placeable,
					plot.getPosition().getX() + plot.getSize().getW() - 2,
					plot.getPosition().getY() + 1,
					placeables, plot );
		else
			placeAt( placeable,
					plot.getPosition().getX() + plot.getSize().getW() - 1,
					plot.getPosition().getY(),
					placeables, plot );

		// Bottom-right indents to (x+W-2, y+H-2), one cell in from both far edges.
		if ( ( indentCorners & 4 ) > 0 )
			placeAt( placeable,
					plot.getPosition().getX() + plot.getSize().getW() - 2,
					plot.getPosition().getY() + plot.getSize().getH() - 2,
					placeables, plot );
		else
			placeAt( placeable,
					plot.getPosition().getX() + plot.getSize().getW() - 1,
					plot.getPosition().getY() + plot.getSize().getH() - 1,
					placeables, plot );

		// Bottom-left indents to (x+1, y+H-2).
		if ( ( indentCorners & 8 ) > 0 )
			placeAt( placeable,
					plot.getPosition().getX() + 1,
					plot.getPosition().getY() + plot.getSize().getH() - 2,
					placeables, plot );
		else
			placeAt( placeable,
					plot.getPosition().getX(),
					plot.getPosition().getY() + plot.getSize().getH() - 1,
					placeables, plot );
	}

	/**
	 * Gate cells are checked only when both gatePlaceable and gateLocs are set; an exception while
	 * building or appending is swallowed and drops just this one post.
	 */
	private void placeAt( String placeableName, int x, int y, JSONArray placeables, Rect plot ) {
			try {
					JSONObject placeableObj	= null;

					boolean foundIt			= false;

					if ( gatePlaceable != null && gateLocs != null ) {
						for ( int[] gateLoc : gateLocs ) {
							// On a plot at (10,20), gate {x:3, y:-1} matches x=13 on the top row
							// (offset 0), so no post is appended there; the bottom row of a plot
							// of height H matches y = H-2.
							if ( gateLoc[X] == x - plot.getPosition().getX()
							  && gateLoc[Y] + 1 == y - plot.getPosition().getY() ) {
								foundIt = true;
								break;
							}
						}
					}

					if ( !foundIt ) {
						placeableObj = new JSONObject( );

						placeableObj.put( "placeable", placeableName );
						placeableObj.put( "loc", new Point( x, y ).toJSONObject( ) );
					}

					// placeableObj stays null only for gate cells.
					if ( placeableObj != null )
						placeables.put( placeableObj );
			} catch ( Exception ex ) {}
	}

	@Override
	public void fromJSONObject(JSONObject data) {
		// gate is optional; without it gatePlaceable, states and gateLocs keep their prior values.
		JSONObject gate	= data.has( "gate" ) ?
							data.getJSONObject( "gate" ) : null;

		// Missing optional keys fall back to indentCorners 0 and chance 1.0, the same values the
		// shortest constructor uses.
		indentCorners	= data.has( "indentCorners" ) ?
							data.getInt( "indentCorners" ) : 0;

		chance			= data.has( "chance" ) ?
							data.getDouble( "chance" ) : 1.0;

		// Required; getString throws when the key is absent, and the JSON constructor swallows
		// that.
		placeable		= data.getString( "placeable" );

		if ( gate != null ) {
			// When a gate object is present, its placeable key is required.
			gatePlaceable = gate.getString( "placeable" );

			// A single "state" takes precedence over a "states" array.
			if ( gate.has( "state" ) ) {
				states = new String[] { gate.getString( "state" ) };
			} else if ( gate.has( "states" ) ) {
				JSONArray stateList = gate.getJSONArray( "states" );

				states = new String[stateList.length( )];

				for ( int i = 0; i < stateList.length( ); i++ )
					states[i] = stateList.getString( i );
			} else {
				states = null;
			}
			// A "locs" array takes precedence over a single "loc"; every entry needs integer x and
			// y.
			if ( gate.has( "locs" ) ) {
				JSONArray locList = gate.getJSONArray( "locs" );

				gateLocs = new int[locList.length( )][2];

				for ( int i = 0; i < locList.length( ); i++ ) {
					gateLocs[i][0] = locList.getJSONObject( i ).getInt( "x" );
					gateLocs[i][1] = locList.getJSONObject( i ).getInt( "y" );
				}
			} else if ( gate.has( "loc" ) ) {
				gateLocs = new int[1][2];

				gateLocs[0][0] = gate.getJSONObject( "loc" ).getInt( "x" );
				gateLocs[0][1] = gate.getJSONObject( "loc" ).getInt( "y" );
			} else {
				gateLocs = null;
			}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}

}
