/*
 * Tracks how many of a configured item, or of items of a configured type, the quester currently
 * holds. The inventory is recounted whenever an item is received, removed or moved. init
 * subscribes to all three metrics and then counts once straight away, so items already held are
 * reflected. The count is capped at the required amount, and updateProgress fires only when the
 * count changes.
 */
package net.elvolin.state.quest.progress;

import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.quest.QuestProgress;

public class ItemCollection extends CountableItemBasedProgress implements IMetricListener {
	@Override
	public void destruct(QuestProgress progress) {
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.ITEM.RECEIVED",this);
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.ITEM.REMOVED" ,this);
		progress.getQuester().getMetricsManager().removeListener("CORE.METRIC.ITEM.MOVED"   ,this);
	}

	@Override
	public void init(QuestProgress progress) {
		super.init(progress);
		
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.ITEM.RECEIVED",this);
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.ITEM.REMOVED" ,this);
		progress.getQuester().getMetricsManager().addListener("CORE.METRIC.ITEM.MOVED"   ,this);
		
		metricUpdated(null,null,null);
	}

	@Override
	public void metricUpdated(String metricId, Object oldValue, Object newValue) {
		int newCount = 0;
		
		try {
			newCount = countInventoryItems(getProgress().getQuester(),1,45,0);
			// The second inventory is scanned only when the first falls short, and it continues
			// from the first count.
			if(newCount < getCount()) {newCount = countInventoryItems(getProgress().getQuester(),2,10,newCount);}
			
			//count should be pegged at getCount();
			if(newCount > getCount()) {newCount = getCount();}
		} catch(Exception e) {
			;
		}
		
		if(newCount != getPrevCount()) {
			setPrevCount(newCount);
			updateProgress();
		}
	}
	
	/**
	 * Starting from count, adds the stack size for each matching stackable item and one for each
	 * matching non-stackable item over slots 0 to ceiling-1. It returns getCount() as soon as the
	 * total reaches it. For example, with a required 5 and stacks of 3 and 4, it returns 5 at the
	 * second stack.
	 */
	private int countInventoryItems(PlayerCharacter quester, int inventoryType, int ceiling, int count) {
		ItemInstance ii = null;
		
		for(int x=0;x<ceiling;x++) {
			if((ii = quester.getInventoryItem(x,inventoryType)) != null) {
				if((getItemId() != null) && (getItemId().equals(ii.getItemDef().getItemId()))) {
					count += (ii.getItemDef().isStackable() ? ii.getStackSize() : 1);
				} else if((getItemType() != null) && (getItemType().equals(ii.getItemDef().getItemType()))) {
					count += (ii.getItemDef().isStackable() ? ii.getStackSize() : 1);
				}
			}
			
			if(count >= getCount()) {
				return getCount();
			}
		}
		
		return count;
	}
}
