package net.elvolin.state.quest.progress;

import net.elvolin.state.State;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;

import org.json.JSONObject;

public class ItemCrafted extends CountableItemBasedProgress implements IMetricListener {
	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.ITEM.CRAFTED",this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.ITEM.CRAFTED",this);
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		// The count starts from zero on each event, so it reflects only the latest crafted stack,
		// not a running total.
		int newCount = 0;
		
		try {
			String itemId  = ((JSONObject)newValue).getString("item");
			int stackSize  = ((JSONObject)newValue).getInt("stackSize");
			
			// Crafted items unknown to the item definitions never count.
			if((itemId != null) && (State.instance().getWorld().getItemDefinitions().getItemDef(itemId) != null)) {
				if((getItemId() != null) && (getItemId().equals(itemId))) {
					newCount += stackSize;
				} else if((getItemType() != null) && (getItemType().equals(State.instance().getWorld().getItemDefinitions().getItemDef(itemId).getItemType()))) {
					newCount += stackSize;
				}
			}
		} catch(Exception e) {
			;
		}
		
		// When the latest stack matches the previous count, no update fires even though a new
		// craft happened.
		if(newCount != getPrevCount()) {
			setPrevCount(newCount);
			updateProgress();
		}
	}
}
