package net.elvolin.world.biome.settlement.settlements.town;

import net.elvolin.math.Point;

import org.json.JSONObject;

/**
 * Plot with a transit destination point. That point is required in its JSON, and toJSONObject
 * assumes it is non-null.
 */
public class RapidTransitPlot extends Plot {

	private Point transitDestination;
	
	public RapidTransitPlot(JSONObject jo) {
		super(jo);
	}

	public Point getTransitDestination() {
		return transitDestination;
	}
	
	/**
	 * Hydrate this Plot instance from a JSON object.
	 * 
	 * @param jo the data to hydrate this plot with
	 */
	@Override
	public void fromJSONObject(JSONObject jo) {
		super.fromJSONObject(jo);
		
		this.transitDestination = new Point(jo.getJSONObject("transitDestination"));
	}

	/**
	 * Serialize this plot instance as a JSON object.
	 * 
	 * @return the serialized representation of this plot's state
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jo = super.toJSONObject();

		jo.put("transitDestination", this.transitDestination.toJSONObject());
		
		return jo;
	}
}
