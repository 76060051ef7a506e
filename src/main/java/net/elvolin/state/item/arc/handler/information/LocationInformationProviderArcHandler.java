/*
 * Reports the item's own grounded location, built once at init, and answers only location
 * requests. Updates are ignored, so the value changes only through another init.
 */
package net.elvolin.state.item.arc.handler.information;

import net.elvolin.math.Location;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.BaseArcHandler;

/**
 * Location of the placeable item instance itself.
 */
public class LocationInformationProviderArcHandler extends BaseArcHandler implements IInformationProviderArcHandler{
	private Location location;
	
	@Override
	public void init(PlaceableItemInstance pii){
		super.init(pii);
		
		// The instance id and the grounded location are combined once; later moves of the item are
		// not reflected here.
		location = new Location(pii.getInstanceId(),pii.getGroundedLocation());
	}
	
	@Override
	public Object informationRequest(int flags, int... requestedTypes){
		for(int type : requestedTypes){
			// Any other requested type yields null.
			if(INFORMATION_TYPE_LOCATION == type){
				return location;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean conformsToInformationContract(int flags, int... requestedTypes){
		for(int type : requestedTypes){
			if(INFORMATION_TYPE_LOCATION == type){
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void updateInformationValue(Object value){
		//we do nothing with an update of the location.
	}

	@Override
	public Object getInformationValue(){
		return location;
	}
}
