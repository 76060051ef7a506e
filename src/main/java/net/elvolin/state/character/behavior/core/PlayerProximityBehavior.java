package net.elvolin.state.character.behavior.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.behavior.BaseBehavior;
import net.elvolin.state.character.trigger.ITriggeredAction;

import org.json.JSONObject;

/**
 * CORE.BEHAVIOR.PLAYER.PROXIMITY: in any state, fires the configured action once for each player
 * who comes within triggerRadius tiles of the NPC, with the NPC as actor and the player as target.
 * A player who stays in range is not fired for again until it has left.
 */
public class PlayerProximityBehavior extends BaseBehavior {
	protected int					currentState;
	
	protected int					triggerRadius		= 3;
	
	protected ITriggeredAction		triggeredAction		= null;
	
	/**
	 * The players that were in range at the last update.
	 */
	protected List<PlayerCharacter>	inRange				= new ArrayList<PlayerCharacter>();
	
	public PlayerProximityBehavior(NonPlayerCharacter n) {
		super(n);
	}

	@Override
	protected String[] getTriggerStates() {
		// Nothing reads this, since isTriggeredByState is overridden. The empty array spares
		// reinitStates any lookups in the constructor.
		return new String[0];
	}
	
	@Override
	public boolean isTriggeredByState(int currentState) {
		// Records the state and always accepts, so this behavior runs in every state.
		this.currentState = currentState;
		
		return true;
	}
	
	@Override
	public String[] dumpState() {
		return new String[]{
			"Trigger Radius: " + triggerRadius,
			"Players In Range: " + inRange.size()
		};
	}

	@Override
	public void setParameter(String key, Object value) {
		if("triggerRadius".equals(key)) {
			// Casting an Object to int unboxes an Integer; any other type throws
			// ClassCastException.
			this.triggerRadius = (int)value;
		}
		
		if("triggeredAction".equals(key)) {
			try {
				// A failed definition is ignored and leaves triggeredAction unchanged.
				this.triggeredAction = (ITriggeredAction)State.makeObjectFromJSONDefinition((JSONObject)value);
			} catch(Exception e) {
			}
		}
		
		this.params.put(key,value);
	}
	
	@Override
	public String getName() {
		return "Player Proximity Trigger";
	}

	@Override
	public String getDescription() {
		return "Causes the NPC to trigger an action when a player comes near.";
	}

	@Override
	public void stateHasChanged(int before, int after) {
		//cares not
	}

	@Override
	public int handle(long delta) {
		// Copied into a new list so that inRange keeps its own snapshot of this update.
		List<PlayerCharacter> players = new ArrayList<PlayerCharacter>(
			(Collection<PlayerCharacter>)State.instance().getWorld().getInstance(this.npc.getInstanceId()).pcsInRange(this.triggerRadius, this.npc.getLocation())
		);
		
		for(PlayerCharacter pc : players) {
			// Players already in range at the last update are skipped. With no action set, players
			// are still recorded, so they do not fire when an action is set later while they stay.
			if(this.triggeredAction != null && !this.inRange.contains(pc)) {
				CommandProperties trigArgs = new CommandProperties();
				
				trigArgs.setCharacter("actor",this.npc);
				trigArgs.setCharacter("target",pc);
				
				this.triggeredAction.fire(this.npc,trigArgs);
			}
		}
		
		// The list is replaced, not merged: a player who left is dropped and fires again on
		// return.
		this.inRange = players;
		
		// Returns the state recorded by isTriggeredByState, so this behavior never changes the
		// NPC's state.
		return this.currentState;
	}
	
}
