/*
 * Defines the contract for a character's four-way movement state. Callers start and cancel single
 * directions or cancel all of them, and advance movement by elapsed time. The state can also
 * report whether anything is moving, derive an orientation and serialize itself through ToBinary.
 */
package net.elvolin.state.character.movement;

import net.elvolin.io.ToBinary;

public interface IDirectionalMovement extends ToBinary {

	/**
	 * These are direction codes, and the movement command rejects any value outside NONE..WEST, so
	 * the codes 0 to 4 must stay contiguous.
	 */
	public static final int DIRECTION_NONE = 0;
	public static final int DIRECTION_NORTH = 1;
	public static final int DIRECTION_EAST = 2;
	public static final int DIRECTION_SOUTH = 3;
	public static final int DIRECTION_WEST = 4;

	public abstract void setCharacter(
			net.elvolin.state.character.Character character);

	public abstract net.elvolin.state.character.Character getCharacter();

	public abstract void handleDirectionalMovement(long elapsed);

	public abstract void directionalMovementInitiated(int direction);
	public abstract void directionalMovementCanceled(int direction);
	public abstract void cancelAllDirectionalMovement();
	
	public abstract boolean isDirectionallyMoving();

	public abstract byte findOrientation();

}
