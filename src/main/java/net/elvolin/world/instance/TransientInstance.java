package net.elvolin.world.instance;

import net.elvolin.state.State;

public class TransientInstance extends Instance {
	/**
	 * Milliseconds this instance has stood without an active character in it.
	 */
	private long unoccupied;

	public TransientInstance(long instanceId) {
		super(instanceId);
	}
	
	/**
	 * Unregisters from the game before saving, so the game stops updating this instance before its
	 * state is written.
	 */
	public void shutdown() {
		State.instance().getGame().unregisterUpdateable(this);
		
		this.save();
	}

	/**
	 * An instance that has stood unoccupied for the world's dungeon timeout interval is closed; the
	 * trigger that leads to it then makes a fresh one from its template.
	 */
	@Override
	public void update(long elapsed) {
		super.update(elapsed);
		
		unoccupied = State.instance().listActiveCharactersInInstance(this.getInstanceId()).isEmpty() ? unoccupied + elapsed : 0;
		
		if(unoccupied >= State.instance().getWorld().getDungeonTimeoutInterval()) {
			State.instance().getWorld().closeInstance(this.getInstanceId());
		}
	}

	@Override
	protected String getId() {
		// The numeric instance id as text.
		return String.valueOf(this.getInstanceId());
	}
}
