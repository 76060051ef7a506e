/*
 * Tracks one recharge timer: elapsed time builds up through updateAccumulatedDelta, and
 * isRecharged reports once it reaches the duration. The key names what the timer covers, built
 * from an item's id or type fields according to its recharge type, and matches rebuilds the same
 * key from another item to test whether it shares the timer. The state round-trips through short
 * JSON keys and can also be written as bytes.
 */
package net.elvolin.state.item;

import java.io.ByteArrayOutputStream;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargingInstance implements JSONObjectSerializable, ToBinary {
	/**
	 * Recharge types that choose how the key is built; the higher types join type, subtype and
	 * spell type with "|".
	 */
	public static final int INSTANCE_TYPE_ITEM						= 0;
	public static final int INSTANCE_TYPE_ITEM_TYPE					= 1;
	public static final int INSTANCE_TYPE_ITEM_SUBTYPE				= 2;
	public static final int INSTANCE_TYPE_ITEM_SPELLTYPE			= 3;
	
	private int instanceType;
	private String key;
	
	private long accumulatedDelta;
	private long duration;
	
	/**
	 * A JSONException leaves the fields at their defaults: type 0, a null key and zero times.
	 */
	public RechargingInstance(JSONObject json) {
		try {
			fromJSONObject(json);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * This constructor takes in an item definition (instance prototype) and constructs
	 * only based on whatever it sees in the recharge type.
	 */
	public RechargingInstance(Item item, long duration) {
		super();
		
		this.instanceType 		= item.getRechargeType();
		this.accumulatedDelta 	= 0l;
		this.duration			= duration;
		
		// For example, recharge type 2 with item type "weapon" and subtype "sword" gives key
		// "weapon|sword"; a type outside 0 to 3 leaves key unset.
		switch(instanceType) {
		case INSTANCE_TYPE_ITEM:
			this.key = item.getItemId();			
			break;
			
		case INSTANCE_TYPE_ITEM_TYPE:
			this.key = item.getItemType();
			break;
			
		case INSTANCE_TYPE_ITEM_SUBTYPE:
			this.key = item.getItemType() + "|" + item.getItemSubType();
			break;
			
		case INSTANCE_TYPE_ITEM_SPELLTYPE:
			this.key = item.getItemType() + "|" + item.getItemSubType() + "|" + item.getItemSpellType();
			break;
		}
	}
	
	public int getInstanceType() {
		return instanceType;
	}
	
	public String getKey() {
		return key;
	}
	
	public long getAccumulatedDelta() {
		return accumulatedDelta;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public void updateAccumulatedDelta(long delta) {
		this.accumulatedDelta += delta;
	}
	
	/**
	 * Reached at equality, so an accumulated 500 against a duration of 500 counts as recharged.
	 */
	public boolean isRecharged() {
		return (accumulatedDelta >= duration);
	}
	
	/**
	 * This object supports comparison with itself, or a two element array containing
	 * the instance type and key.
	 */
	@Override
	public boolean equals(Object obj) {
		// An array must hold an Integer type at index 0 and a String key at index 1; other element
		// types fail the cast with an exception.
		if(obj instanceof Object[]) {
			if(instanceType == ((Integer)((Object[])obj)[0]).intValue() &&
					key.equals((String)((Object[])obj)[1])) {
				return true;
			}
			
			return false;
		}else if(obj instanceof RechargingInstance) {
			if(instanceType == ((RechargingInstance)obj).getInstanceType() &&
					key.equals(((RechargingInstance)obj).getKey())) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	public boolean matches(Item item) {
		switch(instanceType) {
		case INSTANCE_TYPE_ITEM:
			return key.equals(item.getItemId());			
			
		case INSTANCE_TYPE_ITEM_TYPE:
			return key.equals(item.getItemType());
			
		case INSTANCE_TYPE_ITEM_SUBTYPE:
			return key.equals(item.getItemType() + "|" + item.getItemSubType());
			
		case INSTANCE_TYPE_ITEM_SPELLTYPE:
			return key.equals(item.getItemType() + "|" + 
					item.getItemSubType() + "|" + item.getItemSpellType());
		}
		
		return false;
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// Reads the same single-letter keys toJSONObject writes; a missing key throws
		// JSONException.
		this.instanceType 		= json.getInt("t");
		this.key 				= json.getString("k");
		this.accumulatedDelta 	= json.getLong("a");
		this.duration 			= json.getLong("d");
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		
		ret.put("t",this.instanceType);
		ret.put("k", this.key);
		ret.put("a", this.accumulatedDelta);
		ret.put("d", this.duration);
		
		return ret;
	}

	/**
	 * Writes the type as one byte, the key with writeUTF, then both times as doubles; returns null
	 * if writing fails.
	 */
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream dos = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			dos = new EnhancedDataOutputStream(baos);
			
			dos.writeByte(instanceType);
			dos.writeUTF(key);
			dos.writeDouble(accumulatedDelta);
			dos.writeDouble(duration);
			
			return baos.toByteArray();
			
		}catch(Exception e) {}
		finally {
			try {
				dos.close();
			}catch(Exception e) {}
		}
		
		return null;
	}
}
