/*
 * Acts as a pressure plate in the arc network: a pulse steps through only when it arrives and
 * leaves by the same connection, and the plate emits only while something stands on it. Each
 * stepOutRequest scans the instance's active characters and then its NPC cache for one at the
 * plate's location, flips the state between "off" and "on" to match, and reports whether the state
 * is "on".
 */
package net.elvolin.state.item.arc.handler;

import java.util.Collection;
import java.util.List;

import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.arc.ArcPulse;

public class PressurePlateArcHandler extends BaseArcHandler implements IArcHandler{
	private Collection npcs;
	private List activeCharacters;
	
	private boolean occupied;
	
	@Override
	public boolean stepThroughRequest(ArcPulse pulse, int via, int from){
		return via == from;
	}

	@Override
	public boolean stepOutRequest(ArcPulse pulse, int from){
		occupied = false;
		
		activeCharacters = State.instance().listActiveCharactersInInstance(pii.getInstanceId());
		
		// Every active character is cast to PlayerCharacter, so another kind of object in this
		// list would raise a ClassCastException.
		for(Object obj : activeCharacters){
			PlayerCharacter pc = (PlayerCharacter) obj;
			
			if(pii.getLocation().equals(pc.getLocation())){
				occupied = true;
				
				break;
			}
		}
		
		// NPCs are scanned only if no player was found.
		if(!occupied){
			npcs = State.instance().getWorld().getInstance(pii.getInstanceId()).getNpcCache().list();
			
			for(Object obj : npcs){
				NonPlayerCharacter npc = (NonPlayerCharacter) obj;
				
				if(pii.getLocation().equals(npc.getLocation())){
					occupied = true;
					
					break;
				}
			}
		}
		
		// Only "on" and "off" are toggled; any other state string is left alone, and the method
		// then returns false.
		if(occupied && pii.getCurrentState().equals("off")){
			pii.setCurrentState("on");
		}
		else if(!occupied && pii.getCurrentState().equals("on")){
			pii.setCurrentState("off");
		}
		
		return pii.getCurrentState().equals("on");
	}
}
