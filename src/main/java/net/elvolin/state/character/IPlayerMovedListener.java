package net.elvolin.state.character;

import net.elvolin.math.Location;

/**
 * Told by State.callPlayerMovedListeners when a player character changes location. The old
 * location is null when the character has just been loaded.
 */
public interface IPlayerMovedListener {
	/**
	 * Implementations must cope with a null oldLocation, which a freshly loaded character sends.
	 */
	public void playerMoved(PlayerCharacter pc, Location oldLocation, Location newLocation);
}
