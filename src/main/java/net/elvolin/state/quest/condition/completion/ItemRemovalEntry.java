package net.elvolin.state.quest.condition.completion;

/**
 * Planned removal of count units from the inventory slot at slotIndex within slotType.
 */
final class ItemRemovalEntry {
	
	public int count;
	public int slotIndex;
	public int slotType;

	public ItemRemovalEntry(int count, int slotIndex, int slotType) {
		this.count     = count;
		this.slotIndex = slotIndex;
		this.slotType  = slotType;
	}
	
}
