/*
 * Represents one vendor placed in the world: its instance id, its vendor definition looked up by
 * id, its NPC id, and the slot objects built from the definition's slot entries. Saved state keeps
 * each slot's properties keyed by slot position. loadSlots rebuilds the slots from the definition
 * and hydrates them from those properties, and toJSONObject writes them back by dehydrating. In
 * world-gen mode no slots are built, and the raw slotProps object is kept and written back
 * unchanged. update reaches only the slots that implement IUpdateable.
 */
package net.elvolin.state.vendor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.Game.IUpdateable;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.vendor.slot.IVendorSlot;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorInstance implements IUpdateable, JSONObjectSerializable, ToBinary
{
	public static final long VENDOR_INSTANCE_NONE=-1L;

	private Logger logger = LoggerFactory.getLogger(VendorInstance.class);

	private long                vendorInstanceId;
	private Vendor              vendorDef;
	private String              npcDefId;
	private List                slots;
	private List                updateables;

	//THIS GETS USED BY THE WORLD GEN VERSION ONLY 
	private JSONObject          slotProps;

	public VendorInstance(JSONObject object)
	{
		fromJSONObject(object);
	}

	public VendorInstance(long vendorInstanceId, String vendorDefId, String npcDefId)
	{
		this.vendorInstanceId = vendorInstanceId;
		this.vendorDef        = WorldGenerator.getVendorDefinitions().getVendorDef(vendorDefId);
		this.npcDefId         = npcDefId;

		// A new instance has no saved properties, so every slot keeps its defaults.
		loadSlots(new JSONObject());
	}

	private void loadSlots(JSONObject props)
	{
		if (!WorldGenerator.isNoState())
		{
			int slotId=0;
			IVendorSlot slot=null;

			// On a reload the existing lists are cleared rather than replaced, so slots are not
			// added twice.
			if (slots == null)
			{
				slots       = new ArrayList();
				updateables = new ArrayList();
			}
			else
			{
				slots.clear();
				updateables.clear();
			}
			// A slot that fails to build is dropped and logged. A slot whose saved properties fail
			// to load is logged and kept with its defaults, so it keeps its index and later saved
			// properties stay with their slots.
			for (JSONObject slotDef:(List<JSONObject>)vendorDef.getSlotDefs())
			{
				try
				{
					slot = (IVendorSlot)State.makeObjectFromJSONDefinition(slotDef);

					slot.setVendorInstance(this);

					// A slot whose item has no worth is skipped and takes no index. With slot
					// entries A (no worth) and B, B becomes slot 0. A missing item definition
					// throws here, and the slot is dropped by the outer catch.
					if (WorldGenerator.getItemDefinitions().getItemDef(slot.getItemDef()).getWorth()!=null)
					{
						if (props.has(String.valueOf(slotId)))
						{
							try
							{
								slot.hydrate(props.getJSONObject(String.valueOf(slotId)));
							}
							catch (Exception e)
							{
								logger.error(e.getMessage(),e);
							}
						}

						slotId++;

						slots.add(slot);

						if (slot instanceof IUpdateable)
						{
							updateables.add((IUpdateable)slot);
						}
					}
					else
					{
						logger.info("Item {} has no worth and can't be sold.",slot.getItemDef());
					}
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(),e);
				}
			}
		}
		else
		{
			// World-gen mode keeps the saved properties so toJSONObject can write them back as
			// they were.
			slotProps = props;
		}
	}

	public long getVendorInstanceId()
	{
		return vendorInstanceId;
	}

	public Vendor getVendorDef()
	{
		return vendorDef;
	}

	public String getNpcDefId()
	{
		return npcDefId;
	}

	public IVendorSlot getSlot(int slotId)
	{
		// An index outside the built slots gives null rather than an exception.
		if (slotId<0 || slotId>=slots.size())
		{
			return null;
		}

		return (IVendorSlot) slots.get(slotId);
	}

	@Override
	public void update(long skew)
	{
		for (IUpdateable updateable:(List<IUpdateable>)updateables)
		{
			updateable.update(skew);
		}
	}

	@Override
	public void fromJSONObject(JSONObject object)
	{
		this.vendorDef        = WorldGenerator.getVendorDefinitions().getVendorDef(object.getString("vendorDefId"));
		this.vendorInstanceId = object.getLong("vendorInstanceId");
		this.npcDefId         = object.getString("npcDefId");

		// slotProps must be present, or getJSONObject throws. The JSON constructor does not catch
		// this, so VendorCache logs that entry and skips it.
		loadSlots(object.getJSONObject("slotProps"));
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject object    = new JSONObject();

		object.put("vendorInstanceId",this.vendorInstanceId);
		object.put("vendorDefId",  this.vendorDef.getId());
		object.put("npcDefId",     this.npcDefId);

		if (!WorldGenerator.isNoState())
		{
			// The index advances for every slot, including those left out, so each saved key
			// matches the position that loadSlots hydrates.
			int slotObjIdx=0;
			IVendorSlot  slot=null;
			JSONObject slotProps;
			JSONObject slotPropsObj=new JSONObject();

			object.put("slotProps",slotPropsObj);

			for (IVendorSlot vendorSlot:(List<IVendorSlot>)slots)
			{
				// Keyed by slot position, as loadSlots reads them; slots whose dehydrate returns
				// null are left out.
				if ((slotProps=(slot=vendorSlot).dehydrate())!=null)
				{
					slotPropsObj.put(String.valueOf(slotObjIdx), slotProps);
				}

				slotObjIdx++;
			}
		}
		else
		{
			object.put("slotProps",this.slotProps);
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

			edos.writeUTF(npcDefId);
			edos.writeUTF(vendorDef.getIcon());
			// The slot count is written as one byte, followed by each slot's own bytes in order.
			edos.writeByte(slots.size());

			for (IVendorSlot vendorSlot:(List<IVendorSlot>)slots)
			{
				edos.write(vendorSlot.toBytes());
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
}
