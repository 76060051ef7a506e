/*
 * Describes a farm settlement: the base settlement data plus crop type, livestock type and the
 * farmer's name and gender, read and written under the same JSON keys so a saved object loads
 * back. The base constructor calls fromJSONObject, which fills the base fields first and then the
 * four farm keys. Two entry points, the northern and southern street addresses, are looked up by
 * name among the points of interest, and each name selects its own set of pathing rectangles.
 */
package net.elvolin.world.biome.settlement.settlements;

import net.elvolin.math.NamedLocation;
import net.elvolin.math.Rect;

import org.json.JSONObject;

public class FarmSettlement extends Settlement {
	public static final String[] LIVESTOCK_TYPE=new String[] {
		"YELLOW.CHICK",
		"PINK.PIGLET",
		"BROWN.CALF",
		"WHITE.LAMB"
	};
	
	private String cropType;
	private String livestockType;
	private int farmerGender;
	private String farmerName;
	
	public FarmSettlement(JSONObject obj) {
		super(obj);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#getEntryPoints()
	 */
	@Override
	public NamedLocation[] getEntryPoints()
	{
		// Either entry is null when the settlement has no point of interest with that name.
		return(new NamedLocation[] {
			getPointOfInterest("NORTHERN_STREET_ADDRESS"),
			getPointOfInterest("SOUTHERN_STREET_ADDRESS")
		});
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#getPathingMaskForEntryPoint(java.lang.String)
	 */
	@Override
	public Rect[] getPathingMaskForEntryPoint(String pointOfInterest)
	{
		if("NORTHERN_STREET_ADDRESS".equals(pointOfInterest))
		{
			// The bounds come first, then two strips starting four units before the bounds' y:
			// bounds at (10,20) put them at (10,16) and (22,16).
			return(new Rect[] {
				new Rect(getBounds()),
				new Rect(getBounds().getPosition().getX(),getBounds().getPosition().getY()-4,7,4),
				new Rect(getBounds().getPosition().getX()+12,getBounds().getPosition().getY()-4,6,4)
			});
		}
		else if("SOUTHERN_STREET_ADDRESS".equals(pointOfInterest))
		{
			// These strips start at y plus height, past the far edge: bounds at (10,20) with
			// height 12 put them at (10,32) and (19,32).
			return(new Rect[] {
				new Rect(getBounds()),
				new Rect(getBounds().getPosition().getX(),getBounds().getPosition().getY()+getBounds().getSize().getH(),4,4),
				new Rect(getBounds().getPosition().getX()+9,getBounds().getPosition().getY()+getBounds().getSize().getH(),9,4)
			});
			
		}
		
		return(null);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		super.fromJSONObject(obj);
		
		cropType=obj.getString("cropType");
		livestockType=obj.getString("livestockType");
		farmerGender=obj.getInt("farmerGender");
		farmerName=obj.getString("farmerName");
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject out=super.toJSONObject();
		
		out.put("cropType", cropType);
		out.put("livestockType", livestockType);
		out.put("farmerGender", farmerGender);
		out.put("farmerName", farmerName);
		
		return(out);
	}
	
	public String getFarmer() {
		return(farmerName);
	}
	
	public int getFarmerGender() {
		return(farmerGender);
	}
}
