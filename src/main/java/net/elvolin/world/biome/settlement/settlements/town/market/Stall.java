/*
 * Holds one market stall's service string and copies it between the object and a JSON object under
 * the key "service".
 */
package net.elvolin.world.biome.settlement.settlements.town.market;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Stall implements JSONObjectSerializable
{
	private String service;
	
	public Stall(JSONObject serialized)
	{
		// A missing or non-string "service" makes getString throw; the exception is swallowed
		// here, so service stays null.
		try
		{
			fromJSONObject(serialized);
		}
		catch (JSONException e) {}
	}
	
	public void fromJSONObject(JSONObject serialized)
	{
		this.service = serialized.getString("service");
	}

	public JSONObject toJSONObject()
	{
		JSONObject game = new JSONObject();
		
		game.put("service", service);
		
		return game;
	}
}
