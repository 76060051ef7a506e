package net.elvolin.world.biome.settlement.settlements.town;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.Game.IUpdateable;
import net.elvolin.state.State;
import net.elvolin.world.biome.settlement.settlements.town.market.Stall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plot holding market stalls, and it forwards update ticks to the stalls that are themselves
 * updateable.
 */
public class MarketPlot extends Plot implements IUpdateable {

	private List<Stall> stalls;
	
	private List<IUpdateable> updateableStalls = new ArrayList<IUpdateable>();
	
	public MarketPlot(JSONObject jo) {
		super(jo);
		
		// This runs after super(jo), because the updateableStalls initializer only runs once the
		// Plot constructor returns. Filling that list inside fromJSONObject would be wiped out.
		for(Stall market:stalls) {
			if(market instanceof IUpdateable) {
				updateableStalls.add((IUpdateable)market);
			}
		}
	}

	/**
	 * Hydrate this Plot instance from a JSON object.
	 * 
	 * @param jo the data to hydrate this plot with
	 */
	@Override
	public void fromJSONObject(JSONObject jo) {
		super.fromJSONObject(jo);
		
		JSONArray stalls = jo.getJSONArray("stalls");
		
		this.stalls = new ArrayList<Stall>();

		// A stall whose definition cannot be built or cast is skipped without notice. The stall
		// list may therefore be shorter than the JSON array.
		for(int i=0; i<stalls.length(); i++) {
			try {
				this.stalls.add((Stall)State.makeObjectFromJSONDefinition(stalls.getJSONObject(i)));
			} catch(Exception e) {}
		}
	}

	/**
	 * Serialize this plot instance as a JSON object.
	 * 
	 * @return the serialized representation of this plot's state
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jo = super.toJSONObject();
		JSONArray stalls = new JSONArray();
		
		jo.put("stalls", stalls);
		
		for(Stall stall:this.stalls) {
			stalls.put(State.makeJSONDefinitionFromObject(stall));
		}
		
		return jo;
	}

	@Override
	public void update(long ms) {
		// Only stalls found updateable at construction get ticks. Stalls reloaded later through
		// fromJSONObject are not added here.
		for(IUpdateable market:updateableStalls) {
			market.update(ms);
		}
	}
}
