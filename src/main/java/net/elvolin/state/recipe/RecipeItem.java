/*
 * Describes one recipe entry: an item id, a required stack size, optional experience and stamina
 * values, and whether crafting consumes the item. It is read from JSON and written to JSON or a
 * binary form.
 */
package net.elvolin.state.recipe;

import java.io.ByteArrayOutputStream;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipeItem implements JSONObjectSerializable,ToBinary {
	private String itemId;
	private int stackSize;
	private long experience;
	private int stamina;
	private boolean consumed;

	/**
	 * Defaults are set before parsing because fromJSONObject only overrides keys that are present.
	 * A definition without itemId throws at once, the exception is swallowed, and the entry keeps
	 * every default with a null id.
	 */
	public RecipeItem(JSONObject def) {
		experience = -1L;
		stamina = -1;
		stackSize = 1;
		consumed = true;
		
		try {
			fromJSONObject(def);
		} catch (JSONException e) {
		}
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public boolean isConsumed() {
		return consumed;
	}
	
	public void setConsumed(boolean consumed) {
		this.consumed = consumed;
	}

	public int getStackSize() {
		return stackSize;
	}

	public void setStackSize(int stackSize) {
		this.stackSize = stackSize;
	}

	public long getExperience() {
		return experience;
	}

	public void setExperience(long experience) {
		this.experience = experience;
	}

	public int getStamina() {
		return stamina;
	}

	public void setStamina(int stamina) {
		this.stamina = stamina;
	}

	@Override
	public void fromJSONObject(JSONObject def) {
		setItemId(def.getString("itemId"));
		if(def.has("stackSize")) {
			setStackSize(def.getInt("stackSize"));
		}

		if(def.has("experience")) {
			setExperience(def.getLong("experience"));
		}

		if(def.has("stamina")) {
			setStamina(def.getInt("stamina"));
		}
		
		if(def.has("consumed")) {
			setConsumed(def.getBoolean("consumed"));
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject def = new JSONObject();

		def.put("itemId", getItemId());
		def.put("stackSize", getStackSize());
		
		if(getExperience() > -1) {
			def.put("experience", getExperience());
		}
		if(getStamina() >= 0) {
			def.put("stamina", getStamina());
		}
		if(!isConsumed()) {
			def.put("consumed", isConsumed());
		}
		
		return def;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream baos = null;
		EnhancedDataOutputStream edos = null;
		
		byte[] backing = null;
		
		try {
			baos = new ByteArrayOutputStream();
			edos = new EnhancedDataOutputStream(baos);
			
			edos.writeUTF(itemId);
		
			edos.writeShort(stackSize);
			
			edos.writeDouble(getExperience());			
			edos.writeInt(getStamina());
			
			edos.writeBoolean(isConsumed());

			backing = baos.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				edos.close();
			} catch (Exception e) {
			}
		}
		
		return backing;
	}
}
