/*
 * Warps a character that stops on a placeable's trigger tile to the first entry in that
 * placeable's linked placeables list, within the same world instance. Players and NPCs share this
 * path. The source's "linkTrigger" supplies the trigger tile offset, and the target's
 * "linkTrigger" supplies the return tile offset. Both tile-enter callbacks do nothing.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class WarpToLinkPlayerTrigger implements IPlayerTrigger {
	@Override
	public void itemPlaced(PlaceableItemInstance instance) {}
	
	@Override
	public boolean npcTriggeredOnStop(PlaceableItemInstance instance, NonPlayerCharacter npc) {
		return warpToLinkedPlaceable(instance,npc);
	}
	
	@Override
	public boolean npcTriggeredOnTileEnter(PlaceableItemInstance unused, NonPlayerCharacter npc) {
		return false;
	}
	
	@Override
	public boolean playerTriggeredOnTileEnter(PlaceableItemInstance instance, PlayerCharacter player) {
		return false;
	}
	
	@Override
	public boolean playerTriggeredOnStop(PlaceableItemInstance instance,PlayerCharacter player) {
		return warpToLinkedPlaceable(instance,player);
	}
	
	/**
	 * Shared by both stop callbacks and typed on the common character class so players and NPCs
	 * warp the same way.
	 */
	private static boolean warpToLinkedPlaceable(PlaceableItemInstance instance,net.elvolin.state.character.Character character) {
		Point					triggerTile			=null;
		CommandProperties		properties			=null;
		Location				destination			=null;
		Instance				instanceRef			=null;
		PlaceableItemInstance	targetPlaceable		=null;
		JSONObject				def					=null;
		JSONArray				linkedPlaceables	=instance.getLinkedPlaceables();
		
		// A null or empty link list means nothing fires.
		if(linkedPlaceables!=null && linkedPlaceables.length()>0) {
			try {
				def			=getLinkTriggerDef(instance);
				triggerTile	=new Point(def.getJSONObject("triggerTile")).addPoint(instance.getLocation());
				instanceRef	=State.instance().getWorld().getInstance(instance.getInstanceId());
				
				if(triggerTile.equals(character.getLocation())) {
					// Only the first entry is used, read as an int id and resolved in the source's
					// own instance.
					targetPlaceable=instanceRef.getPlaceableItemCache().getPlaceableItemReference(linkedPlaceables.getInt(0));
					def=getLinkTriggerDef(targetPlaceable);
					
					// A target whose state lacks "linkTrigger" yields null here and returns false.
					// So does a missing target, because the helper's catch turns its failure into
					// null.
					if(def!=null) {
						properties	=new CommandProperties();
						// For example, a target at (8,2) with "returnTile" (0,1) lands the
						// character on (8,3).
						destination	=new Location(instanceRef.getInstanceId(),new Point(def.getJSONObject("returnTile")).addPoint(targetPlaceable.getLocation()));
						
						properties.setCharacter("character",character);
						properties.setLocation("destination",destination);
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.WARP",properties);
						return true;
					}
				}
			} catch (Exception e) {
				// Any thrown lookup, such as a missing "triggerTile" key, ends as not fired.
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null when the instance or its state definition is missing or has no "linkTrigger".
	 */
	private static JSONObject getLinkTriggerDef(PlaceableItemInstance instance) {
		try {
			return instance.getCurrentStateDefinition().getJSONObject("linkTrigger");
		} catch (Exception e) {
			return null;
		}
	}
}
