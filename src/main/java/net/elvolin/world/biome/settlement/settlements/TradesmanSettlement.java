/*
 * Describes a tradesman's settlement: the base settlement data plus a crafting station, a trade
 * and the tradesman's name and gender, saved and loaded under matching JSON keys. Like the lyceum
 * it has a single STREET_ADDRESS entry point, whose pathing mask is the bounds plus two narrow
 * strips past the far y edge.
 */
package net.elvolin.world.biome.settlement.settlements;

import net.elvolin.math.NamedLocation;
import net.elvolin.math.Rect;

import org.json.JSONObject;

public class TradesmanSettlement extends Settlement {
	private String craftingStation;
	private String trade;
	private int tradesmanGender;
	private String tradesmanName;
	
	public TradesmanSettlement(JSONObject obj) {
		super(obj);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#getEntryPoints()
	 */
	@Override
	public NamedLocation[] getEntryPoints()
	{
		// The entry is null when that point of interest is absent.
		return(new NamedLocation[] {
			getPointOfInterest("STREET_ADDRESS")
		});
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#getPathingMaskForEntryPoint(java.lang.String)
	 */
	@Override
	public Rect[] getPathingMaskForEntryPoint(String pointOfInterest)
	{
		if("STREET_ADDRESS".equals(pointOfInterest))
		{
			// Bounds at (4,6) with height 5 put the strips at (4,11) and (12,11).
			return(new Rect[] {
				new Rect(getBounds()),
				new Rect(getBounds().getPosition().getX(),getBounds().getPosition().getY()+getBounds().getSize().getH(),3,4),
				new Rect(getBounds().getPosition().getX()+8,getBounds().getPosition().getY()+getBounds().getSize().getH(),3,4)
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
		
		// All four keys are required; any missing one fails the load.
		craftingStation=obj.getString("craftingStation");
		trade=obj.getString("trade");
		tradesmanGender=obj.getInt("tradesmanGender");
		tradesmanName=obj.getString("tradesmanName");
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject out=super.toJSONObject();
		
		out.put("craftingStation", craftingStation);
		out.put("trade", trade);
		out.put("tradesmanGender", tradesmanGender);
		out.put("tradesmanName", tradesmanName);
		
		return(out);
	}
	
	public String getCraftingStation() {
		return(craftingStation);
	}
	
	public String getTrade() {
		return(trade);
	}
	
	public String getTradesman() {
		// Returns the text before the first space, so "A B C" gives "A"; a name without a space
		// comes back whole.
		if(tradesmanName.indexOf(" ")>=0) {
			return(tradesmanName.substring(0,tradesmanName.indexOf(" ")));
		}
		
		return(tradesmanName);
	}
	
	public int getTradesmanGender() {
		return(tradesmanGender);
	}
}
