/*
 * Reads and writes an ordered list of ChainedQuest links stored under the "chain" array key, and
 * keeps array order in both directions.
 */
package net.elvolin.state.quest.chain;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestChain implements JSONObjectSerializable {

	private List<ChainedQuest> chain;
	
	/**
	 * A JSONException is swallowed; if "chain" is missing, the list has already been created
	 * empty, so getChain returns an empty list rather than null.
	 */
	public QuestChain(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch(JSONException JSONe) { }
	}

	public List<ChainedQuest> getChain() {
		return chain;
	}

	@Override
	public void fromJSONObject(JSONObject o) {
		chain = new ArrayList<ChainedQuest>();
		
		for(int i=0, ic = o.getJSONArray("chain").length(); i<ic; i++) {
			chain.add(new ChainedQuest(o.getJSONArray("chain").getJSONObject(i)));
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject rv      = new JSONObject();
		JSONArray  rvChain = new JSONArray();
		
		rv.put("chain", rvChain);
		
		for(ChainedQuest link : chain) {
			rvChain.put(link.toJSONObject());
		}
		
		return rv;
	}

}
