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
		// The count starts from the previous count on each event, so it is a running total
		// of crafted stacks.
		int newCount = getPrevCount();
		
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
		
		// When the latest craft does not add to the count, no update fires.
		if(newCount != getPrevCount()) {
			setPrevCount(newCount);
			updateProgress();
		}
	}
}
