/*
 * Tallies currency spent, grouped by what it was spent on. handleMetric takes a
 * CurrencyAlteredReason and picks a bucket from the reason's runtime type: purchased item
 * definitions, vendored items, a list of repairs or a single repair. Purchase and vendor buckets
 * keep a count and a summed value per item id. Repairs go through recordRepair, which also sums
 * damage. Each handled event adds the reason's full amount to the top-level total, and any
 * exception is swallowed silently.
 */
package net.elvolin.state.metric.currency;

import java.util.List;

import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.RepairItemInstance;
import net.elvolin.state.metric.Metric;
import net.elvolin.state.vendor.VendoredItem;

import org.json.JSONObject;

public class CurrencySpentMetric extends Metric {

	@Override
	public String getMetricNamespace() {
        return "core.metric.currency.spent";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.CURRENCY.SPENT";
	}

	@Override
	public void handleMetric(JSONObject store, Object obj) {
		try {
			CurrencyAlteredReason car = (CurrencyAlteredReason)obj;

			JSONObject sub = null;

			if(car.getReason() instanceof ItemDefAndStackSize) {
				ItemDefAndStackSize purchasedItem = (ItemDefAndStackSize)car.getReason();

				if(!store.has("purchasedItems")) {
					store.put("purchasedItems", new JSONObject());
				}

				if(!store.getJSONObject("purchasedItems").has(purchasedItem.item.getItemId())) {
					sub = new JSONObject();

					sub.put("total", 0);
					sub.put("value", 0);

					store.getJSONObject("purchasedItems").put(purchasedItem.item.getItemId(), sub);
				} else {
					sub = store.getJSONObject("purchasedItems").getJSONObject(purchasedItem.item.getItemId());
				}

				// Counting works as in the earned metric: stackable purchases add their stack size
				// and others add one.
				sub.put("total", sub.getInt("total")+(purchasedItem.item.isStackable() ? purchasedItem.stackSize : 1));
				sub.put("value", sub.getLong("value")+car.getAmount().toPrimitive());
			} else if(car.getReason() instanceof VendoredItem) {
				VendoredItem vendoredItem = (VendoredItem)car.getReason();

				if(!store.has("vendoredItems")) {
					store.put("vendoredItems", new JSONObject());
				}

				if(!store.getJSONObject("vendoredItems").has(vendoredItem.getItem().getItemDef().getItemId())) {
					sub = new JSONObject();

					sub.put("total", 0);
					sub.put("value", 0);

					store.getJSONObject("vendoredItems").put(vendoredItem.getItem().getItemDef().getItemId(), sub);
				} else {
					sub = store.getJSONObject("vendoredItems").getJSONObject(vendoredItem.getItem().getItemDef().getItemId());
				}

				sub.put("total", sub.getInt("total")+(vendoredItem.getItem().getItemDef().isStackable() ? vendoredItem.getItem().getStackSize() : 1));
				sub.put("value", sub.getLong("value")+car.getAmount().toPrimitive());
			} else if(car.getReason() instanceof List) {
				// A batch of repairs records each repair's own cost per item, while the top-level
				// total below takes the batch amount once. An element that is not a
				// RepairItemInstance throws mid-loop, which leaves earlier repairs recorded and
				// the total unchanged.
				List<RepairItemInstance> repairedItems = (List<RepairItemInstance>)car.getReason();

				for(RepairItemInstance repair : repairedItems) {
					recordRepair(repair,repair.getCost(),store);
				}

			} else if(car.getReason() instanceof RepairItemInstance) {
				RepairItemInstance repair = (RepairItemInstance)car.getReason();

				// A single repair is charged the whole reason amount rather than its own cost.
				recordRepair(repair,car.getAmount(),store);
			}

			if(!store.has("total")) {
				store.put("total", car.getAmount().toPrimitive());
			} else {
				store.put("total", store.getLong("total")+car.getAmount().toPrimitive());
			}

			callListeners(store,obj);
		} catch(Exception exception) {

		}
	}

	/**
	 * Adds one repair to the "repairedItems" map keyed by item id, creating a zeroed entry with
	 * count, value and damage on first use. Repairing a non-stackable item twice with damage 5 and
	 * 3 leaves total 2 and damage 8.
	 */
	private static void recordRepair(RepairItemInstance repair,ICurrency amount,JSONObject store) {
		if(!store.has("repairedItems")) {
			store.put("repairedItems", new JSONObject());
		}

		JSONObject sub;

		if(!store.getJSONObject("repairedItems").has(repair.getItemInstance().getItemDef().getItemId())) {
			sub = new JSONObject();

			sub.put("total", 0);
			sub.put("value", 0);
			sub.put("damage", 0);

			store.getJSONObject("repairedItems").put(repair.getItemInstance().getItemDef().getItemId(), sub);
		} else {
			sub = store.getJSONObject("repairedItems").getJSONObject(repair.getItemInstance().getItemDef().getItemId());
		}

		sub.put("total", sub.getInt("total")+(repair.getItemInstance().getItemDef().isStackable() ? repair.getItemInstance().getStackSize() : 1));
		sub.put("value", sub.getLong("value")+amount.toPrimitive());
		sub.put("damage", sub.getLong("damage")+repair.getDamage());
	}
}
