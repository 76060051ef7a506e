/*
 * Names a place where an item instance sits: a character's block and slot, a mail message's slot,
 * or a placeable container's block and slot. The constructor used decides the type constant and
 * which reference is filled; the others stay null. compareTo and toString give the locations an
 * ordering and a text form for sorting.
 */
package net.elvolin.state.item;

import net.elvolin.state.character.Character;
import net.elvolin.state.mail.Mail;

public class ItemLocation implements Comparable {
	public static final int                        TYPE_CHARACTER   = 0;
	public static final int                        TYPE_MAIL        = 1;
	public static final int                        TYPE_PLACEABLE   = 2;
	
	private Character                              character;
	private PlaceableItemInstance                  placeableItem;
	private Mail                                   message;
	private int                                    type             = TYPE_CHARACTER;
	private int                                    block;
	private int                                    slot;
	
	public ItemLocation(Character character, int block, int slot) {
		this.character = character;
		this.block     = block;
		this.slot      = slot;
	}
	
	/**
	 * Mail locations have no block, so block stays 0 and appears as 0 in toString.
	 */
	public ItemLocation(Mail message, int slot) {
		this.type    = TYPE_MAIL;
		this.message = message;
		this.slot    = slot;
	}
	
	public ItemLocation(PlaceableItemInstance placeableItem, int block, int slot) {
		this.type          = TYPE_PLACEABLE;
		this.placeableItem = placeableItem;
		this.block         = block;
		this.slot          = slot;
	}
	
	public int getType() {
		return(this.type);
	}
	
	public Character getCharacter() {
		return(this.character);
	}
	
	public PlaceableItemInstance getPlaceableItem() {
		return(this.placeableItem);
	}
	
	public Mail getMessage() {
		return(this.message);
	}
	
	public int getBlock() {
		return(this.block);
	}
	
	public int getSlot() {
		return(this.slot);
	}
	
	/**
	 * Orders placeable locations by instance id, then item instance id, block and slot. When either
	 * side has no placeable item, locations are ordered by type, then by their string form.
	 */
	public int compareTo(ItemLocation itemLocation) {
		// This check only fails for a null argument, which orders before every location.
		if((!(itemLocation instanceof ItemLocation))) return(-1);
		
		// When either side lacks a placeable item, the ordering falls back to type, then to
		// toString.
		if(this.getPlaceableItem() == null || itemLocation.getPlaceableItem() == null) {
			if(this.getType() != itemLocation.getType()) return(this.getType() < itemLocation.getType() ? -1 : 1);
			// The comparison is character by character, so within the same character and block,
			// slot 10 orders before slot 9.
			return(this.toString().compareTo(itemLocation.toString()));
		}
		
		if(this.getPlaceableItem().getInstanceId() < itemLocation.getPlaceableItem().getInstanceId()) return(-1);
		if(this.getPlaceableItem().getInstanceId() > itemLocation.getPlaceableItem().getInstanceId()) return(1);
		
		if(this.getPlaceableItem().getItemInstanceId() < itemLocation.getPlaceableItem().getItemInstanceId()) return(-1);
		if(this.getPlaceableItem().getItemInstanceId() > itemLocation.getPlaceableItem().getItemInstanceId()) return(1);
		
		if(this.getBlock() < itemLocation.getBlock()) return(-1);
		if(this.getBlock() > itemLocation.getBlock()) return(1);
		
		if(this.getSlot() < itemLocation.getSlot()) return(-1);
		if(this.getSlot() > itemLocation.getSlot()) return(1);
		
		return(0);
	}
	
	/**
	 * Builds "type:key block slot", where the key is the character's name, the mail id or the
	 * placeable's item instance id. An unknown type yields an empty string.
	 */
	public String toString() {
		String s = "";
		
		switch(this.getType()) {
			case TYPE_CHARACTER 	: 
				s = this.getType() + ":" + this.getCharacter().getName() + " " + this.getBlock() + " " + this.getSlot();
			break;
			
			case TYPE_MAIL      	:
				s = this.getType() + ":" + this.getMessage().getId() + " " + this.getBlock() + " " + this.getSlot();
			break;
			
			case TYPE_PLACEABLE 	:
				s = this.getType() + ":" + this.getPlaceableItem().getItemInstanceId() + " " + this.getBlock() + " " + this.getSlot();
			break;
		}
		
		return(s);
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object arg0) {
		// Casting means a non-ItemLocation argument throws ClassCastException rather than
		// returning a value.
		return(this.compareTo((ItemLocation) arg0));
	}
}
