package net.elvolin.state.character.behavior;

import java.util.HashSet;
import java.util.Set;

import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.stats.ICharacterStats;
import net.elvolin.world.biome.settlement.settlements.Settlement;

import org.json.JSONObject;

/**
 * Base of NPC behaviors. A behavior runs while the NPC is in one of its trigger states and returns
 * the state the NPC should be in next. Subclasses are built by reflection with a
 * (NonPlayerCharacter) constructor and get their parameters through setParameter.
 */
public abstract class BaseBehavior {
	protected NonPlayerCharacter npc;
	
	/**
	 * The parameters given to this behavior, as set through setParameter.
	 */
	protected JSONObject         params;
	
	private Set<Integer>         triggerStates;
	
	public BaseBehavior(NonPlayerCharacter npc) {
		this.npc    = npc;
		this.params = new JSONObject();
		
		// This runs from the constructor, before the subclass's field initialisers.
		// getTriggerStates must therefore not depend on instance fields; a static array works.
		reinitStates();
	}
	
	/**
	 * Names of the behavior states that trigger this behavior.
	 */
	protected abstract String[] getTriggerStates();
	
	/**
	 * Maps the names from getTriggerStates to state ids. Called again when a parameter changes
	 * the trigger states.
	 */
	public void reinitStates() {
		Set<Integer> states = new HashSet<Integer>();
		
		for(String state : getTriggerStates()) {
			// Each name is resolved through the loaded world, which must exist before any behavior
			// is built.
			states.add(State.instance().getWorld().getBehaviorState(state));
		}
		
		// The set is filled locally and then swapped in whole, so the old set stays in use until
		// the new one is complete.
		this.triggerStates = states;
	}
	
	public boolean isTriggeredByState(int state) {
		return triggerStates.contains(state);
	}
	
	/**
	 * Runs one step and returns the next behavior state; returning the current state keeps it.
	 */
	public abstract int handle(long elapsed);
	
	/**
	 * Told when another behavior moved the NPC from one state to another.
	 */
	public abstract void stateHasChanged(int before, int after);
	
	public abstract void setParameter(String key, Object value);
	
	/**
	 * A greedy behavior lets the NPC's later behaviors run against the new state in the same
	 * update, instead of ending the pass.
	 */
	public boolean isGreedy() {
		return false;
	}
	
	public abstract String getName();
	
	public abstract String getDescription();
	
	/**
	 * Lines describing the current state, for debugging.
	 */
	public abstract String[] dumpState();
	
	/**
	 * True when the NPC comes from a settlement that has at least one faction.
	 */
	protected boolean hasAssociatedFactions() {
		Settlement settlement = npc.getOriginatingSettlement();
		
		return settlement != null && settlement.listFactions().size() > 0;
	}
	
	/**
	 * The best ICharacterStats FACTION_LEVEL_ of the character toward the factions of the NPC's
	 * settlement. A faction the character never encountered counts at the level of the standing
	 * the character would start with. FACTION_LEVEL_INVALID when the character is null or the NPC
	 * has no factions.
	 */
	protected int getMostEsteemedFactionLevel(Character character) {
		int best = ICharacterStats.FACTION_LEVEL_INVALID;
		
		if(character == null || !hasAssociatedFactions()) {
			return best;
		}
		
		ICharacterStats stats = character.getCharacterStats();
		
		for(Object faction : npc.getOriginatingSettlement().listFactions()) {
			// Faction ids must be Long; any other type throws ClassCastException.
			int level = stats.getFactionLevel((Long)faction);
			
			// The highest level whose lowest standing the starting standing reaches.
			if(level == ICharacterStats.FACTION_LEVEL_INVALID) {
				int standing = stats.getFactionStanding((Long)faction);
				
				// This is the fallback when the standing is below every level's starting standing.
				// The loop keeps the last level reached, so with starting standings rising by
				// level it picks the highest one met.
				level = ICharacterStats.FACTION_LEVEL_HATED;
				
				for(int l = ICharacterStats.FACTION_LEVEL_HATED; l <= ICharacterStats.FACTION_LEVEL_EXALTED; l++) {
					if(standing >= stats.getStartingFactionStandingForFactionLevel(l)) {
						level = l;
					}
				}
			}
			
			if(level > best) {
				best = level;
			}
		}
		
		return best;
	}
}
