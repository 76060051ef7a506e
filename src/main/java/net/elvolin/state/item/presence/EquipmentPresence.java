/*
 * Adds a list of integer equipment slot numbers, read from the JSON "slots" array, to the layered
 * presence, and appends them after the base data in both the JSON and byte forms.
 */
package net.elvolin.state.item.presence;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentPresence extends BasePresence implements JSONObjectSerializable, ToBinary {
	
	private List equippableSlots;
	
	
	public EquipmentPresence(JSONObject json) {
		// The base constructor runs the overridden fromJSONObject, which fills equippableSlots;
		// with no field initializer the list is not reset after super returns.
		super(json);
	}
	
	public final List getEquippableSlots() {
		return this.equippableSlots;
	}
	
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream edos = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			edos    = new EnhancedDataOutputStream(baos);

			edos.write(super.toBytes());
			
			// Layout after the base bytes: slot count, then each slot number, in list order.
			edos.write(this.equippableSlots.size());
			
			for (Iterator i = this.equippableSlots.iterator(); i.hasNext();) {
				edos.write(((Integer)i.next()).intValue());
			}
			
			return baos.toByteArray();
		} catch (Exception ex) {
			return null;
		} finally {
			try {edos.close(); } catch (Exception ex) {};
		}
	}	

	@Override
	public void fromJSONObject(JSONObject json) {
		super.fromJSONObject(json);
		
		this.equippableSlots = new ArrayList();
		
		// Slots keep their JSON order, and duplicates are kept.
		for (int i = 0; i < json.getJSONArray("slots").length(); i++) {
			this.equippableSlots.add(Integer.valueOf(json.getJSONArray("slots").getInt(i)));
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json       = super.toJSONObject();
		JSONArray  JSONArray  = new JSONArray();
		
		json.put("slots",     JSONArray);
		
		for (Iterator slots = this.equippableSlots.iterator(); slots.hasNext();) {
			JSONArray.put(((Integer)slots.next()).intValue());
		}
		
		return json;
	}
}
