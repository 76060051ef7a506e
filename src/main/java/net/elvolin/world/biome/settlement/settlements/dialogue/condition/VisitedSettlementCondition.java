/*
 * Dialogue condition that checks the player's visited-settlements metric store for one settlement
 * id, given through setSettlement or read from and written to the "settlement" key alongside the
 * base condition's fields.
 */
package net.elvolin.world.biome.settlement.settlements.dialogue.condition;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.dialogue.condition.DialogueCondition;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Met once the player has visited the settlement, as recorded by the
 * CORE.METRIC.SETTLEMENT.VISITED metric ("settlements" holds the visited ids).
 */
public class VisitedSettlementCondition extends DialogueCondition {
	private String settlement;

	public VisitedSettlementCondition() {
		super();
	}

	public VisitedSettlementCondition(JSONObject json) {
		super(json);
	}

	public void setSettlement(String settlement) {
		this.settlement = settlement;
	}

	@Override
	public boolean conditionMet(PlayerCharacter pc) {
		JSONObject visited = pc.getMetricsManager().getMetricStore("CORE.METRIC.SETTLEMENT.VISITED");

		// A player with no such store, or a store without the array, fails the condition instead
		// of throwing from getJSONArray.
		if(visited == null || !visited.has("settlements")) {
			return false;
		}

		JSONArray settlements = visited.getJSONArray("settlements");

		for(int i = 0; i < settlements.length(); i++) {
			// The match is exact and case-sensitive; with no settlement set, equals(null) is
			// false, so the condition is never met.
			if(settlements.getString(i).equals(settlement)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		super.fromJSONObject(json);

		// getString throws when "settlement" is absent, so every JSON definition must name one.
		settlement = json.getString("settlement");
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();

		json.put("settlement", settlement);

		return json;
	}
}
