/*
 * Builds a quest that asks the player to get near one NPC or one of several NPCs. preProcess
 * resolves the NPC ids into a field and sets the npcName and npcCount variables, and postProcess
 * turns that list into a proximity requirement. The amount defaults to 1 and the chance to 1.0
 * when they are not given.
 */
package net.elvolin.state.quest.procedural;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExistingNPCProximity extends BaseProceduralQuest
{
	private List<String>	npcIds=null;
	
	public ExistingNPCProximity(JSONObject data)
	{
		super(data);
	}

	@Override
	public void preProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{
		String npcName=propset.has("npcName")?
						propset.getString("npcName"):
							null;
		
		this.npcIds=new ArrayList<String>();
		
		if(propset.has("npcId"))
		{
			// With a single id and no explicit "npcName", the name is read from that NPC's
			// definition.
			this.npcIds.add(State.filter(propset.getString("npcId"),variables));
			
			if(npcName==null)
			{
				npcName=WorldGenerator.getNpcDefinitions().getNpcDef(this.npcIds.get(0)).getString("name");
			}
		}
		else
		{
			JSONArray npcIds=propset.getJSONArray("npcIds");
		
			for(int i=0;i<npcIds.length();i++)
			{
				String npcId=State.filter(npcIds.getString(i),variables);
				
				// In the list form, ids without an NPC definition are dropped, and npcName stays
				// null unless it was given explicitly.
				if(WorldGenerator.getNpcDefinitions().hasNpcDef(npcId))
				{
					this.npcIds.add(npcId);
				}
			}
		}
		
		variables.put("npcName",	npcName);
		variables.put("npcCount",	String.valueOf(readAmount(propset)));
	}

	@Override
	public void postProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{
		// Only a list of exactly one id uses the single-id overload; zero or several ids go
		// through the array overload.
		if(this.npcIds.size()==1)
		{
			questJson.getJSONArray("requirements").put(getNPCProximityProgress(
							questJson.getString("questId"),
							"NPC.PROXIMITY",
							State.filter(propset.getString("progressText"),variables),
							readAmount(propset),
							this.npcIds.get(0),
							propset.has("failText")?State.filter(propset.getString("failText"),variables):null,
							propset.has("chance")?propset.getDouble("chance"):1.0d));
		}
		else
		{
			String[] npcIds=new String[this.npcIds.size()];
			
			this.npcIds.toArray(npcIds);
			
			questJson.getJSONArray("requirements").put(getNPCProximityProgress(
												questJson.getString("questId"),
												"NPC.PROXIMITY",
												State.filter(propset.getString("progressText"),variables),
												readAmount(propset),
												npcIds,
												propset.has("failText")?State.filter(propset.getString("failText"),variables):null,
												propset.has("chance")?propset.getDouble("chance"):1.0d));
		}
	}
	
	/**
	 * Returns "amount" when present, otherwise 1.
	 */
	private static final int readAmount(JSONObject propset)
	{
		return propset.has("amount")?propset.getInt("amount"):1;
	}
}
