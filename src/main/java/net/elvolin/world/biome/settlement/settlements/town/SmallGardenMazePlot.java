package net.elvolin.world.biome.settlement.settlements.town;

import org.json.JSONObject;

/**
 * Plot that adds no state of its own. Its JSON form is exactly the base Plot form, so hydration
 * and serialization both defer to Plot.
 */
public class SmallGardenMazePlot extends Plot {

	public SmallGardenMazePlot(JSONObject jo) {
		super(jo);
	}

	/**
	 * Hydrate this Plot instance from a JSON object.
	 * 
	 * @param jo the data to hydrate this plot with
	 */
	@Override
	public void fromJSONObject(JSONObject jo) {
		super.fromJSONObject(jo);
	}

	/**
	 * Serialize this plot instance as a JSON object.
	 * 
	 * @return the serialized representation of this plot's state
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jo = super.toJSONObject();
		return jo;
	}
}
