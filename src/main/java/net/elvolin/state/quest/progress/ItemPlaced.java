/*
 * Counts placeable items of a configured kind that the quester places. setProps makes sure a
 * "piiRefs" array exists in the saved props, and init rebuilds the ref list from it and subscribes
 * to the item-placed metric. Each matching event appends a ref, rewrites "piiRefs" and calls
 * updateProgress. getPrevCount returns the list size, so the saved refs are the progress count.
 */
package net.elvolin.state.quest.progress;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPlaced extends CountableBasedProgress implements IMetricListener {
	private String placeableId = null;
	/**
	 * Its size is the count, and it mirrors the "piiRefs" prop so that progress survives reloads.
	 */
	private List<IdPairAlt> placedRefs = null;
    private PlayerCharacter quester = null;
    
	@Override
	public void setConditionProps(JSONObject props) {
		super.setConditionProps(props);
		
		try{
			if(props.has("placeable")) {
				placeableId = props.getString("placeable");
			}
		} catch(JSONException je) {
			;
		}
	}

	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);
		
		try {
			if(!getProps().has("piiRefs")) {
				getProps().put("piiRefs",new JSONArray());
			}
		} catch(JSONException je) {
			;
		}
	}
	
	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.ITEM.PLACED",this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		placedRefs = new ArrayList<IdPairAlt>();
		quester     = progress.getQuester();
		
		quester.getMetricsManager().addListener("CORE.METRIC.ITEM.PLACED",this);
		
		try {
			JSONArray piiRefsProps = getProps().getJSONArray("piiRefs");
			
			for(int x=0;x<piiRefsProps.length();x++) {
				placedRefs.add(new IdPairAlt(piiRefsProps.getJSONObject(x)));
			}
		} catch(JSONException je) {
			;
		}
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		// Events after the required count is reached are ignored, which also stops the list from
		// growing.
		if(getPrevCount() < getCount()) {
			try {
				long itemInstanceId = ((JSONObject)newValue).getLong("itemInstanceId");
				
				// The placed item is looked up in the placeable cache of the quester's current
				// instance. A missing instance or item throws, and the catch below swallows it.
				PlaceableItemInstance pii = State.instance().getWorld().getInstance(
						quester.getInstanceId()).getPlaceableItemCache().getPlaceableItemReference(itemInstanceId);
								
				if(pii.getItemDef().getItemId().equals(placeableId)) {
					JSONArray addPiiRefsProps = new JSONArray();
					
					placedRefs.add(new IdPairAlt(pii.getInstanceId(),pii.getItemInstanceId()));
					
					// The prop is rebuilt from the full list so that it stays an exact copy of
					// placedRefs.
					for(IdPairAlt ref : placedRefs) {
						addPiiRefsProps.put(ref.toJSONObject());
					}

					getProps().put("piiRefs",addPiiRefsProps);

					updateProgress();
				}
			} catch(Exception e) {
				;
			}
		}
	}
	
	@Override
	protected int getPrevCount() {
		return placedRefs.size();
	}
}
