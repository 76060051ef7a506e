/*
 * Contract for harvester tool handlers: handleAction tries one action at a point and reports its
 * outcome, and generatesLoot tells whether loot may follow.
 */
package net.elvolin.state.item.harvester.action;

import net.elvolin.math.Point;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

public interface IHarvesterActionHandler {
	/**
	 * Shown handlers return TAKEN_ADVANCE after queuing a command, except the damaging tool, which
	 * returns TAKEN_REMAIN.
	 */
	public enum ACTION {
		NOT_TAKEN,TAKEN_ADVANCE,TAKEN_REMAIN	
	}
	
	public boolean generatesLoot(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint);
	
	public ACTION handleAction(PlaceableItemInstance container,int slot,ItemInstance actionItem,Point actionPoint);
}
