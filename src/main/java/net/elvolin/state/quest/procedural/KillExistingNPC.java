/*
 * Builds a quest that asks the player to kill a number of NPCs of one type or of several types.
 * preProcess resolves the ids into a field and sets the npcName and npcCount variables, and
 * postProcess adds a kill requirement using the single-id or array form.
 */
package net.elvolin.state.quest.procedural;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;

import org.json.JSONArray;
import org.json.JSONObject;

public class KillExistingNPC extends BaseProceduralQuest
{
	private List<String> npcIds=null;
	
	public KillExistingNPC(JSONObject data)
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

				// Unlike the proximity quest, listed ids are kept without checking that an NPC
				// definition exists.
				this.npcIds.add(npcId);
			}
		}
		
		variables.put("npcName",	npcName);
		// "amount" is required here; there is no default.
		variables.put("npcCount",	String.valueOf(propset.getInt("amount")));
	}

	@Override
	public void postProcess(JSONObject questJson, Object questDef, JSONObject propset, Map variables)
	{		
		// A list with any size other than one uses the array overload.
		if(this.npcIds.size()==1)
		{
			questJson.getJSONArray("requirements").put(getNPCKilledProgress("KILL.NPC",State.filter(propset.getString("progressText"),variables),propset.getInt("amount"),this.npcIds.get(0)));
		}
		else
		{
			String[] npcIds=new String[this.npcIds.size()];
			
			this.npcIds.toArray(npcIds);
			
			questJson.getJSONArray("requirements").put(getNPCKilledProgress("KILL.NPC",State.filter(propset.getString("progressText"),variables),propset.getInt("amount"),npcIds));
		}
	}
}
