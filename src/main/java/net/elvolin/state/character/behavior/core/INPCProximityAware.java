/*
 * Declares a single callback receiving an NPC that is in proximity.
 */
package net.elvolin.state.character.behavior.core;

import net.elvolin.state.character.NonPlayerCharacter;

public interface INPCProximityAware {
	public void inProximity(NonPlayerCharacter npc);
}
