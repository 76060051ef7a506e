/*
 * Wraps a sold item with a System.nanoTime timestamp taken at creation. Items sort newest first
 * and save to JSON with the timestamp kept.
 */
package net.elvolin.state.vendor;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.item.ItemInstance;

import org.json.JSONObject;

public class VendoredItem implements Comparable,JSONObjectSerializable
{
	private ItemInstance item;
	private long         timestamp;

	public VendoredItem(ItemInstance item)
	{
		this.item      = item;
		this.timestamp = System.nanoTime();
	}

	public VendoredItem(JSONObject data)
	{
		try
		{
			// A failed load is silently ignored, which leaves the item null and the timestamp 0.
			fromJSONObject(data);
		}
		catch (Exception e)
		{

		}
	}

	public ItemInstance getItem()
	{
		return item;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int compareTo(VendoredItem item)
	{
		if (this.timestamp == item.timestamp)
		{
			return 0; //This will likely never happen.
		}

		// A larger timestamp sorts first. Timestamps 200 and 100 compare as -1, so the newer item
		// leads.
		if (this.timestamp > item.timestamp)
		{
			return -1;
		}

		return 1;
	}

	@Override
	public void fromJSONObject(JSONObject object)
	{
		this.item      = new ItemInstance(object.getJSONObject("item"));
		this.timestamp = object.getLong("timestamp");
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject object=new JSONObject();

		object.put("item",       this.item.toJSONObject());
		object.put("timestamp",  this.timestamp);

		return object;
	}

	@Override
	public int compareTo(Object o)
	{
		// The raw Comparable entry point casts and delegates, so comparing with a non-VendoredItem
		// throws ClassCastException.
		return compareTo((VendoredItem) o);
	}
}
