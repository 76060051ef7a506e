package net.elvolin.world.instance;

import net.elvolin.state.State;

public class TransientInstance extends Instance {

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

	@Override
	protected String getId() {
		// The numeric instance id as text.
		return String.valueOf(this.getInstanceId());
	}
}
