/*
 * Describes a lyceum settlement: the base settlement data plus a transit destination point, a
 * spell school and a deity, saved and loaded under matching JSON keys. It has one entry point, the
 * STREET_ADDRESS point of interest, whose pathing mask is the bounds plus two strips past the far
 * y edge.
 */
package net.elvolin.world.biome.settlement.settlements;

import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;

import org.json.JSONObject;

public class LyceumSettlement extends Settlement {
	private Point transitDestination;
	private String spellSchool;
	private String deity;
	
	public LyceumSettlement(JSONObject obj) {
		super(obj);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#getEntryPoints()
	 */
	@Override
	public NamedLocation[] getEntryPoints()
	{
		// The entry is null when no point of interest is named STREET_ADDRESS.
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
			// Bounds at (5,8) with height 10 put the strips at (5,18) and (19,18).
			return(new Rect[] {
				new Rect(getBounds()),
				new Rect(getBounds().getPosition().getX(),getBounds().getPosition().getY()+getBounds().getSize().getH(),9,4),
				new Rect(getBounds().getPosition().getX()+14,getBounds().getPosition().getY()+getBounds().getSize().getH(),9,4)
			});
		}
		
		// Any other name has no mask.
		return(null);
	}
	
	public Point getTransitDestination() {
		return(transitDestination);
	}
	
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		super.fromJSONObject(obj);
		
		// A missing "transitDestination" throws here; the base constructor rethrows that, so the
		// lyceum is not loaded.
		transitDestination=new Point(obj.getJSONObject("transitDestination"));
		spellSchool=obj.getString("spellSchool");
		deity=obj.getString("deity");
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject out=super.toJSONObject();
		
		// transitDestination is always set once construction succeeds, because loading throws
		// without it.
		out.put("transitDestination", transitDestination.toJSONObject());
		out.put("spellSchool", spellSchool);
		out.put("deity", deity);
		
		return(out);
	}
}
