/*
 * Holds one vendor definition read from JSON: its vendorId, its icon and the raw JSON object of
 * each of its slots, which VendorInstance later turns into slot objects. The constructor logs and
 * swallows any parse failure, which leaves the fields unset. toJSONObject returns an empty object
 * and toBytes an empty array.
 */
package net.elvolin.state.vendor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vendor implements JSONObjectSerializable, ToBinary
{
	private Logger logger = LoggerFactory.getLogger(Vendor.class);

	private String id;
	private String icon;
	private List   slotDefs;

	public Vendor(JSONObject def)
	{
		try
		{
			fromJSONObject(def);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(),e);
		}
	}

	public String getId()
	{
		return id;
	}

	public String getIcon()
	{
		return icon;
	}

	public final List getSlotDefs()
	{
		return slotDefs;
	}

	@Override
	public void fromJSONObject(JSONObject object)
	{
		this.id  = object.getString("vendorId");
		this.icon = object.getString("icon");

		// Slot entries are kept as plain JSONObjects in array order, and VendorInstance numbers
		// its slots from that order.
		this.slotDefs = new ArrayList();

		for (int i=0; i<object.getJSONArray("slots").length(); i++)
		{
			slotDefs.add(object.getJSONArray("slots").getJSONObject(i));
		}
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject object = new JSONObject();

		return object;
	}
	
	@Override
	public byte[] toBytes()
	{
		try
		{
			ByteArrayOutputStream  baos = new ByteArrayOutputStream();
			
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(),e);
		}
		
		return null;
	}
}
