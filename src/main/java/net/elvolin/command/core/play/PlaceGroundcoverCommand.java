/*
 * Handles a client request to lay a tool item's cover layer on one terrain tile. It reads an
 * inventory slot, a target point and an item type from the request data, then checks the
 * character, instance, item, tool use, range, the 3x3 block of topmost layers and stamina, and
 * edits the terrain. When any chunk changes, it queues a terrain-edit request, an action-performed
 * request and, if the tool defines "consumes", an inventory-removal request. Any failed check or
 * exception ends handling silently, with nothing sent back.
 */
package net.elvolin.command.core.play;

import java.util.Set;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.world.instance.Instance;
import net.elvolin.world.terrain.Terrain;

/**
 * Server-side handler for the groundcover command; iRes is the only per-instance state.
 */
public class PlaceGroundcoverCommand extends Command {
	/**
	 * getCommandLength reads its length from this field.
	 */
	protected Response iRes;
	
	public PlaceGroundcoverCommand() {
		super();
	}
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.PLACE.GROUNDCOVER";
	}
	
	@Override
	public String getName() {
		return "Place Groundcover";
	}
	
	@Override
	public String getDescription() {
		return "Places groundcover where the player wishes (if possible)."; //$NON-NLS-1$
	}
	
	@Override
	public boolean hasClientSide() {
		// Reports that the command also has a client-side part.
		return true;
	}
	
	@Override
	public int getCommandLength() {
		return iRes.length();
	}
	
	@Override
	public void handle(CommandRequest commandRequest) {
		// The outer catch returns on any exception, so missing tool keys or a malformed request
		// stream end the command quietly.
		try {
			int inventorySlotIndex;
			
			ItemInstance inventoryItem;
			
			Point location;
			
			String itemType;
			
			int range, coverLayer, coverAt;
			
			Instance instance;
			
			Set<Integer> modifiedChunks;
			
			if(!canPerformAction(commandRequest.getOrigin().getAccount().getActiveCharacter())) { return; }
			
			// Only characters whose instance id is 0 get past this point.
			if(commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId() != 0) { return; }
			
			// The reads from the request data must stay in this order: slot index, then the Point,
			// then the item type string.
			inventorySlotIndex = commandRequest.getData().read();
			
			// Slot type 2 is used here and again when the item is removed, so both must stay in
			// step.
			inventoryItem = commandRequest.getOrigin().getAccount().getActiveCharacter().getInventoryItem(inventorySlotIndex, 2);
			
			location = new Point(commandRequest.getData());
			
			itemType = commandRequest.getData().readUTF();
			
			instance = State.instance().getWorld().getInstance(commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId());
			
			// The client-sent item type must equal the type of the item in the given slot.
			if(!itemType.equals(inventoryItem.getItemDef().getItemType())) { return; }
			
			if(!commandRequest.getOrigin().getAccount().getActiveCharacter().getCharacterStats().itemUsedAsTool(inventoryItem.getItemDef())) { return; }
			
			range      = inventoryItem.getItemDef().getToolDef().getInt("range");
			// A missing or null "coverLayer" becomes -1. If "minimumLayer" is also missing, both
			// are -1, so the centre-tile test below needs a topmost layer below -1.
			coverLayer = ((inventoryItem.getItemDef().getToolDef().has("coverLayer") && !inventoryItem.getItemDef().getToolDef().isNull("coverLayer")) ? inventoryItem.getItemDef().getToolDef().getInt("coverLayer") : -1);
			coverAt    = ((inventoryItem.getItemDef().getToolDef().has("minimumLayer") && !inventoryItem.getItemDef().getToolDef().isNull("minimumLayer")) ? inventoryItem.getItemDef().getToolDef().getInt("minimumLayer") : -1);
			
			// A missing or null "coversWater" counts as false.
			boolean coversWater = (inventoryItem.getItemDef().getToolDef().has("coversWater") && !inventoryItem.getItemDef().getToolDef().isNull("coversWater") ? inventoryItem.getItemDef().getToolDef().getBoolean("coversWater") : false);
			
			if(!inRange(range, location, commandRequest.getOrigin().getAccount().getActiveCharacter().getLocation(), instance.getTerrain().getSize())) { return; }
			
			// Since this check returns when coverLayer is lower, the later branches only ever see
			// coverLayer equal to or greater than coverAt.
			if(coverLayer < coverAt) { return; }

	        // These are the target tile's coordinates. The nine checks below read this tile and
	        // its eight neighbours through the terrain.
	        int wx    = location.getX();
	        int wy    = location.getY();
	        
	        // topmost layers of the target tile and its eight neighbours
	        int[] boundsCheck = new int[] {
				instance.getTerrain().getTopmostLayerAt(wx - 1, wy - 1),
				instance.getTerrain().getTopmostLayerAt(wx, wy - 1),
				instance.getTerrain().getTopmostLayerAt(wx + 1, wy - 1),
				instance.getTerrain().getTopmostLayerAt(wx - 1, wy),
				instance.getTerrain().getTopmostLayerAt(wx, wy),
				instance.getTerrain().getTopmostLayerAt(wx + 1, wy),
				instance.getTerrain().getTopmostLayerAt(wx - 1, wy + 1),
				instance.getTerrain().getTopmostLayerAt(wx, wy + 1),
				instance.getTerrain().getTopmostLayerAt(wx + 1, wy + 1)
			};
	        
	        // Index 4 is the target tile. With coverAt 3 and coverLayer 3, every neighbour must be
	        // at most 3 and the centre below 3, for example 2. With coverAt 3 and coverLayer 5, a
	        // neighbour may be at most 3 or exactly 5, and the centre at most 3. If coversWater is
	        // set, layer 9 is also accepted at each position. The tile is also refused when
	        // violatesPlaceable reports a conflict.
	        if(!(coversWater ? ((coverLayer == coverAt ? (boundsCheck[0] <= coverAt || boundsCheck[0] == 9) && (boundsCheck[1] <= coverAt || boundsCheck[1] == 9) && (boundsCheck[2] <= coverAt || boundsCheck[2] == 9) && (boundsCheck[3] <= coverAt || boundsCheck[3] == 9) && (boundsCheck[4] <  coverAt || boundsCheck[4] == 9) && (boundsCheck[5] <= coverAt || boundsCheck[5] == 9) && (boundsCheck[6] <= coverAt || boundsCheck[6] == 9) && (boundsCheck[7] <= coverAt || boundsCheck[7] == 9) && (boundsCheck[8] <= coverAt || boundsCheck[8] == 9) :
					    (coverLayer != coverAt ? (boundsCheck[0] <= coverAt || boundsCheck[0] == 9 || boundsCheck[0] == coverLayer) && (boundsCheck[1] <= coverAt || boundsCheck[1] == 9 || boundsCheck[1] == coverLayer) && (boundsCheck[2] <= coverAt || boundsCheck[2] == 9 || boundsCheck[2] == coverLayer) && (boundsCheck[3] <= coverAt || boundsCheck[3] == 9 || boundsCheck[3] == coverLayer) && (boundsCheck[4] <= coverAt || boundsCheck[4] == 9) && (boundsCheck[5] <= coverAt || boundsCheck[5] == 9 || boundsCheck[5] == coverLayer) && (boundsCheck[6] <= coverAt || boundsCheck[6] == 9 || boundsCheck[6] == coverLayer) && (boundsCheck[7] <= coverAt || boundsCheck[7] == 9 || boundsCheck[7] == coverLayer) && (boundsCheck[8] <= coverAt || boundsCheck[8] == 9 || boundsCheck[8] == coverLayer) :
					    (true)))) :
					    (coverLayer == coverAt ? boundsCheck[0] <= coverAt    && boundsCheck[1] <= coverAt    && boundsCheck[2] <= coverAt    && boundsCheck[3] <= coverAt    && boundsCheck[4] <  coverAt    && boundsCheck[5] <= coverAt    && boundsCheck[6] <= coverAt    && boundsCheck[7] <= coverAt    && boundsCheck[8] <= coverAt    :
						(coverLayer != coverAt ? (boundsCheck[0] <= coverAt || boundsCheck[0] == coverLayer) && (boundsCheck[1] <= coverAt || boundsCheck[1] == coverLayer) && (boundsCheck[2] <= coverAt || boundsCheck[2] == coverLayer) && (boundsCheck[3] <= coverAt || boundsCheck[3] == coverLayer) && (boundsCheck[4] <= coverAt                                  ) && (boundsCheck[5] <= coverAt || boundsCheck[5] == coverLayer) && (boundsCheck[6] <= coverAt || boundsCheck[6] == coverLayer) && (boundsCheck[7] <= coverAt || boundsCheck[7] == coverLayer) && (boundsCheck[8] <= coverAt || boundsCheck[8] == coverLayer)               :
						(true)))) ||
				this.violatesPlaceable(location, instance)) { return; }
	        
	        // Stamina is checked only after every placement test has passed.
	        if(!commandRequest.getOrigin().getAccount().getActiveCharacter().getCharacterStats().satisfiesStaminaRequirement(inventoryItem.getItemDef(), 0, true)) { return; }
	        
	        // Edit mode is excavate when coverLayer exceeds coverAt, or when coversWater is set
	        // and the target's topmost layer is 9. Otherwise it is draw. The returned set holds
	        // the ids of the chunks that changed.
	        modifiedChunks = instance.getTerrain().updateLayers(null, coverLayer, location.getX(), location.getY(), (coversWater && instance.getTerrain().getTopmostLayerAt(location.getX(), location.getY()) == 9) || coverLayer != coverAt ? Terrain.TERRAIN_EDIT_MODE_EXCAVATE : Terrain.TERRAIN_EDIT_MODE_DRAW);
			
			// If no chunk changed, no follow-up request is queued and nothing is consumed.
			if(modifiedChunks.size() > 0) {
				try {
					CommandProperties terrainProperties = new CommandProperties();
					
					terrainProperties.setInstance("instance", instance);
					terrainProperties.set("chunksUpdated", modifiedChunks);
					
					// If this request is not supported, the method returns before the action is
					// recorded or any item is consumed.
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.EDIT.TERRAIN", terrainProperties);
				} catch(CommandNotSupportedException e) { return; }
				
				// The action-performed request and the removal share one properties object. The
				// removal adds account, count and slot keys to the character, item and action type
				// already set.
				try {
					CommandProperties commandProperties = new CommandProperties();
					
					commandProperties.setCharacter("character", commandRequest.getOrigin().getAccount().getActiveCharacter());
					commandProperties.setItem("item", inventoryItem.getItemDef());
					commandProperties.setString("actionType", "TOOL");
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED", commandProperties);
					
					// Only the key's presence is checked here, so a null "consumes" would reach
					// getInt and be caught by the outer handler.
					if(inventoryItem.getItemDef().getToolDef().has("consumes")) {
						commandProperties.setAccount("account", commandRequest.getOrigin().getAccount());
						commandProperties.setCharacter("character", commandRequest.getOrigin().getAccount().getActiveCharacter());
						commandProperties.setInt("count", inventoryItem.getItemDef().getToolDef().getInt("consumes"));
						commandProperties.setInt("slotIndex", inventorySlotIndex);
						commandProperties.setInt("slotType", 2);
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", commandProperties);
					}
				} catch(CommandNotSupportedException e) { } catch(IsNotServerInvokedCommand e) { return; }
			}
		} catch(Exception e) { return; }
	}
}
