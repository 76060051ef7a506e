/*
 * Teleports a player between two paired placeables, which may be in different world instances. The
 * item's user data names its sibling under "pairedPlaceableSiblingId" with an "instanceId" and an
 * "itemInstanceId". Both items must be powered, and both current states must define
 * "teleportationTrigger". A player without access gets a red client notification instead. Every
 * path returns false, including the one that queues a warp.
 */
package net.elvolin.state.item.trigger.player;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

public class PairedTeleportationPlayerTrigger implements IPlayerTrigger {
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
		PlaceableItemInstance	pairedSibling		=null;
		Instance				pairedInstance		=null;
		Location				destination			=null;
		Point					triggerTile			=null;
		Point					returnTile			=null;
		CommandProperties		properties			=null;
		JSONObject				def					=null;
		
		if(instance.canAccess(player)) {
			if(instance.isPowered()) {
				// Both helper checks swallow exceptions, so a missing state definition or user
				// data simply skips the trigger.
				if(hasTeleportationTrigger(instance) && hasPairedSiblingId(instance)) {
					try {
						// Any failure in these lookups, such as a missing key or an unresolved
						// instance, is swallowed by the empty catch, and nothing is queued.
						pairedInstance	=State.instance().getWorld().getInstance(instance.getUserDefinedData().getJSONObject("pairedPlaceableSiblingId").getLong("instanceId"));
						pairedSibling	=pairedInstance.getPlaceableItemCache().getPlaceableItemReference(instance.getUserDefinedData().getJSONObject("pairedPlaceableSiblingId").getLong("itemInstanceId"));
						
						if(pairedSibling!=null && pairedSibling.isPowered()) {
							def=getTeleportationTriggerDef(pairedSibling);
							// The trigger tile offset is read from the sibling's definition but
							// anchored at this item's location. For example, a sibling offset of
							// (0,1) with this item at (3,3) gives (3,4).
							triggerTile	=new Point(def.getJSONObject("triggerTile")).addPoint(instance.getLocation());
							
							if(player.getLocation().equals(triggerTile)) {
								def=getTeleportationTriggerDef(pairedSibling);
								// The destination is the sibling's "returnTile" offset added to
								// the sibling's location, inside the sibling's instance.
								returnTile=new Point(def.getJSONObject("returnTile")).addPoint(pairedSibling.getLocation());
								destination=new Location(pairedSibling.getInstanceId(),returnTile);
								
								properties=new CommandProperties();
								properties.setCharacter("character",player);
								properties.setLocation("destination",destination);
								
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.WARP",properties);
							}
						}
					} catch (Exception e) {}
				}
			}
		} else {
			// The denial notice depends only on access and is sent whether or not the device is
			// powered or configured.
			try {
				properties=new CommandProperties();
				properties.setBoolean("simple",true);
				properties.setAccount("account",player.getAccount());
				properties.setString("message","You do not possess the access rights to use this teleportation device.");
				properties.setString("color","#F00");
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.CLIENT.NOTIFICATION",properties);
			} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
			}
		}
		
		return false;
	}
	
	/**
	 * Returns false if the user data is missing or reading it throws.
	 */
	private static boolean hasPairedSiblingId(PlaceableItemInstance instance) {
		try {
			return instance.getUserDefinedData().has("pairedPlaceableSiblingId");
		} catch (Exception e) {
			return false;
		}
	}
	
	private static boolean hasTeleportationTrigger(PlaceableItemInstance instance) {
		try {
			return instance.getCurrentStateDefinition().has("teleportationTrigger");
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns null on any exception. A null result makes the caller's next lookup throw inside its
	 * try, so no warp occurs.
	 */
	private static JSONObject getTeleportationTriggerDef(PlaceableItemInstance instance) {
		try {
			return instance.getCurrentStateDefinition().getJSONObject("teleportationTrigger");
		} catch (Exception e) {
			return null;
		}
	}
}
