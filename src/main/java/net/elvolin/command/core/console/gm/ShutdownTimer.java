/*
 * Counts down to a server shutdown using update deltas and announces fixed milestones along the
 * way. schedule resets the countdown and queues every milestone no longer than the duration,
 * largest first. Each update handles at most the head milestone once the remaining time falls to
 * it, then calls the game's shutdown when elapsed reaches duration. schedule must run before any
 * update, because duration starts at zero.
 */
package net.elvolin.command.core.console.gm;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.Game.IUpdateable;
import net.elvolin.command.Command;
import net.elvolin.state.State;

class ShutdownTimer implements IUpdateable {
	/**
	 * Pending ShutdownWarning entries in descending millis order, so the head is always the next
	 * one due.
	 */
	private List               warnings;
	private long               elapsed;
	private long               duration;
	private ShutdownCommand    command;

	public ShutdownTimer(ShutdownCommand command) {
		this.command=command;

		this.warnings=new ArrayList();
	}

	public final void schedule(long duration) {
		this.duration=duration;
		this.elapsed=0l;

		this.warnings.clear();

		if(duration>=900000) {
			this.warnings.add(new ShutdownWarning(this,900000,"15 minutes"));
		}

		if(duration>=600000) {
			this.warnings.add(new ShutdownWarning(this,600000,"10 minutes"));
		}

		if(duration>=300000) {
			this.warnings.add(new ShutdownWarning(this,300000,"5 minutes"));
		}

		if(duration>=240000) {
			this.warnings.add(new ShutdownWarning(this,240000,"4 minutes"));
		}

		if(duration>=180000) {
			this.warnings.add(new ShutdownWarning(this,180000,"3 minutes"));
		}

		if(duration>=120000) {
			this.warnings.add(new ShutdownWarning(this,120000,"2 minutes"));
		}

		if(duration>=60000) {
			this.warnings.add(new ShutdownWarning(this,60000,"1 minute"));
		}

		if(duration>=45000) {
			this.warnings.add(new ShutdownWarning(this,45000,"45 seconds"));
		}

		if(duration>=30000) {
			this.warnings.add(new ShutdownWarning(this,30000,"30 seconds"));
		}

		if(duration>=15000) {
			this.warnings.add(new ShutdownWarning(this,15000,"15 seconds"));
		}

		if(duration>=10000) {
			this.warnings.add(new ShutdownWarning(this,10000,"10 seconds"));
		}

		if(duration>=5000) {
			this.warnings.add(new ShutdownWarning(this,5000,"5 seconds"));
		}
	}

	@Override
	public void update(long delta) {
		this.elapsed+=delta;

		if(this.warnings.size()>0) {
			// A warning is due once the remaining time is at or below its threshold. With duration
			// 70000 and elapsed 10000, the 60000 warning fires.
			if(((ShutdownWarning)this.warnings.get(0)).millis>=(this.duration-this.elapsed)) {
				try {
					// A warning equal to the whole duration is removed without any announcement.
					if(this.duration!=((ShutdownWarning)this.warnings.get(0)).millis) {
						this.command.logger.info("Server shutdown in {}.",((ShutdownWarning)this.warnings.get(0)).label);

						Command.logToClients(
							"Server shutdown in "+((ShutdownWarning)this.warnings.get(0)).label+".",
							"#F00",
							null
						);
					}

					// Removal sits inside the try, so a throw while announcing keeps the warning
					// for the next update.
					this.warnings.remove(0);
				} catch(Exception e) {
					//Don't care.
				}
			}
		}

		if(this.elapsed>=this.duration) {
			this.elapsed=0l;

			State.instance().getGame().shutdown();
		}
	}

}
