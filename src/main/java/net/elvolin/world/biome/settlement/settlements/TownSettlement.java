/*
 * Models a town as a settlement made of plots and a grid of streets, loaded from and saved to JSON
 * along with the base fields and a founding date. Streets are found by orientation and id, and two
 * crossing streets are linked by an intersection point of interest whose name holds the
 * north-south id first, then the west-east id. Intersections and crossing streets come back sorted
 * by distance from the bounds position, and perimeter roads are found through the north-west and
 * south-east corner points. Updateable plots are collected once at construction and driven by
 * update.
 */
package net.elvolin.world.biome.settlement.settlements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.Game.IUpdateable;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.world.biome.settlement.settlements.town.Plot;
import net.elvolin.world.biome.settlement.settlements.town.Street;

import org.json.JSONArray;
import org.json.JSONObject;

public class TownSettlement extends Settlement implements IUpdateable {
	/**
	 * Codes returned by getPerimeterRoad(Point) and accepted by getPerimeterRoad(int).
	 */
	public static final int NOT_ON_PERIMETER_ROAD=-1;
	public static final int NORTHERN_GATE_ROAD=0;
	public static final int EASTERN_GATE_ROAD=1;
	public static final int SOUTHERN_GATE_ROAD=2;
	public static final int WESTERN_GATE_ROAD=3;
	

	/**
	 * plots and streets have no initialiser, so the values set by fromJSONObject during the base
	 * constructor are kept.
	 */
	private List	plots;	
	/**
	 * This initialiser runs after the base constructor, so loading must not fill this list; the
	 * constructor body does that instead.
	 */
	private List	updateables	= new ArrayList();
	private long	foundingDate;
	private List streets;

	public TownSettlement(JSONObject obj) {
		super(obj);
		
		/* find updateables */
		for(Iterator i=plots.iterator();i.hasNext();)
		{
			Plot plot;
			
			// Only plots that loaded are scanned, once; plots added later through listPlots are
			// not updated.
			if((plot=(Plot)i.next()) instanceof IUpdateable)
			{
				updateables.add((IUpdateable)plot);
			}
		}	
	}	
	
	public final Plot getPlot(String id)
	{
		// A null id, or one matching no plot, gives null.
		if(id!=null)
		{
			for(Iterator i=plots.iterator();i.hasNext();)
			{
				Plot p;
				
				if(id.equals((p=(Plot)i.next()).getId()))
				{
					return(p);
				}
			}
		}
		
		return(null);
	}	

	public final List listPlots()
	{
		return(plots);
	}
	
	
	public Street getStreet(int orientation,int id)
	{
		Street street;
		
		for(Iterator i=listStreetsWithOrientation(orientation).iterator();i.hasNext();)
		{
			if((street=(Street)i.next()).getId()==id)
			{
				return(street);
			}
		}
		
		return(null);
	}
	
	public List listStreets()
	{
		return(streets);
	}
	
	public List listStreetsWithOrientation(int orientation)
	{
		// A fresh list on each call, so callers may change it without touching the streets.
		List out=new ArrayList();
		Street s;
		
		for(Iterator i=streets.iterator();i.hasNext();)
		{
			if((s=(Street)i.next()).getOrientation()==orientation)
			{
				out.add(s);
			}
		}
		
		return(out);
	}
	
	public List listStreetsAtLocations(Point p)
	{
		List out=new ArrayList();
		Street s;
		
		for(Iterator i=streets.iterator();i.hasNext();)
		{
			// Orientation 1 streets are keyed by x, orientation 0 streets by y, so a point can hit
			// one street of each. A point anywhere across the street's width is at it, the width
			// split around the id with the floor on the first side: width 3 covers id-1 to id+1.
			int d=((s=(Street)i.next()).getOrientation()==Street.ORIENTATION_NS?p.getX():p.getY())-s.getId();
			
			if(d>=-(s.getStreetWidth()/2)&&d<s.getStreetWidth()-s.getStreetWidth()/2)
			{
				out.add(s);
			}
		}
		
		return(out);
	}
	
	public NamedLocation[] listIntersectionsWith(Street street,short orderingType)
	{
		return(listIntersectionsWith(street.getId(),street.getOrientation(),orderingType));
	}
		
	public NamedLocation[]	listIntersectionsWith(int id,int orientation,short orderingType)
	{
		// Crossing streets have the other orientation; each is kept only if the matching
		// intersection point of interest exists.
		Iterator	it	= listStreetsWithOrientation((orientation==Street.ORIENTATION_NS)?Street.ORIENTATION_WE:Street.ORIENTATION_NS).iterator();
		Set	orderedIntersections	= new TreeSet(
				new IntersectionDistanceComparator(this,orderingType));
	
		for (Street s;it.hasNext();)
		{
			NamedLocation	intPoi;	
			
			s=(Street)it.next();

			// The north-south id always comes first: north-south street 12 and west-east street 30
			// give STREET_INTERSECTION_12_30 whichever of them is passed in.
			if((intPoi=this.getPointOfInterest("STREET_INTERSECTION_" + ((orientation==Street.ORIENTATION_NS)?id:s.getId())+"_"+((orientation==Street.ORIENTATION_NS)?s.getId():id)))!=null)
			{
				orderedIntersections.add(intPoi);			
			}
		}
	
		return((NamedLocation[])orderedIntersections.toArray(new NamedLocation[orderedIntersections.size()]));
	}
	
	public Street[] listStreetsIntersectingWith(Street street,short orderingType)
	{
		return(listStreetsIntersectingWith(street.getId(),street.getOrientation(),orderingType));
	}
		
