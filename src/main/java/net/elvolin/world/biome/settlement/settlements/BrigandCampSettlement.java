package net.elvolin.world.biome.settlement.settlements;

import org.json.JSONObject;

/**
 * Settlement that also carries a required long name, read from and written back to the "longName"
 * key.
 */
public class BrigandCampSettlement extends Settlement {
	private String longName;
	
	public BrigandCampSettlement(JSONObject obj) {
		super(obj);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		super.fromJSONObject(obj);
		
		// getString throws when the key is missing; the base constructor rethrows that, so the
		// settlement is not loaded.
		longName=obj.getString("longName");
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject out=super.toJSONObject();
		
		out.put("longName",longName);
		
		return(out);
	}
}
