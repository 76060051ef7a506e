package net.elvolin.world.biome.settlement.settlements.town;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Rect;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base town plot with an id, name, two rectangles and named points of interest. Subclasses extend
 * fromJSONObject and toJSONObject and must call super first.
 */
public class Plot implements JSONObjectSerializable {

	protected String id;
	protected String name;
	protected Rect actualDimensions;
	protected Rect logicalDimensions;
	protected List<NamedLocation> pointsOfInterest;

	/**
	 * Any parse failure is rethrown as IllegalArgumentException, so no partly filled plot is
	 * returned; TownSettlement skips the plot.
	 */
	public Plot(JSONObject jo) {
		try {
			fromJSONObject(jo);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid plot definition.", e);
		}
	}
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Rect getActualDimensions() {
		return actualDimensions;
	}

	public Rect getLogicalDimensions() {
		return logicalDimensions;
	}

	public void addPointOfInterest(NamedLocation poi) {
		pointsOfInterest.add(poi);
	}
	
	/**
	 * Looks the entry up by list equality against a NamedLocation built from the name alone.
	 * Returns null when no entry matches.
	 */
	public NamedLocation getPointOfInterest(String poi) {
		int indexOfPOI = -1;
		
		if((indexOfPOI=pointsOfInterest.indexOf(new NamedLocation(poi)))>=0) {
			return pointsOfInterest.get(indexOfPOI);
		}
		
		return null;
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this plot.
	 */
	public List<NamedLocation> listPointsOfInterest() {
		return pointsOfInterest;
	}
	
	/**
	 * Hydrate this Plot instance from a JSON object.
	 * 
	 * @param jo the data to hydrate this plot with
	 */
	@Override
	public void fromJSONObject(JSONObject jo) {
		this.id = jo.getString("id");
		this.name = jo.getString("name");
		this.actualDimensions = new Rect(jo.getJSONObject("actualDimensions"));
		this.logicalDimensions = new Rect(jo.getJSONObject("logicalDimensions"));
		this.pointsOfInterest = new ArrayList<NamedLocation>();
		// A missing key means no points of interest. This mirrors toJSONObject, which omits the
		// key when the list is empty.
		if(jo.has("pointsOfInterest")) {
			for(int i=0;i<jo.getJSONArray("pointsOfInterest").length(); i++) {
				this.pointsOfInterest.add(new NamedLocation(jo.getJSONArray("pointsOfInterest").getJSONObject(i)));
			}
		}
	}

	/**
	 * Serialize this plot instance as a JSON object.
	 * 
	 * @return the serialized representation of this plot's state
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();
		
		jo.put("id", this.id);
		jo.put("name", this.name);
		jo.put("actualDimensions", this.actualDimensions.toJSONObject());
		jo.put("logicalDimensions", this.logicalDimensions.toJSONObject());
		
		// The key is left out when the list is empty. fromJSONObject reads that back as an empty
		// list.
		if(this.pointsOfInterest.size()>0) {
			jo.put("pointsOfInterest", new JSONArray());
			for(NamedLocation poi:this.pointsOfInterest) {
				jo.getJSONArray("pointsOfInterest").put(poi.toJSONObject());
			}
		}
		
		return jo;
	}
}
