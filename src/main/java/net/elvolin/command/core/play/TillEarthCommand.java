/*
 * Tills terrain so that layer 6 is toggled at a point. A client request reads a slot index and a
 * target point and checks the hoe and its range before calling tillTerrain. The server-invoked
 * handler passes a placeable item instance as the actor, with no type or range checks. tillTerrain
 * requires every tile in the 3x3 block around the point to have 5 or 6 as its topmost layer. It
 * then charges stamina, queues an action-performed request and a durability loss of 1, and finally
 * draws or erases layer 6. Drawing layer 6 may also award turf.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

public class TillEarthCommand extends Command implements IServerInvokedCommand {
	
	/**
	 * getCommandLength reports the length of this response, and the field starts as null.
	 */
	protected Command.Response iRes = null;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.TILL.EARTH";
	}

	@Override
	public String getName() {
		return "Till Earth";
	}
	
	@Override
	public String getDescription() {
		return "Tills the earth to allow the planting of crops.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return this.iRes.length();
	}

	/**
	 * Server-invoked path that reads the actor, slot, hoe, location and instance from the
	 * properties. Any exception during lookup or tilling ends the handling without rethrowing.
	 */
	@Override
	public void handle(CommandProperties properties) {
			
		try {
			
			tillTerrain(
					properties.getPlaceableItemInstance("actor"),
					properties.getInt("actionItemSlot"),
					properties.getItemInstance("hoe"),
					State.instance().getWorld().getInstance(properties.getLocation("loc").getInstanceId()),
					properties.getLocation("loc").getLocation()
				);
		
		} catch(Exception e) {}
	}
	
	@Override
	public void handle(CommandRequest request) {
		
		try {
			
			// The active character must pass canPerformAction before any request data is read.
			if(!canPerformAction(request.getOrigin().getAccount().getActiveCharacter())) return;
			
			// The first value in the payload is the slot index, and the target Point is read from
			// the same stream afterwards, so this order has to match what the client writes.
			int slotIndex = request.getData().read();
			// Slot type 2 is the same slot type that tillTerrain later sends with the durability
			// update for a player.
			ItemInstance hoe = request.getOrigin().getAccount().getActiveCharacter().getInventoryItem(slotIndex, 2);
			Instance instance = State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId());
			
			// A null or non-HOE item, or one the character cannot use as a tool, ends the command
			// without tilling. A null item does this through the outer catch.
			if("HOE".equals(hoe.getItemDef().getItemType()) && request.getOrigin().getAccount().getActiveCharacter().getCharacterStats().itemUsedAsTool(hoe.getItemDef())) {

				int range = hoe.getItemDef().getToolDef().getInt("range");
				Point loc = new Point(request.getData());
				
				// The range comes from the "range" entry of the hoe's tool definition, and inRange
				// receives the terrain size along with both points.
				if(!this.inRange(range, loc, request.getOrigin().getAccount().getActiveCharacter().getLocation(), instance.getTerrain().getSize())) return;
				
				tillTerrain(
						request.getOrigin().getAccount().getActiveCharacter(),
						slotIndex,
						hoe,
						instance,
						loc
					);
				
			}
		} catch(Exception e) {}
	}

	/**
	 * The actor is typed as Object. Only a PlayerCharacter or a PlaceableItemInstance gets
	 * stamina, durability and turf handling, while any actor can reach the terrain edit. The
	 * target layer is read before the checks and later chooses whether to draw or erase.
	 */
	private void tillTerrain(Object actor, int actionItemSlotIndex, ItemInstance actionItem, Instance instance, Point loc) {
		
		int target = instance.getTerrain().getTopmostLayerAt(loc.getX(), loc.getY());
		
		// Checks all nine tiles around and including loc. For loc (10,10), the topmost layer at
		// each of x 9..11 and y 9..11 must be 5 or 6. Because the centre is included, target is
		// always 5 or 6 once this passes.
		if(
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX() - 1, loc.getY() - 1) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX() - 1, loc.getY() - 1) == 6
				) &&
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX(), loc.getY() - 1) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX(), loc.getY() - 1) == 6
				) &&
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX() + 1, loc.getY() - 1) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX() + 1, loc.getY() - 1) == 6
				) &&
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX() - 1, loc.getY()) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX() - 1, loc.getY()) == 6
				) &&
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX(), loc.getY()) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX(), loc.getY()) == 6
				) &&
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX() + 1, loc.getY()) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX() + 1, loc.getY()) == 6
				) &&
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX() - 1, loc.getY() + 1) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX() - 1, loc.getY() + 1) == 6
				) &&
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX(), loc.getY() + 1) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX(), loc.getY() + 1) == 6
				) &&
				(
					instance.getTerrain().getTopmostLayerAt(loc.getX() + 1, loc.getY() + 1) == 5 ||
					instance.getTerrain().getTopmostLayerAt(loc.getX() + 1, loc.getY() + 1) == 6
				)				
		) {
			
			// Only player characters pay stamina. Failing the check returns before durability,
			// turf or any terrain edit.
			if(actor instanceof PlayerCharacter) {
				
				if(!((PlayerCharacter)actor).getCharacterStats().satisfiesStaminaRequirement(actionItem.getItemDef(), 0, true)) {
					return;
				}
				
				try {
					
					CommandProperties actionProperties = new CommandProperties();
					
					actionProperties.setCharacter("character", ((PlayerCharacter)actor));
					actionProperties.setItem("item", actionItem.getItemDef());
					actionProperties.setString("actionType", "TOOL");
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED", actionProperties);
				
				} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
				
			}
			
			try {
				CommandProperties durabilityProperties = new CommandProperties();
				
				// The durability loss of 1 goes to slot type 2 for a player and slot type 5 for a
				// container, at the slot index passed in.
				if(actor instanceof PlayerCharacter) {
					durabilityProperties.setCharacter("character", ((PlayerCharacter)actor));
					durabilityProperties.setInt("slotType", 2);
					durabilityProperties.setInt("slotIndex", actionItemSlotIndex);
					durabilityProperties.setInt("modify", -1);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", durabilityProperties);
				} else if(actor instanceof PlaceableItemInstance) {
					durabilityProperties.setPlaceableItemInstance("container", ((PlaceableItemInstance)actor));
					durabilityProperties.setInt("slotType", 5);
					durabilityProperties.setInt("slotIndex", actionItemSlotIndex);
					durabilityProperties.setInt("modify", -1);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", durabilityProperties);
				}
				
			} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
		
			CommandProperties updateProperties = new CommandProperties();
			
			updateProperties.setInstance("instance", instance);
			// If violatesPlaceable is true, stamina and durability have already been charged but
			// the terrain and turf are left unchanged.
			if(!this.violatesPlaceable(loc, instance)) {
				
				if(target == 5) {
				
					// nextDouble returns a value in [0,1), so turf drops on about 14 in 100 tills
					// of a layer-5 tile, roughly one in seven.
					if(WorldGenerator.getRandom().nextDouble() < 0.14) {
						
						if(actor instanceof PlayerCharacter) {
							CommandProperties assignItemProperties = new CommandProperties();

							assignItemProperties.setInt("amount", 1);
							assignItemProperties.setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef("ITEM.TURF"));
							assignItemProperties.setCharacter("playerCharacter", (PlayerCharacter)actor);
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", assignItemProperties);
							
						} else if(actor instanceof PlaceableItemInstance) {
							CommandProperties assignItemProperties = new CommandProperties();

							assignItemProperties.setInt("amount", 1);
							assignItemProperties.setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef("ITEM.TURF"));
							assignItemProperties.setPlaceableItemInstance("destination", (PlaceableItemInstance)actor);
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", assignItemProperties);
						}
						
					}
					
					// updateLayers draws layer 6 at loc, and its result is stored as
					// "chunksUpdated" so the edit-terrain request knows which chunks changed.
					updateProperties.set("chunksUpdated", instance.getTerrain().updateLayers(null, 6, loc.getX(), loc.getY(), Terrain.TERRAIN_EDIT_MODE_DRAW));
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.EDIT.TERRAIN", updateProperties);
					
				} else if(target == 6) {
				
					// Tilling a tile whose topmost layer is already 6 erases that layer, so
					// repeated tills alternate between drawing and erasing it.
					updateProperties.set("chunksUpdated", instance.getTerrain().updateLayers(null, 6, loc.getX(), loc.getY(), Terrain.TERRAIN_EDIT_MODE_ERASE));
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.EDIT.TERRAIN", updateProperties);
				}
			}
		}
	}
}
