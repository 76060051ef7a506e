package net.elvolin.state.character.behavior.core;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.SetPatrol;
import net.elvolin.state.character.behavior.BaseBehavior;

import org.json.JSONArray;

/**
 * Walks the NPC along its set patrols ("patrols", SetPatrol definitions, as
 * TownPathingPostProcessor lays them), one after the other, whenever it idles without a path. A
 * patrol whose route cannot be resolved on the NPC's terrain is skipped.
 */
public class PatrolBehavior extends BaseBehavior {
	protected JSONArray				patrols		= new JSONArray();
	
	/**
	 * Index of the next patrol to walk.
	 */
	protected int					next		= 0;
	
	/**
	 * Set when a route is requested and cleared once the NPC walks it, so a request not yet
	 * handled is not made twice.
	 */
	protected boolean				requested	= false;
	
	protected static final String[]	triggerStates = new String[]{
		"CORE.IDLE",
	};
	
	public PatrolBehavior(NonPlayerCharacter n) {
		super(n);
	}

	@Override
	protected String[] getTriggerStates() {
		return triggerStates;
	}
	
	@Override
	public String[] dumpState() {
		return new String[]{
			"Patrols: " + this.patrols.length(),
			"Next Patrol: " + this.next,
			"Walking: " + this.npc.isPathing()
		};
	}

	@Override
	public void setParameter(String key, Object value) {
		if("patrols".equals(key)) {
			this.patrols = (JSONArray)value;
		}
		
		this.params.put(key,value);
	}
	
	@Override
	public String getName() {
		return "Patrol";
	}

	@Override
	public String getDescription() {
		return "Walks set patrol routes.";
	}

	@Override
	public void stateHasChanged(int before, int after) {
		//cares not
	}

	@Override
	public int handle(long delta) {
		if(this.npc.isPathing()) {
			// Seeing the NPC on a path means the request was taken up. The next idle update
			// without a path may then ask for the next patrol.
			this.requested = false;
		} else if(!this.requested && this.patrols.length() > 0) {
			Point[] path = new SetPatrol(this.patrols.getJSONObject(this.next)).getPath(
				State.instance().getWorld().getInstance(this.npc.getInstanceId()).getTerrain());
			
			// The index advances even when the path is null, so an unresolvable patrol is skipped,
			// not retried. With 3 patrols, next goes 0, 1, 2, 0.
			this.next = (this.next + 1) % this.patrols.length();
			
			if(path != null) {
				try {
					CommandProperties props = new CommandProperties();
					
					props.setCharacter("character", this.npc);
					props.setPath("path", path);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.PATH", props);
					
					// This is set only once the request is queued. A rejected command leaves it
					// false, so the next update tries the following patrol.
					this.requested = true;
				} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
				}
			}
		}
		
		// The NPC always stays in CORE.IDLE; the walking is done by the path command, not by a
		// state change.
		return State.instance().getWorld().getBehaviorState("CORE.IDLE");
	}
}
