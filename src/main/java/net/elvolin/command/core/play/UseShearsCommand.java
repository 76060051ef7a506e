/*
 * Shears an adult sheep NPC, for either a player character or a placeable container. The client
 * handler decodes a slot index, an action point and the acted-upon character into properties and
 * delegates to the properties handler, which server-invoked callers can also use with a
 * "container" instead of a character. After the checks pass, it charges stamina and queues an
 * action-performed request. It also queues a durability loss of 1 and a grant of wool blocks. It
 * then drops the sheep's health to zero and spawns a SHORN.WHITE.SHEEP in its place with the same
 * spawner, domesticator and custom name.
 */
package net.elvolin.command.core.play;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

public class UseShearsCommand extends Command implements IServerInvokedCommand {
	
	/**
	 * getCommandLength reports the length of this response, and the field starts as null.
	 */
	protected Command.Response iRes = null;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.USE.SHEARS";
	}

	@Override
	public String getName() {
		return "Use Shears";
	}
	
	@Override
	public String getDescription() {
		return "Attempts to use a pair of shears.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return this.iRes.length();
	}

	@Override
	public void handle(CommandRequest request) throws IOException {
		// The payload is read in the order slot index, Point, then character data, which must
		// match how the client writes it.
		CommandProperties properties = new CommandProperties();
		
		properties.setCharacter	("character",		request.getOrigin().getAccount().getActiveCharacter());
		properties.setInt		("slotIndex",		request.getData().read());
		// Reads back the slot index just stored and takes the item from slot type 2.
		properties.setItemInstance("actionItem",	request.getOrigin().getAccount().getActiveCharacter().getInventoryItem(properties.getInt("slotIndex"), 2));
		properties.setPoint		("actionLocation",	new Point(request.getData()));
		// The acted-upon character is decoded with the instance id of the instance that holds the
		// active character.
		properties.setCharacter	("actedUpon",		net.elvolin.state.character.Character.getCharacterFromData(request.getData(), State.instance().getWorld().getInstance(request.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getInstanceId()));
		
		handle(properties);
	}
	
	@Override
	public void handle(CommandProperties properties) {		
			
		net.elvolin.state.character.Character	actedUpon			= properties.getCharacter			("actedUpon");
		net.elvolin.state.character.Character	character			= properties.getCharacter			("character");
		PlaceableItemInstance					container			= properties.getPlaceableItemInstance("container");
		int										slotIndex			= properties.getInt					("slotIndex");
		ItemInstance							actionItem			= properties.getItemInstance		("actionItem");
		Point									actionLocation		= properties.getPoint				("actionLocation");
		// The instance is taken from the character when one is present, otherwise from the
		// container.
		Instance								instance			= State.instance().getWorld().getInstance(character == null ? container.getInstanceId() : character.getInstanceId());
		
		// At least one of character or container must be given.
		if(character == null && container == null) return;
		
		try {
			
			// Only a character is subject to canPerformAction and to the tool-usage check below.
			if(character != null && !canPerformAction(character)) return;
					
			ItemInstance shearItem = actionItem;
			
			if(
				"SHEARS".equals(shearItem.getItemDef().getItemType()) &&
				(character == null || character.getCharacterStats().itemUsedAsTool(shearItem.getItemDef()))
			) {

				int range = shearItem.getItemDef().getToolDef().getInt("range");
				Point loc = new Point(actionLocation);
				
				// When driven by a container, the shears skip both the range check here and the
				// distance check below.
				if(character == null || inRange(range, loc, character.getLocation(), instance.getTerrain().getSize())) {
					// A wild sheep can be sheared by anyone. A domesticated one can be sheared
					// only when the character's name, or the container placer, equals
					// domesticatedBy. The target's sprite must be ANIMAL.SHEEP.ADULT. For a
					// character with range 2, the squared distance must be at most 4.
					if(
							actedUpon != null && 
							actedUpon instanceof NonPlayerCharacter &&
							(
								!((NonPlayerCharacter)actedUpon).isDomesticated() || (
									character != null && character.getName().equals(((NonPlayerCharacter)actedUpon).getDomesticatedBy())
								) || (
									container != null && container.hasPlacer() && container.getPlacer().equals(((NonPlayerCharacter)actedUpon).getDomesticatedBy())
								)
							) &&
							canPerformActionOn(actedUpon) &&
							"ANIMAL.SHEEP.ADULT".equals(actedUpon.getAppearance().getSpriteDefinition().getId()) &&
							(
								character == null ||
								FastMath.distanceSquared(
										character.getLocation(),
										actedUpon.getLocation(),
										instance.getTerrain().getSize()
									) <= Math.pow(range, 2)
							)
					) {
						
						// Failing the stamina check returns before any durability, wool or spawn
						// request is queued.
						if(character != null && !character.getCharacterStats().satisfiesStaminaRequirement(actionItem.getItemDef(), 0, true)) {
							return;
						}
						
						if(character != null) {
							try {
								
								CommandProperties actionProperties = new CommandProperties();
								
								actionProperties.setCharacter("character", character);
								actionProperties.setItem("item", actionItem.getItemDef());
								actionProperties.setString("actionType", "TOOL");
								
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED", actionProperties);
							
							} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
						}
						
						try {
							CommandProperties durabilityProperties = new CommandProperties();
							
							// The durability loss goes to slot type 2 for a character and slot
							// type 5 for a container, always at the given slot index.
							if(character != null) {
								durabilityProperties.setCharacter("character", character);
								durabilityProperties.setInt("slotType", 2);
							} else {
								durabilityProperties.setPlaceableItemInstance("container", container);
								durabilityProperties.setInt("slotType", 5);
							}
							
							durabilityProperties.setInt("slotIndex", slotIndex);
							durabilityProperties.setInt("modify", -1);
								
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", durabilityProperties);
							
						} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
						
						try {
							
							boolean isQuestItem		= actionItem.isQuestItem();
							boolean isDungeonItem	= actionItem.isDungeonItem();
							String questDefId		= actionItem.getQuestDef();
							long dungeonInstanceId	= actionItem.getDungeonInstanceId();
							
							CommandProperties assignItemProperties = new CommandProperties();
	
		    				assignItemProperties.setBoolean("isQuestItem", isQuestItem);
		    				assignItemProperties.setBoolean("isDungeonItem", isDungeonItem);
		    				assignItemProperties.setString("questDef", questDefId);
		    				assignItemProperties.setLong("dungeonInstanceId", dungeonInstanceId);
		    				
		    				// The number of wool blocks is drawn through
		    				// FastMath.valueFromRandomDefinition from the "efficiency" object of
		    				// the shears' tool definition.
		    				assignItemProperties.setInt("amount", FastMath.valueFromRandomDefinition(actionItem.getItemDef().getToolDef().getJSONObject("efficiency")));
		    				assignItemProperties.setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef("WOOL.BLOCK"));
		    				
							if(character != null) {
			    				assignItemProperties.setCharacter("playerCharacter", character);
							} else {
								assignItemProperties.setPlaceableItemInstance("destination", container);
							}
							
		    				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", assignItemProperties);
							
							CommandProperties spawnProperties = new CommandProperties();
							
							// The location and spawner id are captured before the health drop, so
							// the shorn sheep appears where the old one stood and under the same
							// spawner.
							Point location = actedUpon.getLocation();
							
							long spawnerId = ((NonPlayerCharacter)actedUpon).getSpawnerId();
							
							// Health is reduced by its full current value with code 6 and no
							// acting character, unlike trapping, which credits the character.
							actedUpon.getCharacterStats().modifyHealth(-actedUpon.getCharacterStats().getCurrentHealth(), 6, null);
							
							spawnProperties.setString("npcTemplateId", "SHORN.WHITE.SHEEP");
							spawnProperties.setPoint("location", location);
							spawnProperties.setLong("spawnerId", spawnerId);
							spawnProperties.setInstance("instance", instance);
							
							// The domesticator and custom name are copied only when present, so a
							// wild, unnamed sheep spawns with neither.
							if(((NonPlayerCharacter)actedUpon).isDomesticated()) {
								spawnProperties.setString("domesticator", ((NonPlayerCharacter)actedUpon).getDomesticatedBy());
							}
							
							if(((NonPlayerCharacter)actedUpon).getCustomName() != null) {
								spawnProperties.setString("customName", ((NonPlayerCharacter)actedUpon).getCustomName());
							}
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.SPAWN.NPC", spawnProperties);
							
						} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
						
					}
				}
			}
		} catch(Exception e) {}
	}
}
