/*
 * Keeps the live vendor instances keyed by numeric instance id, hands out new ids, and passes each
 * game update on to every instance. It saves to JSON keyed by the id as a string, and to a binary
 * list whose MD5 hash is cached until an add or delete marks it dirty. It registers with the game
 * for updates only outside world-gen mode.
 */
package net.elvolin.state.vendor;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.elvolin.Game.IUpdateable;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.util.FileUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorCache implements IUpdateable, Hashable, JSONObjectSerializable, ToBinary
{
	private Logger logger = LoggerFactory.getLogger(VendorCache.class);

	private Map     instances;
	private boolean dirty;
	private long    nextId;
	private String  hash;

	public VendorCache(JSONObject object)
	{
		// Starts dirty so the first getMD5Hash call computes a hash.
		dirty=true;

		if (!WorldGenerator.isNoState())
		{
			State.instance().getGame().registerUpdateable(this);
		}

		try
		{
			if (object == null)
			{
				// A null definition loads as an empty cache, with nextId ending at 2.
				object = new JSONObject();
			}

			fromJSONObject(object);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(),e);
		}
	}

	public void deleteVendor(long vendorInstanceId)
	{
		instances.remove(vendorInstanceId);

		dirty=true;
	}

	public VendorInstance newVendor(String vendorId, String npcId)
	{
		// Post-increment: the new instance takes the current nextId and the counter moves past it.
		VendorInstance instance=new VendorInstance(nextId++,vendorId,npcId);

		instances.put(instance.getVendorInstanceId(),instance);

		dirty=true;

		return instance;
	}

	public VendorInstance getVendorInstance(long vendorInstanceId)
	{
		return (VendorInstance)instances.get(vendorInstanceId);
	}

	@Override
	public void update(long skew)
	{
		for (Object vendorInstance:instances.values())
		{
			((VendorInstance)vendorInstance).update(skew);
		}
	}

	@Override
	public void fromJSONObject(JSONObject object)
	{
		instances = new HashMap();
		nextId    = 1;

		Iterator keys=object.keys();

		while (keys.hasNext())
		{
			String key=(String)keys.next();
			long instanceId;

			// The key is parsed before the load attempt, so an entry that fails to load still
			// raises nextId. A key that is not a number throws out of the loop and is logged by
			// the constructor.
			if ((instanceId=Long.parseLong(key))>nextId)
			{
				nextId=instanceId;
			}

			try
			{
				instances.put(instanceId, new VendorInstance(object.getJSONObject(key)));
			}
			catch (Exception e)
			{
				logger.error("VendorInstance {} could not be loaded.",key,e);
			}
		}

		logger.info("VendorCache initialized with {} entries.", instances.size());

		// Leaves nextId one past the largest loaded id. For keys "3" and "7", nextId becomes 7 in
		// the loop and 8 here.
		nextId++;
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject object = new JSONObject();

		for (long instanceId:(Set<Long>)instances.keySet())
		{
			object.put(String.valueOf(instanceId), ((VendorInstance)instances.get(instanceId)).toJSONObject());
		}

		return object;
	}

	@Override
	public byte[] toBytes()
	{
		EnhancedDataOutputStream edos=null;

		try
		{
			ByteArrayOutputStream  baos = new ByteArrayOutputStream ();
								  edos = new EnhancedDataOutputStream(baos);

			// Layout: a short count, then for each instance the NPC id, the instance id written as
			// a double, and the vendor icon.
			edos.writeShort(instances.size());

			for (long vendorInstanceId:(Set<Long>)instances.keySet())
			{
				edos.writeUTF(((VendorInstance)instances.get(vendorInstanceId)).getNpcDefId());
				edos.writeDouble(vendorInstanceId);
				edos.writeUTF(((VendorInstance)instances.get(vendorInstanceId)).getVendorDef().getIcon());
			}

			return baos.toByteArray();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(),e);
		}
		finally
		{
			try { edos.close();}catch (Exception ig1){}
		}

		return null;
	}

	@Override
	public String getMD5Hash()
	{
		if (dirty)
		{
			// Rehashes only after a change. Updates alone do not mark the cache dirty.
			hash  = FileUtils.genMD5Hash(toBytes());
			dirty = false;
		}
		return hash;
	}
}
