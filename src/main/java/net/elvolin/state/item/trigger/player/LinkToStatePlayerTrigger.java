/*
 * Warps a player between placeables of the same item definition within one world instance. When a
 * player stops on the trigger tile of an item whose current state has a "linkTrigger" definition,
 * it scans that instance's placeable cache. It looks for another placeable that shares the item
 * definition and whose current state name equals the definition's "state" value. It then queues a
 * warp to that placeable's return tile. Placement, tile-enter and NPC callbacks do nothing.
 */
package net.elvolin.state.item.trigger.player;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

public class LinkToStatePlayerTrigger implements IPlayerTrigger {
	@Override
	public void itemPlaced(PlaceableItemInstance instance) {
		
	}
	
	@Override
	public boolean npcTriggeredOnStop(PlaceableItemInstance instance, NonPlayerCharacter npc) {
		return false;
	}
	
	@Override
	public boolean npcTriggeredOnTileEnter(PlaceableItemInstance instance, NonPlayerCharacter npc) {
		return false;
	}
	
	@Override
	public boolean playerTriggeredOnTileEnter(PlaceableItemInstance unused, PlayerCharacter player) {
		return false;
	}
	
	@Override
	public boolean playerTriggeredOnStop(PlaceableItemInstance instance,PlayerCharacter player) {
		String					linkedState		=null;
		Point					triggerTile		=null;
		CommandProperties		properties		=null;
		JSONObject				warp			=null;
		Point					destination		=null;
		Instance				instanceRef		=null;
		JSONObject				def				=null;
		
		if(isLinkTrigger(instance)) {
			try {
				def			=getLinkTriggerDef(instance);
				triggerTile	=new Point(def.getJSONObject("triggerTile")).addPoint(instance.getLocation());
				// The lookup uses this item's own instance, so warps never leave it.
				instanceRef	=State.instance().getWorld().getInstance(instance.getInstanceId());
				linkedState	=def.getString("state");
				
				
				if(triggerTile.equals(player.getLocation())) {
					//warp to the first other placeable of the same item that is in the linked state
					for(PlaceableItemInstance placeable:instanceRef.getPlaceableItemCache().list()) {
						// Both comparisons are by reference: the item skips itself, and only
						// placeables holding the same item definition object qualify.
						if(placeable!=instance && instance.getItemDef()==placeable.getItemDef() && placeable.getCurrentState().equals(linkedState)) {
							properties		=new CommandProperties();
							warp			=getLinkTriggerDef(placeable);
							// The destination uses the target's own "linkTrigger" "returnTile"
							// offset from its location, so the target's current state must define
							// one too.
							destination		=new Point(warp.getJSONObject("returnTile")).addPoint(placeable.getLocation());
							
							properties.setCharacter("character",player);
							properties.setLocation("destination",new Location(instanceRef.getInstanceId(),destination));
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.WARP",properties);
							
							// The first match in cache list order wins. If no placeable matches,
							// the loop ends and the method returns false below.
							return true;
						}
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				// Missing keys, a null definition or an unresolved instance all end here as not
				// fired.
				return false;
			}
		}
		
		return false;
	}
	
	private static boolean isLinkTrigger(PlaceableItemInstance instance) {
		try {
			return instance.getCurrentStateDefinition().has("linkTrigger");
		} catch (Exception e) {
			return false;
		}
	}
	
	private static JSONObject getLinkTriggerDef(PlaceableItemInstance instance) {
		try {
			return instance.getCurrentStateDefinition().getJSONObject("linkTrigger");
		} catch (Exception e) {
			return null;
		}
	}
}
