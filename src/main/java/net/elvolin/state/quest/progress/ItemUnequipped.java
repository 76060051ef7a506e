/*
 * Counts each time the quester unequips the configured item id, adding one per matching unequip
 * event and calling updateProgress. Only the item id is compared, so an item type alone never
 * matches.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;

import org.json.JSONObject;

public class ItemUnequipped extends CountableItemBasedProgress implements IMetricListener {
	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.ITEM.UNEQUIPPED",this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.ITEM.UNEQUIPPED",this);
		
		metricUpdated(null,null,null);
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		try {
			String itemId  = ((JSONObject)newValue).getString("itemId");
			
			// Every matching event counts, including unequipping the same item again, because no
			// instance is remembered.
			if((getItemId() != null) && (getItemId().equals(itemId))) {
				incrementPrevCount();
				updateProgress();
			}
		} catch(Exception e) {
			;
		}
	}
}
