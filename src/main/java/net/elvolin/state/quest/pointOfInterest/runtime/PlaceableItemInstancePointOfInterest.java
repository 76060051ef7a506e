/*
 * Finds placed items whose definitions match a configured list and turns each one into a quest
 * marker. fromJSONObject reads the icon, an optional origin and range, and one or several
 * placeable item ids, and keeps the props object for toJSONObject. getPointsOfInterest then asks
 * the placeable item cache fetched with index 0 for candidates, within a radius of origin when one
 * is set. It builds one PointOfInterest for each matching instance, placed at the instance's
 * grounded location.
 */
package net.elvolin.state.quest.pointOfInterest.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.quest.Quest;
import net.elvolin.state.quest.pointOfInterest.PointOfInterest;
import net.elvolin.state.quest.progress.IProgress;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceableItemInstancePointOfInterest implements IRuntimePointOfInterest
{
	protected JSONObject props=null;
	
	protected String icon=null;
	
	protected Item[] items=null;
	
	protected Point origin=null;
	
	protected int range=0;
	
	/**
	 * A JSONException raised while parsing is caught here, so any field not yet reached keeps its
	 * initial value.
	 */
	public PlaceableItemInstancePointOfInterest(JSONObject props)
	{
		try
		{
			fromJSONObject(props);
		}
		catch(JSONException e)
		{
			
		}
	}

	@Override
	public PointOfInterest[] getPointsOfInterest(PlayerCharacter playerCharacter, Quest quest, IProgress progress)
	{
		PlaceableItemCache	placeableItemCache=WorldGenerator.getPlaceableItemCache(0);
		Terrain				terrain=WorldGenerator.getTerrain(0);
		
		// range is -1 unless both origin and a "range" key were given, so the terrain size is the
		// fallback radius. For example, origin with range 50 gives 50, and origin without range
		// gives terrain.getSize().
		int astar_range=(origin!=null&&range>0)?range:(int)terrain.getSize();
		
		List<PointOfInterest> pointsOfInterest=new ArrayList<PointOfInterest>();
		
		int i=0;
		
		// Without an origin the radius is not used and every cached instance is a candidate.
		Collection<PlaceableItemInstance> candidates=(origin!=null)?placeableItemCache.listAllItemsInRangeOf(astar_range,origin):placeableItemCache.list();
		
		for(PlaceableItemInstance item:candidates)
		{
			for(Item item_candidate:this.items)
			{
				if(item.getItemDef().getItemId().equals(item_candidate.getItemId()))
				{
					// i is shared by all matches, so marker ids stay distinct, such as "X.0",
					// "X.1" for two instances of X. The break means each instance yields at most
					// one marker even if its id is listed twice.
					pointsOfInterest.add(new PointOfInterest(progress.getPointOfInterestId(item_candidate.getItemId()+"."+i++),progress.getProgressText(playerCharacter),icon,item.getGroundedLocation(),quest.getId(),progress.getId()));
					
					break;
				}
			}
		}
		
		PointOfInterest[] retVal=new PointOfInterest[pointsOfInterest.size()];
		
		pointsOfInterest.toArray(retVal);
		
		return retVal;
	}

	@Override
	public void fromJSONObject(JSONObject props)
	{
		this.props=props;
		
		this.icon=this.props.has("icon")?
					this.props.getString("icon"):
					"PUNCTUATION_QUES_BLUE";
		
		this.origin=this.props.has("origin")?
						new Point(this.props.getJSONObject("origin")):
						null;
		
		// range is only read when origin exists; otherwise it is set to -1, which the range>0 test
		// above treats as unset.
		this.range=(this.origin!=null&&this.props.has("range"))?
					this.props.getInt("range"):
					-1;
		
		// A single "placeable" id takes precedence over the "placeables" array; if neither key
		// exists, getJSONArray throws a JSONException.
		if(this.props.has("placeable"))
		{
			this.items=new Item[]
					{
						WorldGenerator.getItemDefinitions().getItemDef(this.props.getString("placeable")) 
					};
		}
		else
		{
			this.items=new Item[this.props.getJSONArray("placeables").length()];
			
			for(int i=0;i<this.items.length;i++)
			{
				this.items[i]=WorldGenerator.getItemDefinitions().getItemDef(this.props.getJSONArray("placeables").getString(i));
			}
		}
	}

	@Override
	public JSONObject toJSONObject()
	{
		// Returns the props object given to fromJSONObject, not one rebuilt from the parsed
		// fields.
		return this.props;
	}

}
