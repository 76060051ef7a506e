/*
 * Loads vendor definitions from a JSON array, keyed by vendorId, and then adds vendors from the
 * mod cache. A mod vendor is added only when its id is not already present, so base definitions
 * win over mods and an earlier mod wins over a later one. It also holds vendor pricing settings
 * read from the world config, or the default constants in world-gen mode.
 */
package net.elvolin.state.vendor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.JSONArraySerializable;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.mod.Mod;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorDefinitions implements JSONArraySerializable
{
	public static final double DEFAULT_VENDOR_MARKUP  = 1.25;
	public static final double DEFAULT_REPAIR_DISCOUNT=0.90;
	public static final byte   DEFAULT_MAX_BUYBACK    = 10;

	private Logger logger = LoggerFactory.getLogger(VendorDefinitions.class);

	private Map    definitions;

	private double vendorMarkup;
	private double repairDiscount;

	private byte   maxBuyback;

	public VendorDefinitions(JSONArray defs)
	{
		try
		{
			// Definitions load first. A failure is logged, and the pricing settings below are
			// still set.
			fromJSONArray(defs);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(),e);
		}

		if (!WorldGenerator.isNoState())
		{
			// Each property falls back to its default constant when the world config does not give
			// it.
			vendorMarkup            = State.instance().getWorld().getWorldConfigProperty("vendor.markup",DEFAULT_VENDOR_MARKUP);
			repairDiscount          = State.instance().getWorld().getWorldConfigProperty("vendor.repair.discount",DEFAULT_REPAIR_DISCOUNT);

			maxBuyback              = State.instance().getWorld().getWorldConfigProperty("vendor.max.buyback",DEFAULT_MAX_BUYBACK);
		}
		else
		{
			vendorMarkup            = DEFAULT_VENDOR_MARKUP;
			repairDiscount          = DEFAULT_REPAIR_DISCOUNT;

			maxBuyback              = DEFAULT_MAX_BUYBACK;
		}
	}

	public double getVendorMarkup()
	{
		return vendorMarkup;
	}

	public double getRepairDiscount()
	{
		return repairDiscount;
	}

	public byte getMaxBuyback()
	{
		return maxBuyback;
	}

	public final Collection listVendorDefinitions()
	{
		return definitions.values();
	}

	public Vendor getVendorDef(String vendorId)
	{
		return (Vendor)definitions.get(vendorId);
	}

	@Override
	public void fromJSONArray(JSONArray array)
	{
		int countModVendors=0;

		definitions = new HashMap();

		for (int i=0; i<array.length(); i++)
		{
			// If the array repeats a vendorId, the later entry replaces the earlier one.
			definitions.put(array.getJSONObject(i).getString("vendorId"),new Vendor(array.getJSONObject(i)));
		}

		for (Mod mod:WorldGenerator.getModCache().listMods())
		{
			Mod modInstance=mod;

			if (modInstance != null)
			{
				for (String vendorId:(Iterable<String>)modInstance.listVendorIds())
				{
					if (!definitions.containsKey(vendorId))
					{
						countModVendors++;

						definitions.put(vendorId,modInstance.getVendor(vendorId));
					}
				}
			}
		}

		logger.info("VendorDefinitions initialized with {} entries ({} from mods).",definitions.size(),countModVendors);
	}

	@Override
	public JSONArray toJSONArray()
	{
		return null;
	}
}
