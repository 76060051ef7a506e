/*
 * Lets a damaging tool in a harvester hit a placeable. It scans the placeables at the action point
 * for the first one that has durability, is susceptible to the tool's item type and may be
 * modified by the container's placer. It then queues a DAMAGE.PLACEABLE request with no actor and
 * a random damage value drawn from the tool definition's "damage" entry. It reports TAKEN_REMAIN
 * after a hit and NOT_TAKEN otherwise.
 */
package net.elvolin.state.item.harvester.action;

import java.util.Collection;
import java.util.Iterator;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

public class ToolHarvesterActionHandler implements IHarvesterActionHandler {

	public boolean generatesLoot(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		return true;
	}

	public ACTION handleAction(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint) {
		ACTION action;
		
		Collection actionPli;
		
		Instance instance;
		
		PlaceableItemInstance actPlaceable;
		
		String actionItemType;
		
		CommandProperties commandProperties;
		
		actionItemType=actionItem.getItemDef().getItemType();
		
		action=ACTION.NOT_TAKEN;
		
		instance=State.instance().getWorld().getInstance(container.getInstanceId());
		
		for (Iterator i=(actionPli=instance.getPlaceableItemCache().listAllItemsAt(actionPoint)).iterator();i.hasNext();) {
			// A container without a placer never damages anything, since modify rights are checked
			// against the placer.
			if((actPlaceable=(PlaceableItemInstance)i.next()).getMaxDurability()>0 && actPlaceable.getSusceptible().containsKey(actionItemType) && (container.hasPlacer() && actPlaceable.canModify(actionItemType,State.instance().findCharacter(container.getPlacer())))) {
				try {
					commandProperties=new CommandProperties();
					
					commandProperties.setInstance("instance",State.instance().getWorld().getInstance(container.getInstanceId()));
					// The request carries no actor; the container and slot stand in for who acted.
					commandProperties.setBoolean("noActor",true);
					
					commandProperties.setPlaceableItemInstance("container",container);
					commandProperties.setInt("slotIndex",slot);
					commandProperties.setLong("itemInstanceId",actionItem.getItemInstanceId());
					commandProperties.setLong("placeableItemInstanceId",actPlaceable.getItemInstanceId());

					commandProperties.setString("dmgType",actionItemType);
					
					// A missing "damage" entry throws here and is swallowed, so no request is
					// queued but the hit is still reported.
					commandProperties.setInt("dmgApplied",FastMath.valueFromRandomDefinition(actionItem.getItemDef().getToolDef().getJSONObject("damage")));

					State.instance().getGame().addIncomingRequest("CORE.COMMAND.DAMAGE.PLACEABLE",commandProperties);
				}
				catch(Exception e) {}
				
				// Only the first eligible placeable is hit per call.
				action=ACTION.TAKEN_REMAIN;
				
				break;
			}
		}
		
		return action;
	}
}
