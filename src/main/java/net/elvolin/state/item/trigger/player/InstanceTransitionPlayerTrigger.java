/*
 * Implements an instance-transition portal for placeable items whose current state definition
 * holds an "instanceTrigger" object. On placement, it writes this portal's instance id and a
 * return location into the user data of a linked return portal inside the target instance. When a
 * player with access stops on the trigger tile of a type 0 definition, it queues a client
 * progress-dialog script ahead of an instance trigger completion request. The tile-enter and NPC
 * callbacks never fire.
 */
package net.elvolin.state.item.trigger.player;

import net.elvolin.command.CommandProperties;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;
import org.json.JSONObject;

public class InstanceTransitionPlayerTrigger implements IPlayerTrigger {
	@Override
	public void itemPlaced(PlaceableItemInstance instance) {
		Instance			instanceReference	=null;
		PlaceableItemInstance	linkedPlaceable		=null;
		
		JSONObject			triggerDef			=null;
		JSONObject			instanceData		=null;
		Point				returnTile			=null;
		
		// A JSONException from any lookup, such as a missing "returnTile" or "returnPortal" key,
		// ends placement silently before the return portal's data is set.
		try {
			if(isInstanceTrigger(instance)) {
				// Placement only acts when the item's user data names an "instanceId" that the
				// world resolves to an instance; otherwise nothing happens.
				if(instance.getUserDefinedData().has("instanceId")) {
					if((instanceReference=State.instance().getWorld().getInstance(instance.getUserDefinedData().getLong("instanceId")))!=null) {
						triggerDef=getInstanceTriggerDef(instance);
						returnTile=new Point(triggerDef.getJSONObject("returnTile"));
						
						// If the return portal id is not in the cache, linkedPlaceable is null and
						// the return portal is left unlinked.
						linkedPlaceable=instanceReference.getPlaceableItemCache().getPlaceableItemReference(triggerDef.getLong("returnPortal"));
						instanceData=new JSONObject();
						// The return portal's data points back to the instance this portal sits
						// in, so it stores this item's instance id rather than the target's.
						instanceData.put("instanceId",instance.getInstanceId());
						// The return location is this portal's location plus the "returnTile"
						// offset. For example, a portal at (10,4) with offset (0,1) sends
						// returning players to (10,5).
						instanceData.put("location",new Point(instance.getLocation()).addPoint(returnTile).toJSONObject());
						if(linkedPlaceable!=null) {
							linkedPlaceable.setUserDefinedData(instanceData);
						}
					}
				}
			}
		} catch (JSONException e) {
			//if any JSON error occurs, we'll just ignore this
		}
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
		//Not used for Instance Transition
		return false;
	}
	
	@Override
	public boolean playerTriggeredOnStop(PlaceableItemInstance instance,PlayerCharacter player) {
		Point			triggerTile	=null;
		JSONObject		def			=null;
		CommandProperties	properties	=null;
		
		if(isInstanceTrigger(instance)) {
			// Players without access get no response and fall through to false.
			if(instance.canAccess(player)) {
				try {
					def=getInstanceTriggerDef(instance);
					// "triggerTile" is an offset from the item's location. For example, offset
					// (1,0) on an item at (5,5) means the player must stop on (6,5).
					triggerTile=new Point(def.getJSONObject("triggerTile")).addPoint(instance.getLocation());
					
					// Only definitions of type 0 fire here; any other type returns false.
					if(def.getInt("type")==0) {
						if(triggerTile.equals(player.getLocation())) {
							properties=new CommandProperties();
							properties.setAccount("account",player.getAccount());
							// The client script is passed as a string and is run for the player's
							// account to show an initializing progress dialog.
							properties.setString("code","game.client.instanceTransitionProgressDialog=net.elvolin.ui.Dialog.progress(\"Initializing Instance...\",0.0,game.client);");
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.CLIENT.EXECUTION",properties);
							
							properties=new CommandProperties();
							properties.setPlayerCharacter("actor",player);
							properties.setPlaceableItemInstance("instanceTrigger",instance);
							// The completion request carries both the acting player and this
							// trigger item.
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.INSTANCE.TRIGGER.COMPLETION",properties);
							
							return true;
						}
					}
				} catch (Exception e) {
					//any failure means the trigger does not fire
				}
				
				// Reached when the player is off the trigger tile, the type differs, or any lookup
				// threw.
				return false;
			}
		}
		
		return false;
	}
	
	public static boolean isInstanceTrigger(PlaceableItemInstance instance) {
		try {
			// Any exception, such as one from a missing state definition, counts as not being an
			// instance trigger.
			return instance.getCurrentStateDefinition().has("instanceTrigger");
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the state's "instanceTrigger" object, adding "templateId" from the user data key
	 * "instanceTriggerTemplateId" when present. It returns null if anything throws.
	 */
	public static JSONObject getInstanceTriggerDef(PlaceableItemInstance instance) {
		JSONObject	def			=null;
		
		try {
			def=instance.getCurrentStateDefinition().getJSONObject("instanceTrigger");
			
			if(instance.getUserDefinedData()!=null && instance.getUserDefinedData().has("instanceTriggerTemplateId")) {
				def.put("templateId",instance.getUserDefinedData().get("instanceTriggerTemplateId"));
			}
			
			return def;
		} catch (Exception e) {
			return null;
		}
	}
}
