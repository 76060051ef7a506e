/*
 * Forwards information queries to another placed item. It takes the item in inventory slot (0,
 * 12), follows it to its sibling, finds where that sibling is placed, and, if that item's handler
 * is an information provider, delegates to it. It holds no value of its own, so updates are
 * ignored and getInformationValue returns null.
 */
package net.elvolin.state.item.arc.handler.information;

import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.BaseArcHandler;

public class SplitterArcHandler extends BaseArcHandler implements IInformationProviderArcHandler{
	/**
	 * Pass through requests for actual information types.
	 */
	@Override
	public Object informationRequest(int flags, int... requestedTypes){
		// When the slot is empty, the sibling is not placed, or the handler is not a provider, the
		// result is null.
		ItemInstance parent = null;
		ItemInstance child  = null;
		
		PlaceableItemInstance source  = null;
		
		if(((parent = pii.getInventoryItem(0, 12)) != null) && ((source = ((child = (parent.getSibling())).getPlacedLocation())) != null) &&
			source.getArcHandler() != null && source.getArcHandler() instanceof IInformationProviderArcHandler){
			// The caller's flags are not passed on; child.indexOf(13) is sent in their place.
			return ((IInformationProviderArcHandler)source.getArcHandler()).informationRequest(child.indexOf(13), requestedTypes);
		}
		
		return null;
	}
	
	@Override
	public boolean conformsToInformationContract(int flags, int... requestedTypes){
		ItemInstance parent = null;
		ItemInstance child  = null;
		
		PlaceableItemInstance source  = null;
		
		// The lookup chain is the same as in informationRequest; any break in it yields false.
		if(((parent = pii.getInventoryItem(0, 12)) != null) && ((source = ((child = (parent.getSibling())).getPlacedLocation())) != null) &&
			source.getArcHandler() != null && source.getArcHandler() instanceof IInformationProviderArcHandler){
			return ((IInformationProviderArcHandler)source.getArcHandler()).conformsToInformationContract(child.indexOf(13), requestedTypes);
		}
		
		return false;
	}
	
	@Override
	public void updateInformationValue(Object value){
		//noop
	}
	
	@Override
	public Object getInformationValue(){
		return null;
	}
}
