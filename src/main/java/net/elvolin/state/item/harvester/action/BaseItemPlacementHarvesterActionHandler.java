/*
 * Shared checks for handlers that place an item with a tool: whether the tool's placeable item
 * fits at a point, and whether the container meets the tool's consumption rules. JSON errors in
 * the tool definition make either check answer false.
 */
package net.elvolin.state.item.harvester.action;

import net.elvolin.command.core.edit.PlaceItemCommand;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseItemPlacementHarvesterActionHandler implements IHarvesterActionHandler {

	protected boolean canPlace(Item actionItem,Instance instance,Point actionPoint) {
		// Passing a null grounding point selects the item's default grounding.
		return canPlace(actionItem,instance,actionPoint,null);
	}
	
	protected boolean canPlace(Item actionItem,Instance instance,Point groundedPoint,String groundingPoint) {
		boolean canPlace;
		
		JSONObject toolDef;
		
		Item item;
		
		Point actionPoint;
		
		canPlace=false;
		
		try {
			if((toolDef=actionItem.getToolDef())!=null) {
				if(toolDef.has("placeables")) {
					// A "placeables" array wins over a single "placeable"; the index is the length
					// times a random value in [0,1) truncated, so with 3 entries and 0.7 it picks
					// entry 2.
					item=State.instance().getWorld().getItemDefinitions().getItemDef(toolDef.getJSONArray("placeables").getString((int)(toolDef.getJSONArray("placeables").length()*WorldGenerator.getRandom().nextDouble())));
				}
				else {
					item=State.instance().getWorld().getItemDefinitions().getItemDef(toolDef.getString("placeable"));
				}
				
				// The grounding offset is subtracted from the target point and wrapped with the
				// terrain size, giving the item's origin rather than its grounded point.
				actionPoint=item.getGroundingPointForState(groundingPoint,true);
				
				actionPoint.setX(FastMath.wrap(groundedPoint.getX()-actionPoint.getX(),instance.getTerrain().getSize()));
				actionPoint.setY(FastMath.wrap(groundedPoint.getY()-actionPoint.getY(),instance.getTerrain().getSize()));
				
				canPlace=item.getPlacementHandler().canPlace(item,instance,actionPoint,groundingPoint,false);
			}
		}
		catch(JSONException je) {}
		
		return canPlace;
	}

	protected boolean satisfiesConsumptionRules(Item actionItem,PlaceableItemInstance source) {
		boolean satisfiesConsumptionRules;
		
		satisfiesConsumptionRules=false;
		
		try {
			// Delegates to the place command's rule check with the tool definition; a JSON error
			// counts as not satisfied.
			satisfiesConsumptionRules=PlaceItemCommand.satisfiesConsumptionRules(actionItem.getToolDef(),actionItem,source);
		} catch (JSONException je) {}
		
		return satisfiesConsumptionRules;
	}
}
