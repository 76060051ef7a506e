/*
 * Counts renamed animals toward a quest. init registers this object for the animal-renamed metric
 * on the quester's metrics manager and destruct removes it with the same key, while the parent
 * class matches and counts each event's NPC id.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;

public class AnimalNamed extends CountableNPCBasedProgress implements IMetricListener {

	@Override
	public void destruct(QuestProgress questProgress) {
		questProgress.getQuester().getMetricsManager().removeListener("CORE.METRIC.ANIMAL.RENAMED", this);
	}

	@Override
	public void init(QuestProgress questProgress) {
		super.init(questProgress);
		
		questProgress.getQuester().getMetricsManager().addListener("CORE.METRIC.ANIMAL.RENAMED",this);
	}

}