	public Street[]	listStreetsIntersectingWith(int id,int orientation,short orderingType)
	{
		Iterator	it	= listStreetsWithOrientation((orientation==Street.ORIENTATION_NS)?Street.ORIENTATION_WE:Street.ORIENTATION_NS).iterator();
		Set	orderedStreets	= new TreeSet(
				new StreetDistanceComparator(this,orientation,orderingType));
	
		for (Street s;it.hasNext();)
		{
			s=(Street)it.next();
			
			if(getPointOfInterest("STREET_INTERSECTION_" + ((orientation==Street.ORIENTATION_NS)?id:s.getId())+"_"+((orientation==Street.ORIENTATION_NS)?s.getId():id))!=null)
			{
				orderedStreets.add(s);
			}
		}	
	
		return((Street[])orderedStreets.toArray(new Street[orderedStreets.size()]));
	}
	
	public Street getPerimeterRoad(int whichPerimeter)
	{		
		// Both corner points of interest must exist, or this throws NullPointerException.
		Point nwCorner=getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation();
		Point seCorner=getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation();
		
		switch(whichPerimeter)
		{
			// Northern and southern roads are orientation 0 streets keyed by the corners' y;
			// western and eastern are orientation 1 keyed by x. Any other value gives null.
			case NORTHERN_GATE_ROAD:
				return(getStreet(0,nwCorner.getY()));
			case SOUTHERN_GATE_ROAD:
				return(getStreet(0,seCorner.getY()));
			case WESTERN_GATE_ROAD:
				return(getStreet(1,nwCorner.getX()));
			case EASTERN_GATE_ROAD:
				return(getStreet(1,seCorner.getX()));
		}
		
		return(null);
	}
	
	public int getPerimeterRoad(Point point)
	{
		Point nwCorner=getPointOfInterest("SETTLEMENT_NORTH_WEST_CORNER").getLocation().getLocation();
		Point seCorner=getPointOfInterest("SETTLEMENT_SOUTH_EAST_CORNER").getLocation().getLocation();
				
		// Checked north, south, east, then west, so a corner point on two roads reports the first;
		// all four perimeter streets must exist.
		if(getStreet(0,nwCorner.getY()).pointLiesOnRoad(point))
		{
			return(TownSettlement.NORTHERN_GATE_ROAD);
		}
		else if(getStreet(0,seCorner.getY()).pointLiesOnRoad(point))
		{
			return(TownSettlement.SOUTHERN_GATE_ROAD);
		}
		else if(getStreet(1,seCorner.getX()).pointLiesOnRoad(point))
		{
			return(TownSettlement.EASTERN_GATE_ROAD);
		}
		else if(getStreet(1,nwCorner.getX()).pointLiesOnRoad(point))
		{
			return(TownSettlement.WESTERN_GATE_ROAD);
		}
		
		return(TownSettlement.NOT_ON_PERIMETER_ROAD);
	}
	
	public List listPointsOfInterestFor(String id)
	{
		// An unknown id gives a null plot, on which the next call throws.
		return(listPointsOfInterestFor(getPlot(id)));
	}
	
	public List listPointsOfInterestFor(Plot plot)
	{
		return(plot.listPointsOfInterest());
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#getSubLocationText(net.elvolin.math.Point)
	 */
	@Override
	public String getSubLocationText(Point point)
	{
		Plot plot;
		
		for(Iterator i=plots.iterator();i.hasNext();)
		{
			// Returns the name of the first plot whose actual dimensions contain the point, given
			// the overworld terrain size; null when none does, with no fallback to the base
			// sub-text.
			if((plot=(Plot)i.next()).getActualDimensions().contains(point,State.instance().getWorld().getOverworldInstance().getTerrain().getSize()))
			{
				return(plot.getName());
			}
		}
		
		return(null);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		super.fromJSONObject(obj);
		
		// Both arrays are required; a missing one throws and fails the whole load.
		JSONArray plotJA=obj.getJSONArray("plots");
		JSONArray streetJA=obj.getJSONArray("streets");

		plots=new ArrayList();
		streets=new ArrayList();
		
		for(int i=0;i<plotJA.length();i++)
		{
			// A plot or street that fails to load is skipped, so the lists can be shorter than the
			// JSON arrays.
			try
			{
				plots.add((Plot)State.makeObjectFromJSONDefinition(plotJA.getJSONObject(i)));
			}
			catch(Exception e)
			{
				/* bad definition */
			}
		}

		for(int i=0;i<streetJA.length();i++)
		{
			try
			{
				streets.add(new Street(streetJA.getJSONObject(i)));
			}
			catch(Exception e)
			{
				/* bad definition */
			}
		}
		
		foundingDate=obj.getLong("foundingDate");
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.world.biome.settlement.settlements.Settlement#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject out=super.toJSONObject();
		Plot plot;
		Street street;
		JSONArray p=new JSONArray();
		JSONArray s=new JSONArray();
		
		out.put("plots", p);
		out.put("streets", s);
		
		for(Iterator i=plots.iterator();i.hasNext();)
		{
			// Plots are written with State.makeJSONDefinitionFromObject and read back with
			// State.makeObjectFromJSONDefinition, while streets use their own toJSONObject.
			p.put(State.makeJSONDefinitionFromObject((plot=(Plot)i.next())));
		}
		
		for(Iterator i=streets.iterator();i.hasNext();)
		{
			s.put((street=(Street)i.next()).toJSONObject());
		}

		out.put("foundingDate",foundingDate);
		
		return(out);
	}
	

	/* (non-Javadoc)
	 * @see net.elvolin.Game.IUpdateable#update(long)
	 */
	@Override
	public void update(long timeDiffMS) {
		IUpdateable updateable;
		
		// Passes the same elapsed time to each updateable plot in load order.
		for(Iterator i=updateables.iterator();i.hasNext();){
			updateable=(IUpdateable)i.next();
			updateable.update(timeDiffMS);
		}
	}
}
