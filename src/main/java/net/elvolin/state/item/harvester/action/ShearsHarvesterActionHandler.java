/*
 * Lets shears in a harvester shear a sheep. It looks through the NPCs at the action point for the
 * first adult sheep that is wild or was domesticated by the container's placer, and only when the
 * item type is SHEARS, then queues a USE.SHEARS request naming that sheep. It reports
 * TAKEN_ADVANCE when a sheep matched and NOT_TAKEN otherwise.
 */
package net.elvolin.state.item.harvester.action;

import java.util.Collection;
import java.util.Iterator;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

public class ShearsHarvesterActionHandler  implements IHarvesterActionHandler {

	public boolean generatesLoot(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		return true;
	}
	
	public ACTION handleAction(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		ACTION action;
		
		CommandProperties commandProperties;
		
		NonPlayerCharacter npc;
		
		Collection xy;
		
		String actionItemType;
		
		actionItemType=actionItem.getItemDef().getItemType();
		
		action=ACTION.NOT_TAKEN;
		
		xy=State.instance().getWorld().getInstance(container.getInstanceId()).npcsAt(actionPoint);

		for(Iterator i=xy.iterator();i.hasNext();) {
			npc=(NonPlayerCharacter)i.next();
			
			// A domesticated sheep needs the container's placer to be the one who domesticated it.
			if("SHEARS".equals(actionItemType) && "ANIMAL.SHEEP.ADULT".equals(npc.getAppearance().getSpriteDefinition().getId()) && (!npc.isDomesticated() || (container.hasPlacer() && npc.getDomesticatedBy().equals(container.getPlacer())))) {
				try {
					commandProperties=new CommandProperties();
					
					commandProperties.setPlaceableItemInstance("container",container);
					commandProperties.setInt("slotIndex",slot);
					commandProperties.setItemInstance("actionItem",actionItem);
					commandProperties.setPoint("actionLocation",actionPoint);
					commandProperties.setCharacter("actedUpon",npc);

					State.instance().getGame().addIncomingRequest("CORE.COMMAND.USE.SHEARS",commandProperties);
				}
				catch(Exception e) {}
				
				// Reported as taken even if queuing the request threw.
				action=ACTION.TAKEN_ADVANCE;
				
				// Only the first matching sheep is sheared.
				break;
			}
		}
		
		return action;
	}
}
