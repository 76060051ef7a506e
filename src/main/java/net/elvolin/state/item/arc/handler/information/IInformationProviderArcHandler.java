package net.elvolin.state.item.arc.handler.information;

import net.elvolin.state.item.arc.handler.information.ex.InformationContractViolatedException;

/**
 * In it's most generic implementation, information is a java.lang.Object.
 */
public interface IInformationProviderArcHandler{
	/**
	 * Type codes are compared by value; INFORMATION_TYPE_ALL lists every code, 0 through 6.
	 */
	public static final int INFORMATION_TYPE_LONG = 0;
	public static final int INFORMATION_TYPE_DOUBLE = 1;
	public static final int INFORMATION_TYPE_BOOLEAN = 2;
	public static final int INFORMATION_TYPE_STRING = 3;
	public static final int INFORMATION_TYPE_OBJECT = 4;
	public static final int INFORMATION_TYPE_LOCATION = 5;
	public static final int INFORMATION_TYPE_UNSPECIFIED = 6;
	
	/**
	 * Being a public array, its contents can be changed by any caller.
	 */
	public static final int[] INFORMATION_TYPE_ALL = new int[]{INFORMATION_TYPE_LONG, INFORMATION_TYPE_DOUBLE, INFORMATION_TYPE_BOOLEAN, INFORMATION_TYPE_STRING, INFORMATION_TYPE_OBJECT, INFORMATION_TYPE_LOCATION, INFORMATION_TYPE_UNSPECIFIED};
	
	/**
	 * Using the active state (flags), determine which of the information types
	 * requested (types) best matches what it currently has to offer. If the exact
	 * type is not supported, return one that is supported that best matches the
	 * type of information you're trying to coerce. If there is no match, return null.
	 * 
	 * @param flags An integer representation of the objects current state. If the behaviour of this object is dependent on the current state, you can specify an offset here.
	 * @param types An array of integers defining the type(s) of information requested.
	 * @return An Object or null. Check the returned type against the types parameter.
	 */
	public Object informationRequest(int flags, int... types);
	
	/**
	 * Computationally verify readiness of informational types.
	 * @return True if the type can be supported. False otherwise.
	 */
	public boolean conformsToInformationContract(int flags, int... types);
	
	/**
	 * Update the value of information, first passing through a contract check. If no type can best represent the type
	 * to be updated, an InformationContractViolatedException will be thrown.
	 * 
	 * @param value The new value of the information.
	 * @throws InformationContractViolatedException
	 */
	public void updateInformationValue(Object value) throws InformationContractViolatedException;
	
	/**
	 * @return An Object containing the primary value of the information held.
	 */
	public Object getInformationValue();
}
