package net.elvolin.state.item.access;

import net.elvolin.state.character.Character;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

public class PossessorOfKeyAccessHandler extends BaseAccessHandler {

	@Override
	public boolean canAccess(Character character, PlaceableItemInstance instance) {
		
		// Slot counts are 45 for inventory 1 and 10 for inventory 2; only a gold key crafted by
		// the item's placer counts.
		ItemInstance keySearch; 
		
		// search both inventories for a gold key crafted by the item's placer
		for(int index=0; index<45; index++)
			if(		(keySearch=character.getInventoryItem(index,1))!=null
				&&	"ITEM.KEY.GOLD".equals(keySearch.getItemDef().getItemId())
				&&	keySearch.getCrafter()!=null && keySearch.getCrafter().equals(instance.getPlacer())
			) return true;
		
		for(int index=0; index<10; index++)
			if(		(keySearch=character.getInventoryItem(index,2))!=null
				&&	"ITEM.KEY.GOLD".equals(keySearch.getItemDef().getItemId())
				&&	keySearch.getCrafter()!=null && keySearch.getCrafter().equals(instance.getPlacer())
			) return true;
		
		// Without such a key, only the placer gets access.
		return character.getName().equals(instance.getPlacer());
		
	}

}
