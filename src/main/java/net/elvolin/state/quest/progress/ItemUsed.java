/*
 * Counts uses of the configured item, or of any item whose definition has the configured type.
 * Each item-used event adds one until the required count is reached.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.State;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;

import org.json.JSONObject;

public class ItemUsed extends CountableItemBasedProgress implements IMetricListener {
	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.ITEM.USED",this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.ITEM.USED",this);
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		try {
			// Checked first, so uses past the required count leave the count unchanged.
			if(getPrevCount() < getCount()) {
				String item            = ((JSONObject)newValue).getString("item");
				
				// An item known to the item definitions counts when it is the configured item or of
				// the configured type.
				if((item != null) && (State.instance().getWorld().getItemDefinitions().getItemDef(item) != null)
						&& (item.equals(getItemId()) || ((getItemType() != null) && getItemType().equals(State.instance().getWorld().getItemDefinitions().getItemDef(item).getItemType())))) {
					// Each qualifying event adds exactly one.
					incrementPrevCount();
					updateProgress();
				}
			}
		} catch(Exception e) {
			;
		}
	}
}
