/*
 * Accumulates update deltas and calls State's doSave whenever the total reaches interval, then
 * restarts the count from zero.
 */
package net.elvolin.command.core.console.gm;

import net.elvolin.Game.IUpdateable;
import net.elvolin.state.State;

final class AutoSaveTask implements IUpdateable {
	long interval;
	long elapsed;

	AutoSaveTask(SaveCommand command) {

	}

	@Override
	public final void update(long delta) {
		this.elapsed+=delta;

		if(this.elapsed>=this.interval) {
			this.elapsed=0l;

			State.instance().doSave();
		}
	}

}
