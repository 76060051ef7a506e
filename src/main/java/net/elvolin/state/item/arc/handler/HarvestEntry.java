/*
 * Holds an item instance together with an integer index; the package-visible constructor delegates
 * to the private one to set both fields.
 */
package net.elvolin.state.item.arc.handler;

import net.elvolin.state.item.ItemInstance;

class HarvestEntry{
	ItemInstance item;
	int index;
	
	private HarvestEntry(HarvesterArcHandler harvester, ItemInstance item, int index){
		this.item = item;
		this.index = index;
	}
	
	HarvestEntry(HarvesterArcHandler harvester, ItemInstance item, int index, byte marker){
		this(harvester, item, index);
	}
}
