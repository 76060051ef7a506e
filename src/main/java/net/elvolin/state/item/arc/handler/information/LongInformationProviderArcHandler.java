/*
 * Supplies a long read from the item's user-defined data at init and answers requests for long or
 * double information. A request returns the first supported type in the caller's order. Updates
 * accept a Long or a parseable String, store the value, and write it back to user-defined data so
 * the next init reloads it.
 */
package net.elvolin.state.item.arc.handler.information;

import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.BaseArcHandler;
import net.elvolin.state.item.arc.handler.information.ex.InformationContractViolatedException;

/**
 * Supplies a configured long value as display/computational information.
 */
public class LongInformationProviderArcHandler extends BaseArcHandler implements IInformationProviderArcHandler{
	/**
	 * Starts at 0 and stays there if reading user-defined data in init throws.
	 */
	private long value;
	
	@Override
	public void init(PlaceableItemInstance pii){
		super.init(pii);
		
		// Defaults to 1L when the key is absent.
		try{
			//configure our value by the first arcInformationValue UserDefinedData read on pii creation.
			this.value = (pii.getUserDefinedData().has("arcInformationValue") ? pii.getUserDefinedData().getLong("arcInformationValue") : 1L);
		}
		catch(Exception e){
			// Noop. value stays unchanged.
		}	
	}
	
	@Override
	public Object informationRequest(int flags, int... requestedTypes){
		// For types {DOUBLE, LONG}, DOUBLE comes first, so 7 is returned as 7.0.
		for(int type : requestedTypes){
			if(INFORMATION_TYPE_LONG == type){
				return value;
			}
			else if(INFORMATION_TYPE_DOUBLE == type){
				return Double.valueOf(value);
			}
		}
		
		return null;
	}
	
	@Override
	public boolean conformsToInformationContract(int flags, int... requestedTypes){
		for(int type : requestedTypes){
			if(INFORMATION_TYPE_LONG == type || INFORMATION_TYPE_DOUBLE == type){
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
				try{
					// "12" becomes 12L; "1.5" fails to parse, stays a String, and reaches the
					// throw below.
					value = Long.parseLong((String) value);
				}
				catch(Exception e){
					// Noop. value will be a String!
				}
			}
			
			// Only Long is accepted, so an Integer or a Double also throws.
			if(value instanceof Long){
				this.value = (Long) value;
				
				try{
					// A failure to persist still leaves the in-memory value updated.
					pii.getUserDefinedData().put("arcInformationValue", value);
				}
				catch(Exception e){
					// noop
				}
			}
			else{
				throw new InformationContractViolatedException(this, value);
			}
		}
	}
	
	@Override
	public Object getInformationValue(){
		return value;
	}
}
