package net.elvolin.state.character.loot;

import java.util.Comparator;

/**
 * Orders Drop objects by ascending chance. The table passed in is not kept.
 */
final class ChanceComparator implements Comparator{
	ChanceComparator(LootTable lootTable){
	}
	
	// Never returns 0, so drops with equal chance are all kept in the set.
	public final int compare(Object obj1,Object obj2){
		Drop d1 = (Drop)obj1;
		Drop d2 = (Drop)obj2;
		
		if(d1.chance > d2.chance){
			return 1;
		}
		if(d1.chance < d2.chance){
			return -1;
		}
		
		// A tie puts the new element after the ones already present, so equal chances keep
		// insertion order.
		return 1;
	}
}
