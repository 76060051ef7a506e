/*
 * Holds one spawnable NPC id with its chance divided by the total of all chances.
 */
package net.elvolin.state.item.action.update;

import org.json.JSONException;
import org.json.JSONObject;

final class NpcSpawnEntry implements Comparable {
	String npcId;
	double weight;
	
	public NpcSpawnEntry(JSONObject json, double totalWeight) {
		try {
			this.npcId=json.getString("id");
			this.weight=json.getDouble("chance")/totalWeight;
		} catch (JSONException e) { /* noop */ }
	}

	@Override
	public final String toString() {
		return this.weight+" "+this.npcId;
	}

	@Override
	public final int compareTo(Object o) {
		NpcSpawnEntry other=(NpcSpawnEntry)o, That=this;
		
		// Sorts by weight ascending, with ties broken by id descending. Equal weight and id
		// compare as zero, so a TreeSet keeps just one.
		return ((That.weight==other.weight)?-That.npcId.compareTo(other.npcId):(That.weight>other.weight?1:-1));
	}
}
