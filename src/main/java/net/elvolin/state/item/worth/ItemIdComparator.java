/*
 * Orders items by their id strings, so tree sets using it sort items by id and treat equal ids as
 * duplicates.
 */
package net.elvolin.state.item.worth;

import java.util.Comparator;

import net.elvolin.state.item.Item;

final class ItemIdComparator implements Comparator {
	public final int compare(Object a, Object b) {
		Item itemA = (Item)a,
		     itemB = (Item)b;
		
		return itemA.getItemId().compareTo(itemB.getItemId());
	}
}
