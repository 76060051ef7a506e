package net.elvolin.command.core.instance;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.trigger.player.InstanceTransitionPlayerTrigger;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

/**
 * Completes an instance trigger a player stopped on (queued by InstanceTransitionPlayerTrigger with
 * "actor" and "instanceTrigger"). The trigger's user data names the instance it leads to
 * ("instanceId") and, for a return portal, the "location" there. When that instance is not active
 * (none made yet, or closed after standing unoccupied for dungeon.timeout.interval), a fresh one is
 * made from the trigger's "templateId" and the trigger is placed again (itemPlaced), which links
 * the new instance's return portal back to it. The player then transitions to the location, or to
 * the instance's spawn.
 */
public class InstanceTriggerCompletionCommand extends Command implements IServerInvokedCommand {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.INSTANCE.TRIGGER.COMPLETION";
	}

	@Override
	public String getName() {
		return "Instance Trigger Completion";
	}

	@Override
	public String getDescription() {
		return "Takes a player through an instance trigger.";
	}

	@Override
	public boolean hasClientSide() {
		return false;
	}

	@Override
	public int getCommandLength() {
		// Nothing goes to a client, since hasClientSide is false.
		return 0;
	}

	@Override
	public void handle(CommandProperties properties) {
		PlaceableItemInstance trigger  = properties.getPlaceableItemInstance("instanceTrigger");
		// A trigger without user data gets a new object here. It is stored on the trigger only
		// when a new instance is made below.
		JSONObject            data     = trigger.getUserDefinedData() != null ? trigger.getUserDefinedData() : new JSONObject();
		Instance              instance;
		
		// A missing id, or the id of an instance that is no longer active, falls to the else
		// branch, and the id there is replaced.
		if(data.has("instanceId") && State.instance().getWorld().hasActiveInstance(data.getLong("instanceId"))) {
			instance = State.instance().getWorld().getInstance(data.getLong("instanceId"));
		} else {
			instance = State.instance().getWorld().getInstance(InstanceTransitionPlayerTrigger.getInstanceTriggerDef(trigger).getString("templateId"));
			
			// The new id is stored on the trigger before itemPlaced runs, so the trigger already
			// names the new instance when it is placed again. Later passes reuse that instance for
			// as long as it stays active.
			data.put("instanceId", instance.getInstanceId());
			trigger.setUserDefinedData(data);
			trigger.getItemDef().getPlayerTrigger().itemPlaced(trigger);
		}
		
		CommandProperties transition = new CommandProperties();
		
		transition.setCharacter("character", properties.getPlayerCharacter("actor"));
		transition.setInstance("instance", instance);
		// The trigger's "location" wins; without one the player lands on the instance's spawn.
		transition.setPoint("location", data.has("location") ? new Point(data.getJSONObject("location")) : instance.getPlayerSpawn());
		
		// The transition is queued as its own request rather than run inline.
		State.instance().getGame().addIncomingRequest("CORE.COMMAND.INSTANCE.TRANSITION", transition);
	}

	@Override
	public void handle(CommandRequest request) {
	}
}
