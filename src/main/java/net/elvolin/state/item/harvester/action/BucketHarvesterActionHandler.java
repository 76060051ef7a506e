/*
 * Lets a bucket in a harvester fill from water or from a cow. A water tile at the point queues a
 * FILL.BUCKET request for any item; otherwise the first adult cow there that is wild, or was
 * domesticated by the container's placer, is passed to the same request, but only when the item
 * type is BUCKET. Either way the handler reports TAKEN_ADVANCE once it has tried to queue the
 * request.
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
import net.elvolin.world.instance.Instance;

public class BucketHarvesterActionHandler implements IHarvesterActionHandler {

	public boolean generatesLoot(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		return true;
	}
	
	public ACTION handleAction(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		ACTION action;
		
		Instance instance;
		
		int terrainLayer;
		
		String actionItemType;
		
		CommandProperties commandProperties;
		
		NonPlayerCharacter npc;
		
		Collection inXY;
		
		action=ACTION.NOT_TAKEN;
		
		actionItemType=actionItem.getItemDef().getItemType();
		
		instance=State.instance().getWorld().getInstance(container.getInstanceId());
		
		// The topmost terrain layer at the point is tested against the instance's layer preset for
		// the "water" kind.
		if(State.instance().getWorld().getTileset().isLayer(instance.getLayersPreset(),terrainLayer=instance.getTerrain().getTopmostLayerAt(actionPoint.getX(),actionPoint.getY()),"water")) {
			try {
				commandProperties=new CommandProperties();
				
				commandProperties.setPlaceableItemInstance("container",container);
				commandProperties.setInt("slotIndex",slot);
				commandProperties.setItemInstance("actionItem",actionItem);
				commandProperties.setPoint("actionLocation",actionPoint);

				// A failure to queue is swallowed, yet the action is still reported as taken.
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.FILL.BUCKET",commandProperties);
			}
			catch(Exception e) {}
			
			action=ACTION.TAKEN_ADVANCE;
		}
		else {
			inXY=instance.npcsAt(actionPoint);
			
			for(Iterator i=inXY.iterator();i.hasNext();) {
				npc=(NonPlayerCharacter)i.next();
				
				// A domesticated cow needs the container to have a placer who is the one that
				// domesticated it; a wild cow needs neither.
				if("BUCKET".equals(actionItemType) && "ANIMAL.COW.ADULT".equals(npc.getAppearance().getSpriteDefinition().getId()) && (!npc.isDomesticated() || (container.hasPlacer() && npc.getDomesticatedBy().equals(container.getPlacer())))) {
					try {
						commandProperties=new CommandProperties();
						
						commandProperties.setPlaceableItemInstance("container",container);
						commandProperties.setInt("slotIndex",slot);
						commandProperties.setItemInstance("actionItem",actionItem);
						commandProperties.setPoint("actionLocation",actionPoint);
						commandProperties.setCharacter("actedUpon",npc);

						State.instance().getGame().addIncomingRequest("CORE.COMMAND.FILL.BUCKET",commandProperties);
					}
					catch(Exception e) {}
					
					action=ACTION.TAKEN_ADVANCE;
					
					// Only the first matching cow is used.
					break;
				}
			}
		}
		
		return action;
	}
}
