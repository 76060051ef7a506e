/*
 * Holds a named road between two end points and converts it to and from JSON under the keys id,
 * name, endPointOne and endPointTwo. The route and the settlements at each end are not stored:
 * each getter asks the terrain and settlement list of the world held by State.instance() when it
 * is called, so that world must be loaded before they are used.
 */
package net.elvolin.world.biome.settlement.settlements.town;

import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.world.biome.settlement.settlements.Settlement;

import org.json.JSONException;
import org.json.JSONObject;

public class Road implements JSONObjectSerializable {
	private String id;
	private String name;
	private Point endPointOne;
	private Point endPointTwo;

	public Road(String id, String name, Point endPointOne, Point endPointTwo) {
		this.id = id;
		this.name = name;
		this.endPointOne = endPointOne;
		this.endPointTwo = endPointTwo;
	}
	
	/**
	 * A JSONException is swallowed here. Fields read before the failing key keep their values, and
	 * the rest stay null.
	 */
	public Road(JSONObject jo) {
		try {
			fromJSONObject(jo);
			
		} catch (JSONException e) {}
	}

	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public Point getEndPointOne() {
		return endPointOne;
	}

	public Point getEndPointTwo() {
		return endPointTwo;
	}

	/**
	 * The terrain recomputes the route between the two end points on every call, so a caller that
	 * reuses the path should keep the returned list.
	 */
	public List<Point> getPath() {
		return State.instance().getWorld().getOverworldInstance().getTerrain().getPath(endPointOne, endPointTwo);
	}

	public Settlement getDestinationOne() {
		return State.instance().getWorld().getSettlements().findSettlementByPointOfInterest(endPointOne);
	}

	public Settlement getDestinationTwo() {
		return State.instance().getWorld().getSettlements().findSettlementByPointOfInterest(endPointTwo);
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
		this.id = jo.getString("id");
		this.name = jo.getString("name");
		this.endPointOne = new Point(jo.getJSONObject("endPointOne"));
		this.endPointTwo = new Point(jo.getJSONObject("endPointTwo"));
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();

		jo.put("id", id);
		jo.put("name", name);
		jo.put("endPointOne", endPointOne.toJSONObject());
		jo.put("endPointTwo", endPointTwo.toJSONObject());

		return jo;
	}
}
