/*
 * Sows by placing the seed's item: when the placement fits at the point and the container meets
 * the consumption rules, it queues a PLACE.ITEM request and reports TAKEN_ADVANCE.
 */
package net.elvolin.state.item.harvester.action;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

public class SowingHarvesterActionHandler extends BaseItemPlacementHarvesterActionHandler implements IHarvesterActionHandler {

	public boolean generatesLoot(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		// Placing a seed yields no loot, unlike the other harvester handlers shown.
		return false;
	}
	
	public ACTION handleAction(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		ACTION action;
		
		CommandProperties commandProperties;
		
		action=ACTION.NOT_TAKEN;
		
		// Both checks run on the item definition of the action item, with the default grounding
		// point.
		if(this.canPlace(actionItem.getItemDef(),State.instance().getWorld().getInstance(container.getInstanceId()),actionPoint) && this.satisfiesConsumptionRules(actionItem.getItemDef(),container)) {
			try {
				commandProperties=new CommandProperties();
				
				commandProperties.setPlaceableItemInstance("container",container);
				commandProperties.setInt("slotIndex",slot);
				// Only the container, slot and point are passed; the placed item is not.
				commandProperties.setPoint("location",actionPoint);

				State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLACE.ITEM",commandProperties);
			}
			catch(Exception e) {
				//swallow
			}
			
			action=ACTION.TAKEN_ADVANCE;
		}
		
		return action;
	}
}
