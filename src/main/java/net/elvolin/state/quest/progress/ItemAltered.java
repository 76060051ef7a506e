/*
 * Counts distinct placeable items of a configured kind that the quester changes from a configured
 * starting state to a configured ending state. setProps makes sure a "piiRefs" array exists in the
 * saved props, and init rebuilds the ref list from it and subscribes to the placeable-altered
 * metric. Each matching event appends a ref, rewrites "piiRefs" and calls updateProgress.
 * getPrevCount returns the list size, so the saved refs are the progress count.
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

public class ItemAltered extends CountableBasedProgress implements IMetricListener {
	/**
	 * Kept in step with the "piiRefs" prop, so a reload restores progress and already counted
	 * placeables are still recognised.
	 */
	private List<IdPair> alteredRefs = null;
	private String placeableId = null;
	private String startingState = null;
    private String endingState = null;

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

		try{
			if(props.has("startingState")) {
				startingState = props.getString("startingState");
			}
		} catch(JSONException je) {
			;
		}

		try{
			if(props.has("endingState")) {
				endingState = props.getString("endingState");
			}
		} catch(JSONException je) {
			;
		}
	}
	
	@Override
	public void setProps(JSONObject props) {
		super.setProps(props);
		
		try {
			// Only seeds an empty array, so refs saved earlier survive and init can read "piiRefs"
			// without a missing-key failure.
			if(!getProps().has("piiRefs")) {
				getProps().put("piiRefs",new JSONArray());
			}
		} catch(JSONException je) {
			;
		}
	}
	
	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.PLACEABLE.ITEM.ALTERED",this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		alteredRefs = new ArrayList<IdPair>();
		quester     = progress.getQuester();
		
		quester.getMetricsManager().addListener("CORE.METRIC.PLACEABLE.ITEM.ALTERED",this);
		
		try {
			// A JSON error stops loading at the failing entry and keeps the refs read before it.
			JSONArray piiRefsProps = getProps().getJSONArray("piiRefs");
			
			for(int x=0;x<piiRefsProps.length();x++) {
				alteredRefs.add(new IdPair(piiRefsProps.getJSONObject(x)));
			}
		} catch(JSONException je) {
			;
		}
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		// Once the list reaches the required count, further events are ignored.
		if(getPrevCount() < getCount()) {
			try {
				// The previous state and the new state must both match. Any cast, missing key or
				// failed lookup on the event payload is swallowed by the catch below.
				if(startingState.equals(((JSONObject)newValue).getString("previousState")) &&
				   endingState.equals(((JSONObject)newValue).getString("state"))) {
					long itemInstanceId = ((JSONObject)newValue).getLong("itemInstanceId");
					
					PlaceableItemInstance pii = State.instance().getWorld().getInstance(
							quester.getInstanceId()).getPlaceableItemCache().getPlaceableItemReference(itemInstanceId);
									
					IdPair ref = new IdPair(pii.getInstanceId(),pii.getItemInstanceId());
					
					// Duplicates are judged by List.contains, that is by IdPair equality, so
					// altering the same placeable again adds nothing.
					if(pii.getItemDef().getItemId().equals(placeableId) && !alteredRefs.contains(ref)) {
						JSONArray addPiiRefsProps = new JSONArray();
						
						alteredRefs.add(ref);
						
						// The prop is rebuilt from the whole list so that it stays an exact copy
						// of alteredRefs.
						for(IdPair ar : alteredRefs) {
							addPiiRefsProps.put(ar.toJSONObject());
						}
	
						getProps().put("piiRefs",addPiiRefsProps);
	
						updateProgress();
					}
				}
			} catch(Exception e) {
				;
			}
		}
	}
	
	@Override
	protected int getPrevCount() {
		return alteredRefs.size();
	}
}
