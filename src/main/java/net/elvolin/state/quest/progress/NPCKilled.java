package net.elvolin.state.quest.progress;

import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;

/**
 * Quest progress that listens for slain NPCs. The counting of NPCs matching
 * the types specified in the progress is handled by the base class.
 */
public class NPCKilled extends CountableNPCBasedProgress implements IMetricListener {
	
	/**
	 * Constructor
	 */
	public NPCKilled() {}

	@Override
	public void destruct(QuestProgress progress) {
		// This must remove the same metric that init registers, or the listener would stay on the
		// quester's metrics manager.
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.COMBAT.NPC.SLAIN", this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		// The base class's metricUpdated counts matching slain NPCs once this listener is
		// registered.
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.COMBAT.NPC.SLAIN", this);
	}

}
