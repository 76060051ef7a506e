/*
 * Describes a straight town street as a grid line, where its id is also the row (west-east) or
 * column (north-south) it runs along. Both constructors and fromJSONObject correct the orientation
 * and then derive the width split. toJSONObject writes only the four stored fields, so the split
 * is rebuilt on each load.
 */
package net.elvolin.world.biome.settlement.settlements.town;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class Street implements JSONObjectSerializable {

	public static final int ORIENTATION_WE = 0;
	public static final int ORIENTATION_NS = 1;
	
	private int id;
	private int streetWidth;
	private int orientation;
	private int[] widthOffsets;
	private String name;
	
	public Street(int id, int streetWidth, int orientation, String name) {
		this.id=id;
		this.streetWidth=streetWidth;
		this.orientation=orientation;
		this.name=name;
		
		// Any orientation other than 0 or 1, such as 7, falls back to ORIENTATION_WE.
		if(this.orientation!=ORIENTATION_WE && this.orientation!=ORIENTATION_NS) {
			this.orientation = Street.ORIENTATION_WE;
		}
		
		computeWidthOffsets();
	}
	
	/**
	 * Unlike Road, this constructor does not swallow a bad definition but rethrows it as an
	 * IllegalArgumentException.
	 */
	public Street(JSONObject jo) {
		try {
			fromJSONObject(jo);
			
		} catch (JSONException e) {
			throw new IllegalArgumentException("Invalid street definition.", e);
		}
	}

	/**
	 * Splits the width into two sides with the smaller one first. A width of 5 gives 2 and 3, and
	 * a width of 4 gives 2 and 2.
	 */
	private void computeWidthOffsets() {
		this.widthOffsets = new int[2];
		this.widthOffsets[0]=(int)Math.floor((double)this.streetWidth/2d);
		this.widthOffsets[1]=this.streetWidth-this.widthOffsets[0];
	}
	
	/**
	 * Only the coordinate across the street is compared with id. Neither the width nor the
	 * position along the street is checked.
	 */
	public boolean pointLiesOnRoad(Point p) {
		boolean pliesOnRoad = false;
		
		switch(this.orientation) {
			case ORIENTATION_WE:
				pliesOnRoad=(p.getY()==this.id);
				break;
				
			case ORIENTATION_NS:
				pliesOnRoad=(p.getX()==this.id);
				break;
		}

		return pliesOnRoad;
	}
	
	public int getId() {
		return this.id;
	}
	
	public int getStreetWidth() {
		return this.streetWidth;
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		try {
			return toJSONObject().toString();

		} catch (JSONException e) {
			return "{}";
		}
	}
	
	@Override
	public void fromJSONObject(JSONObject jo) {
		this.id = jo.getInt("id");
		this.streetWidth = jo.getInt("streetWidth");
		this.orientation = jo.getInt("orientation");
		this.name = jo.getString("name");
		
		if(this.orientation!=ORIENTATION_WE && this.orientation!=ORIENTATION_NS) {
			this.orientation = Street.ORIENTATION_WE;
		}
		
		computeWidthOffsets();
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();

		jo.put("id", this.id);
		jo.put("streetWidth", this.streetWidth);
		jo.put("orientation", this.orientation);
		jo.put("name", this.name);
		
		return jo;
	}
}
