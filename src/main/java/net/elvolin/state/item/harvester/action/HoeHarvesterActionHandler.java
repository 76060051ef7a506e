/*
 * Tills the ground at a point for a hoe in a harvester. It first asks whether the point breaks
 * placement rules, treating a JSON error as a break, then requires tillable terrain in the 3 by 3
 * block around the point. When both pass it queues a TILL.EARTH request located in the container's
 * instance and reports TAKEN_ADVANCE; otherwise nothing is queued and it reports NOT_TAKEN. Loot
 * is always reported as generated.
 */
package net.elvolin.state.item.harvester.action;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;

public class HoeHarvesterActionHandler implements IHarvesterActionHandler {

	public boolean generatesLoot(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		return true;
	}
	
	public ACTION handleAction(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		ACTION action;
		
		Instance instance;
		
		CommandProperties commandProperties;
		
		boolean violatesPlaceable;
		
		action=ACTION.NOT_TAKEN;
		
		instance=State.instance().getWorld().getInstance(container.getInstanceId());
		
		try {
			// An unreadable placement definition is treated as a violation so nothing is tilled.
			violatesPlaceable=Command.violatesPlaceable(actionPoint,instance);
		}
		catch(JSONException je) {
			violatesPlaceable=true;
		}
		
		if(!violatesPlaceable && tillable(actionPoint,instance)) {
			try {
				commandProperties=new CommandProperties();
				
				// The till command uses its own keys (actor, actionItemSlot, hoe, loc), unlike the
				// container and slotIndex keys of the other handlers.
				commandProperties.setPlaceableItemInstance("actor",container);
				commandProperties.setInt("actionItemSlot",slot);
				commandProperties.setItemInstance("hoe",actionItem);
				commandProperties.setLocation("loc",new Location(container.getInstanceId(),actionPoint));

				State.instance().getGame().addIncomingRequest("CORE.COMMAND.TILL.EARTH",commandProperties);
			}
			catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
			
			action=ACTION.TAKEN_ADVANCE;
		}
		
		return action;
	}
	
	/**
	 * Reads the topmost terrain layer of the nine tiles around the point and applies the rule
	 * below; with the centre at 5 and one neighbour at 7 the result is false.
	 */
	public boolean tillable(Point actionPoint,Instance instance) {
		boolean tillable;
		
		int[] adjacentTiles;
		
		// Rows run from y-1 to y+1 and columns from x-1 to x+1, so index 4 is the tile being
		// tilled.
		adjacentTiles=new int[]{
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX()-1,actionPoint.getY()-1),//0,0
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX(),actionPoint.getY()-1),//0,1
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX()+1,actionPoint.getY()-1),//0,2
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX()-1,actionPoint.getY()),//1,0
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX(),actionPoint.getY()),//1,1
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX()+1,actionPoint.getY()),//1,2
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX()-1,actionPoint.getY()+1),//2,0
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX(),actionPoint.getY()+1),//2,1
				instance.getTerrain().getTopmostLayerAt(actionPoint.getX()+1,actionPoint.getY()+1)//2,2
		};
		
		//the tile itself must be layer 5, its eight neighbours layer 5 or 6
		tillable=
				(adjacentTiles[0]==5 || adjacentTiles[0]==6) &&
				(adjacentTiles[1]==5 || adjacentTiles[1]==6) &&
				(adjacentTiles[2]==5 || adjacentTiles[2]==6) &&
				(adjacentTiles[3]==5 || adjacentTiles[3]==6) &&
				(adjacentTiles[4]==5) &&
				(adjacentTiles[5]==5 || adjacentTiles[5]==6) &&
				(adjacentTiles[6]==5 || adjacentTiles[6]==6) &&
				(adjacentTiles[7]==5 || adjacentTiles[7]==6) &&
				(adjacentTiles[8]==5 || adjacentTiles[8]==6);
		
		return tillable;
	}
}
