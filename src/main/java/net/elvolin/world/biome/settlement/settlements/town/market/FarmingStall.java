/*
 * Mirrors Stall exactly: a farming stall is built from, and written back to, a JSON object holding
 * its service string.
 */
package net.elvolin.world.biome.settlement.settlements.town.market;

import org.json.JSONObject;

public class FarmingStall extends Stall
{
	public FarmingStall(JSONObject serialized)
	{
		super(serialized);
	}

	public void fromJSONObject(JSONObject serialized)
	{
		super.fromJSONObject(serialized);
	}

	public JSONObject toJSONObject()
	{
		return super.toJSONObject();
	}
}
