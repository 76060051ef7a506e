/*
 * Supplies a double read from the item's user-defined data at init and answers requests for double
 * or long information. A request returns the first supported type in the caller's order. Updates
 * accept a Double or a parseable String, store the value, and write it back to user-defined data
 * so the next init reloads it.
 */
package net.elvolin.state.item.arc.handler.information;

import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.BaseArcHandler;
import net.elvolin.state.item.arc.handler.information.ex.InformationContractViolatedException;

/**
 * Supplies a configured double value as display/computational information.
 */
public class DoubleInformationProviderArcHandler extends BaseArcHandler implements IInformationProviderArcHandler{
	/**
	 * Starts at 0.0 and stays there if reading user-defined data in init throws.
	 */
	private double value;
	
	@Override
	public void init(PlaceableItemInstance pii){
		super.init(pii);
		
		// Defaults to 5.0 when the key is absent.
		try{
			//configure our value by the first arcInformationValue UserDefinedData read on pii creation.
			this.value = (pii.getUserDefinedData().has("arcInformationValue") ? pii.getUserDefinedData().getDouble("arcInformationValue") : 5.0);
		}
		catch(Exception e){
			// Noop. value stays unchanged.
		}	
	}
	
	@Override
	public Object informationRequest(int flags, int... requestedTypes){
		// For types {LONG, DOUBLE}, LONG comes first, so 5.7 is returned as 5L.
		for(int type : requestedTypes){
			if(INFORMATION_TYPE_DOUBLE == type){
				return value;
			}
			else if(INFORMATION_TYPE_LONG == type){
				// The cast truncates toward zero, so -2.9 becomes -2L.
				return (long) value;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean conformsToInformationContract(int flags, int... requestedTypes){
		for(int type : requestedTypes){
			if(INFORMATION_TYPE_DOUBLE == type || INFORMATION_TYPE_LONG == type){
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
					// "3.5" becomes 3.5; "abc" stays a String and reaches the throw below.
					value = Double.parseDouble((String) value);
				}
				catch(Exception e){
					// Noop. value will be a String!
				}
			}
			
			// Only Double is accepted, so an Integer such as 3 also throws.
			if(value instanceof Double){
				this.value = (Double) value;
				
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
