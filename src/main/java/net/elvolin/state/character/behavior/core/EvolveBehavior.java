/*
 * Replaces an NPC with a different NPC template after a fixed time. It zeroes the NPC's own health
 * and queues a spawn request for the new template at the same spot. The new NPC receives the
 * spawner and instance, plus the domesticator, custom name and biome where these are set. It
 * accepts every state, so the timer runs whatever else the NPC is doing.
 */
package net.elvolin.state.character.behavior.core;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.behavior.BaseBehavior;
import net.elvolin.world.instance.Instance;

public class EvolveBehavior extends BaseBehavior{
	protected int				currentState;
	
	protected long				maxDuration		= 0;
	protected long				curDuration		= 0;
	protected String			evolveToNPC		= null;
	
	protected static final String[]	triggerStates = new String[]{
	};
	
	public EvolveBehavior(NonPlayerCharacter n) {
		super(n);
	}

	@Override
	protected String[] getTriggerStates() {
		return triggerStates;
	}
	
	@Override
	public String[] dumpState() {
		return new String[]{
		};
	}

	@Override
	public boolean isTriggeredByState(int s) {
		this.currentState = s;
		
		return true;
	}
	
	@Override
	public void setParameter(String key, Object value) {
		if("duration".equals(key)) {
			// Restarts the timer; with duration 5000 and a delta of 1000 per call, the evolve
			// fires on the sixth call because the check is strictly greater.
			this.maxDuration = (int)value;
			this.curDuration = 0;
		} else if("evolveToNPC".equals(key)) {
			this.evolveToNPC = (String)value;
		}
		
		this.params.put(key,value);
	}
	
	@Override
	public String getName() {
		return "Evolve";
	}

	@Override
	public String getDescription() {
		return "Default evolve (change to new NPC) behavior.";
	}

	@Override
	public void stateHasChanged(int before, int after) {
		//Cares not
	}

	@Override
	public int handle(long delta) {
		// A duration of 0 or less disables evolving entirely.
		if(this.maxDuration > 0) {
			this.curDuration += delta;
			
			if(this.curDuration > this.maxDuration) {
				this.curDuration = 0;
				
				try {
					CommandProperties props = new CommandProperties();
					
					// These are read before the health is zeroed and then reused by the spawn
					// request.
					Point		 loc			= this.npc.getLocation();
					Instance	 instance		= State.instance().getWorld().getInstance(this.npc.getInstanceId());
					long		 spawnerId		= this.npc.getSpawnerId();

					//methinks one must destroy oneself
					this.npc.getCharacterStats().modifyHealth(-this.npc.getCharacterStats().getCurrentHealth(),6,null);
					
					props.setString("npcTemplateId",this.evolveToNPC);
					props.setPoint("location",loc);
					props.setLong("spawnerId",spawnerId);
					props.setInstance("instance",instance);
					
					if(this.npc.isDomesticated()) {
						props.setString("domesticator",this.npc.getDomesticatedBy());
					}
					
					if(this.npc.getCustomName() != null) {
						props.setString("customName",this.npc.getCustomName());
					}
					
					// A biome id of 0 is treated as none assigned and left out.
					if(this.npc.getAssignedBiome() != 0) {
						props.setBiome("biome",instance.getTerrain().getBiome(this.npc.getAssignedBiome()));
					}
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.SPAWN.NPC",props);
				} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
				}
			}
		}
		
		return this.currentState;
	}
}
