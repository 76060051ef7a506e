/*
 * Handles a request to throw an egg item, applying the same checks on the character, item type,
 * tool use, target range and stamina. It then queues requests that record the action and remove
 * one item from the chosen slot. A random roll against the definition's frequency may spawn the
 * defined NPC at the target, and the item's area of effect is queued last. All settings come from
 * the item's tool definition, with the NPC template and frequency nested under produces.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

public class ThrowPenguinEggCommand extends Command {
	protected Response iRes;
	
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.THROW.PENGUIN.EGG";
	}

	@Override
	public String getName() {
		return "Throw Penguin Egg";
	}

	@Override
	public String getDescription() {
		return "Throws a penguin egg.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return iRes.length();
	}

	@Override
	public void handle(CommandRequest r) {
		try {
			if(!canPerformAction(r.getOrigin().getAccount().getActiveCharacter())) {
				return;
			}
			
			// The slot byte is read before the target point, which is read from the same request
			// stream further down.
			int slotIndex=r.getData().read();
			
			ItemInstance bItem=r.getOrigin().getAccount().getActiveCharacter().getInventoryItem(slotIndex,2);
			
			Instance i=State.instance().getWorld().getInstance(r.getOrigin().getAccount().getActiveCharacter().getInstanceId());
			
			// Only items of type EGG that the character's stats accept as a tool go on; other
			// items return before any request is queued.
			if(
					!"EGG"
						.equals(bItem.getItemDef().getItemType())
						
						||
						
					!r.getOrigin().getAccount().getActiveCharacter().getCharacterStats().itemUsedAsTool(bItem.getItemDef()) 
			) {
				return;
			}
			
			JSONObject toolDef=bItem.getItemDef().getToolDef();
			
			// produces is a nested object in the tool definition, while range and aoeId sit at its
			// top level.
			JSONObject produces=toolDef.getJSONObject("produces");
			
			int range=toolDef.getInt("range");
			
			Point location=new Point(r.getData());
			
			if(!inRange(range,location,r.getOrigin().getAccount().getActiveCharacter().getLocation(),i.getTerrain().getSize())) {
				return;
			}
			
			if(!r.getOrigin().getAccount().getActiveCharacter().getCharacterStats().satisfiesStaminaRequirement(bItem.getItemDef(),0 , true)) {
				return;
			}
			
			try {
				CommandProperties commandProperties=new CommandProperties();
				
				commandProperties.setCharacter("character",r.getOrigin().getAccount().getActiveCharacter());
				commandProperties.setItem("item",bItem.getItemDef());
				commandProperties.setString("actionType","TOOL");
				
				// A failure to queue the action record is ignored, so the throw still continues.
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED",commandProperties);
			} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
			}
			
			try {
				CommandProperties commandProperties;
				
				commandProperties=new CommandProperties();
				
				commandProperties.setAccount("account",r.getOrigin().getAccount());
				commandProperties.setCharacter("character",r.getOrigin().getAccount().getActiveCharacter());
				commandProperties.setInt("count",1);
				commandProperties.setInt("slotIndex",slotIndex);
				commandProperties.setInt("slotType",2);
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM",commandProperties);
				
				/**
				 * With the chance given by the definition, the egg spawns 
				 * its NPC at the target location.
				 */
				if(WorldGenerator.getRandom().nextDouble() < produces.getDouble("frequency")) {
					commandProperties=new CommandProperties();
					
					commandProperties.setString("npcTemplateId",produces.getString("npc"));
					
					commandProperties.setPoint("location",location);
					commandProperties.setInstance("instance",i);
					
					// The spawn request takes the raw target point and the instance object, unlike
					// the area-of-effect request below, which takes a Location built from the
					// instance id.
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.SPAWN.NPC",commandProperties);
				}
				
				CommandProperties props=new CommandProperties();
				CommandProperties aoeProps=new CommandProperties();
				
				props.setCharacterItemUse("cause",new CharacterItemUse(r.getOrigin().getAccount().getActiveCharacter(),bItem.getItemDef()));
				
				aoeProps.set("props",props);
				aoeProps.setLocation("location",new Location(i.getInstanceId(),location));
				aoeProps.setString("areaOfEffectId",toolDef.getString("aoeId"));
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.AREA.OF.EFFECT",aoeProps);
			} catch (CommandNotSupportedException e) {
			} catch (IsNotServerInvokedCommand e) {
				// An unsupported command type is ignored, while IsNotServerInvokedCommand returns
				// at once, skipping whatever requests were not yet queued.
				return;
			}
		} catch(Exception e) {
		}
	}
}
