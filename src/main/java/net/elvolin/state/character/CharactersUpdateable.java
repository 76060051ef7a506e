package net.elvolin.state.character;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.Game.IUpdateable;
import net.elvolin.state.State;

/**
 * Drives Character.update for every active player character once per game frame. NPCs are
 * updated through their instance instead.
 */
public class CharactersUpdateable implements IUpdateable {

	@Override
	public void update(long dMillis) {
		List activeCharacters = State.instance().listActiveCharacters();
		List snapshot;
		
		// The list is the live synchronized one. It is copied under its lock, so characters that
		// connect or disconnect during the updates do not disturb the iteration.
		synchronized(activeCharacters) {
			snapshot = new ArrayList(activeCharacters);
		}
		
		// The cast assumes the active list holds only PlayerCharacters. Any other entry throws
		// ClassCastException and stops the remaining updates of this frame.
		for(Object pcRef : snapshot) {
			((PlayerCharacter)pcRef).update(dMillis);
		}
	}
}
