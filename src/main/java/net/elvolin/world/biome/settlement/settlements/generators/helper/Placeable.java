/*
 * Describes something to place in a settlement: one id or a choice of ids, optional states, one or
 * more offsets and optional user data. process turns it into one JSON entry per offset and appends
 * each entry to the given array; where several ids or states are held, each entry draws one at
 * random from WorldGenerator.getRandom(). The Point and Rect variants add each offset to an origin
 * and wrap the sum into the world, while the one-argument variant writes offsets unchanged.
 * fromJSONObject and toJSONObject use the keys placeable/placeables, state/states and loc/locs,
 * the singular key holding one value.
 */
package net.elvolin.world.biome.settlement.settlements.generators.helper;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;

public class Placeable implements JSONObjectSerializable {
	/**
	 * Indexes of the x and y coordinates within each location pair.
	 */
	protected static final int X=0;
	protected static final int Y=1;
	
	/**
	 * Each constructor that takes ids sets one of placeable and placeables and nulls the other;
	 * process and toJSONObject use placeables whenever it is non-null.
	 */
	private String   placeable;
	private String[] placeables;
	
	private String[]  states;
	
	private int[][] locations;
	
	private JSONObject userDefinedData;
	
	public Placeable(
			final String  placeable,
			final int[]   location) {
		
		// Resolves to the (String, String, int[]) constructor, so states becomes a one-element
		// array holding null rather than null itself.
		this(placeable,null,location);
	}
	
	public Placeable(
			final String  placeable,
			final String  state,
			final int[]   location) {
		this(placeable,new String[]{state},new int[][]{location},null);
	}
	
	public Placeable(
			final String  placeable,
			final int[]   location,
			final JSONObject userDefinedData) {
		
		this(placeable,null,new int[][]{location},userDefinedData);
	}
	
	public Placeable(
			final String  placeable,
			final String  state,
			final int[]   location,
			final JSONObject userDefinedData) {
		this(placeable,new String[]{state},new int[][]{location},userDefinedData);
	}
	
	public Placeable(
			final String    placeable,
			final int[][]   locations) {
		
		// The cast selects the String[] states overload and leaves states null; a bare null would
		// match both the String and the String[] overloads.
		this(placeable,(String[])null,locations);
	}
	
	public Placeable(
			final String    placeable,
			final String    state,
			final int[][]   locations) {
		
		this(placeable,new String[]{state},locations);
	}
	
	public Placeable(
			final String    placeable,
			final String[]  states,
			final int[][]   locations) {
		
		this(placeable,states,locations,null);
	}
	
	public Placeable(
			final String    placeable,
			final String[]  states,
			final int[][]   locations,
			final JSONObject userDefinedData) {
		
		this.placeables=null;
		this.placeable=placeable;
		this.states=states;
		this.locations=locations;
		this.userDefinedData=userDefinedData;
	}
	
	public Placeable(
			final String[]  placeables,
			final int[][]   locations) {
		
		this(placeables,(String[])null,locations);
	}
	
	public Placeable(
			final String[]  placeables,
			final String    state,
			final int[][]   locations) {
		
		this(placeables,new String[]{state},locations);
	}
	
	public Placeable(
			final String[]  placeables,
			final String[]  states,
			final int[][]   locations) {
		
		this(placeables,states,locations,null);
	}
	
	public Placeable(
			final String[]  placeables,
			final String[]  states,
			final int[][]   locations,
			final JSONObject userDefinedData) {
		
		this.placeables=placeables;
		this.placeable=null;
		this.states=states;
		this.locations=locations;
		this.userDefinedData=userDefinedData;
	}

	/**
	 * Any exception from a malformed object is discarded, keeping whatever fields were read before
	 * it.
	 */
	public Placeable(final JSONObject json) {
		try { fromJSONObject(json); } catch (Exception x) { }
	}
	
	public void process(
			final JSONArray     placeables,
			final Rect          location,
			final int           worldSize) {

		process(placeables,location.getPosition(),worldSize);
	}

	public void process(
			final JSONArray     placeables,
			final Point         location,
			final int           worldSize) {
		
		// An exception stops the loop and the method returns quietly; entries already appended
		// stay in the array.
		try {
			// For example, origin (100,200) with offset (3,-2) gives x 103 and y 198 before
			// wrapping.
			for(final int[] loc:locations) {
				final JSONObject p=new JSONObject();
		
				if(this.placeables!=null) {
					// Each location draws its own id, so one multi-id Placeable can yield mixed
					// ids.
					p.put("placeable",this.placeables[WorldGenerator.getRandom().nextInt(this.placeables.length)]);
				} else {
					p.put("placeable",this.placeable);
				}
				
				p.put("loc",new JSONObject());
				p.getJSONObject("loc").put("x",FastMath.wrap(location.getX()+loc[X],worldSize));
				p.getJSONObject("loc").put("y",FastMath.wrap(location.getY()+loc[Y],worldSize));
				
				if(states!=null) {
					// A single state is copied without touching the random source; a null single
					// state, as from the state-less single-location constructor, makes org.json
					// drop the key.
					if(states.length==1) {
						p.put("state",this.states[0]);
					}  else {
						p.put("state",this.states[WorldGenerator.getRandom().nextInt(this.states.length)]);
					}
				}
						
				if(userDefinedData!=null) {
					p.put("userDefinedData",userDefinedData);
				}
				
				placeables.put(p);
			}
		} catch (Exception x) {
			
		}
	}

