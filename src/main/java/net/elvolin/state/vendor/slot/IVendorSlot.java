/*
 * Contract for one offer in a vendor's stock: raw JSON properties, the item and stack size sold,
 * current availability, a purchase handler returning a String, JSON dehydrate/hydrate of runtime
 * state, and a link to its vendor instance.
 */
package net.elvolin.state.vendor.slot;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.vendor.VendorInstance;

import org.json.JSONObject;

public interface IVendorSlot extends JSONObjectSerializable, ToBinary {
	public JSONObject getProps();
	public String getVendorSlotClass();
	public String getItemDef();
	public int getStackSize();
	public boolean isAvailable();
	
	public JSONObject dehydrate();
	public void hydrate(JSONObject hydratedState);
	
	public String handlePurchase(PlayerCharacter character,NonPlayerCharacter vendor);
	public void setVendorInstance(VendorInstance vendorInstance);
	public VendorInstance getVendorInstance();
}
