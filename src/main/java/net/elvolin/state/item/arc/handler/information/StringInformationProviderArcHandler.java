/*
 * Supplies a String read from the item's user-defined data at init and answers only string
 * requests. Updates accept only Strings, store them, and write them back so the next init reloads
 * them; a null update is ignored.
 */
package net.elvolin.state.item.arc.handler.information;

import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.BaseArcHandler;
import net.elvolin.state.item.arc.handler.information.ex.InformationContractViolatedException;

/**
 * Supplies a configured String value as display/computational information.
 */
public class StringInformationProviderArcHandler extends BaseArcHandler implements IInformationProviderArcHandler{
	/**
	 * Stays null when the key is absent or when reading throws.
	 */
	private String value;
	
	@Override
	public void init(PlaceableItemInstance pii){
		super.init(pii);
		
		try{
			//configure our value by the first arcInformationValue UserDefinedData read on pii creation.
			this.value = (pii.getUserDefinedData().has("arcInformationValue") ? pii.getUserDefinedData().getString("arcInformationValue") : null);
		}
		catch(Exception e){
			// Noop. value stays unchanged.
		}	
	}
	
	@Override
	public Object informationRequest(int flags, int... requestedTypes){
		// Any non-string type yields null, and so does a string request while the value is null.
		for(int type : requestedTypes){
			if(INFORMATION_TYPE_STRING == type){
				return value;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean conformsToInformationContract(int flags, int... requestedTypes){
		for(int type : requestedTypes){
			if(INFORMATION_TYPE_STRING == type){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void updateInformationValue(Object value) throws InformationContractViolatedException{
		// A null value is ignored.
		if(value != null){
			if(value instanceof String){
				this.value = (String) value;
				
				try{
					// A failure to persist still leaves the in-memory value updated.
					pii.getUserDefinedData().put("arcInformationValue", value);
				}
				catch(Exception e){
					// noop
				}
			}
			else{
				// Any non-String value, such as a Double of 2.0, raises the exception.
				throw new InformationContractViolatedException(this, value);
			}
		}
	}
	
	@Override
	public Object getInformationValue(){
		return value;
	}
}
