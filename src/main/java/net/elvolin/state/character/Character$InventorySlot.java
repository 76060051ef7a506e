package net.elvolin.state.character;

/**
 * A (block, slot) pair. Index -1 marks "no slot found".
 */
public class Character$InventorySlot {
	int index;
	int block;

	public Character$InventorySlot(int position, int block) {
		super();
		this.index = position;
		this.block = block;
	}

	public int getIndex() {
		return index;
	}

	public int getBlock() {
		return block;
	}
	
	/**
	 * Invalid when either part is -1, the value used by INVALID_SLOT and INVALID_BLOCK.
	 */
	public boolean isValid() {
	    if(block == -1 || index == -1) return false;
	    
	    return true;
	}
	
	@Override
	public String toString() {
	    return new StringBuilder().append("{").append(block).append(", ").append(index).append("}").toString();
	}
}