	public void process(
			final JSONArray     placeables) {
		try {
			for(final int[] loc:locations) {
				final JSONObject p=new JSONObject();

				if(this.placeables!=null) {
					p.put("placeable",this.placeables[WorldGenerator.getRandom().nextInt(this.placeables.length)]);
				} else {
					p.put("placeable",this.placeable);
				}
				
				p.put("loc",new JSONObject());
				// Offsets are written unwrapped, as absolute coordinates.
				p.getJSONObject("loc").put("x",loc[X]);
				p.getJSONObject("loc").put("y",loc[Y]);
				
				if(states!=null) {
					if(states.length==1) {
						p.put("state",this.states[0]);
					}  else {
						p.put("state",this.states[WorldGenerator.getRandom().nextInt(this.states.length)]);
					}
				}
				
				if(userDefinedData!=null) {
					p.put("userDefinedData",userDefinedData);
				}
						
				placeables.put(p);
			}
		} catch (Exception x) {
			
		}
	}

	/**
	 * Returns true when the argument equals the single id or any of the choices; a null argument
	 * always gives false.
	 */
	public boolean matches(final String placeable) {
		if(placeable!=null) {
			if(this.placeable!=null && this.placeable.equals(placeable)) return true;
			
			if(this.placeables!=null) {
				for(final String s:this.placeables) if(s.equals(placeable)) return true;
			}
		}
		
		return false;
	}

	public JSONObject getUserDefinedData() {
		return userDefinedData;
	}

	public void setUserDefinedData(final JSONObject userDefinedData) {
		this.userDefinedData = userDefinedData;
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// placeable takes precedence over placeables; when neither key is present, both fields
		// keep their current values.
		if(json.has("placeable")) {
			placeables = null;
			placeable  = json.getString("placeable");
		} else if(json.has("placeables")) {
			JSONArray placeableArray=json.getJSONArray("placeables");
			
			placeables = new String[placeableArray.length()];
			placeable  = null;
			
			for(int i=0;i<placeableArray.length();i++) {
				placeables[i]=placeableArray.getString(i);
			}
		}
		
		if(json.has("state")) {
			states = new String[] { json.getString("state") };
		} else if(json.has("states")) {
			JSONArray stateArray = json.getJSONArray("states");
			
			states = new String[stateArray.length()];
			
			for(int i=0;i<stateArray.length();i++) states[i]=stateArray.getString(i);
		} else {
			// states is cleared when neither state key is present, unlike userDefinedData, which
			// keeps its value.
			states = null;
		}
		
		if(json.has("locs")) {
			JSONArray locationArray=json.getJSONArray("locs");
			
			// locs takes precedence over loc; with neither key, locations becomes null, so a later
			// process call fails on its first step and writes nothing.
			locations=new int[locationArray.length()][2];
			
			for(int i=0;i<locationArray.length();i++) {
				locations[i][X]=locationArray.getJSONObject(i).getInt("x");
				locations[i][Y]=locationArray.getJSONObject(i).getInt("y");
			}
		} else if(json.has("loc")) {
			locations=new int[1][2];
			locations[0][X]=json.getJSONObject("loc").getInt("x");
			locations[0][Y]=json.getJSONObject("loc").getInt("y");
		} else {
			locations=null;
		}
		
		if(json.has("userDefinedData")) {
			userDefinedData=json.getJSONObject("userDefinedData");
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		
		if(ret.has("placeable")) {
			placeables = null;
			placeable  = ret.getString("placeable");
		} else if(ret.has("placeables")) {
			JSONArray placeableArray=ret.getJSONArray("placeables");
			
			placeables = new String[placeableArray.length()];
			placeable  = null;

			for(int i=0;i<placeableArray.length();i++) {
				placeables[i]=placeableArray.getString(i);
			}
		}
		
		// Several ids are written as a placeables array; otherwise the single id goes under
		// placeable.
		if(placeables!=null) {
			JSONArray placeableArray=new JSONArray();
			
			for(int i=0;i<placeables.length;i++) {
				placeableArray.put(placeables[i]);
			}
			
			ret.put("placeables", placeableArray);
		} else {
			ret.put("placeable", placeable);
		}
		
		if(states!=null) {
			if(states.length==1) {
				ret.put("state", states[0]);
			} else {
				JSONArray stateArray = new JSONArray();
				
				for(int i=0;i<states.length;i++) {
					stateArray.put(states[i]);
				}
				
				ret.put("states", stateArray);
			}
		}
		
		if(locations!=null) {
			// One location is written under loc and several under locs, matching what
			// fromJSONObject reads back.
			if(locations.length==1) {
				ret.put("loc",new Point(locations[0][X],locations[0][Y]).toJSONObject());
			} else {
				JSONArray locationArray = new JSONArray();
				
				for(int i=0;i<locations.length;i++) {
					locationArray.put(new Point(locations[i][X],locations[i][Y]).toJSONObject());
				}
				
				ret.put("locs", locationArray);
			}
		}
		
		if(userDefinedData!=null) {
			ret.put("userDefinedData",userDefinedData);
		}
		
		return ret;
	}
}
