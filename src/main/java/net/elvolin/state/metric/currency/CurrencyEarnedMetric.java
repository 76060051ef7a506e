/*
 * Tallies currency earned, grouped by what produced it. handleMetric takes a CurrencyAlteredReason
 * and picks a bucket from the reason's runtime type: sold item instances, redeemed item
 * definitions, quest rewards or slain NPCs. Item and NPC buckets are maps keyed by id, each
 * holding a count and a summed value, while quest rewards are one running sum. Each handled event,
 * matched or not, adds its amount to the top-level total before listeners run, and any exception
 * is swallowed silently.
 */
package net.elvolin.state.metric.currency;

import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.metric.Metric;
import net.elvolin.state.quest.Quest;

import org.json.JSONObject;

public class CurrencyEarnedMetric extends Metric {

	@Override
	public String getMetricNamespace() {
        return "core.metric.currency.earned";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.CURRENCY.EARNED";
	}

	@Override
	public void handleMetric(JSONObject store, Object obj) {
		try {
			CurrencyAlteredReason car = (CurrencyAlteredReason)obj;

			JSONObject sub = null;

			if(car.getReason() instanceof ItemInstance) {
				ItemInstance instance = (ItemInstance)car.getReason();

				if(!store.has("soldItems")) {
					store.put("soldItems", new JSONObject());
				}

				// On first sight of an item id the entry starts at zero count and value, so the
				// updates below can read both fields.
				if(!store.getJSONObject("soldItems").has(instance.getItemDef().getItemId())) {
					sub = new JSONObject();

					sub.put("total", 0);
					sub.put("value", 0);

					store.getJSONObject("soldItems").put(instance.getItemDef().getItemId(), sub);
				} else {
					sub = store.getJSONObject("soldItems").getJSONObject(instance.getItemDef().getItemId());
				}

				// Stackable items count their whole stack and others count as one. Selling a
				// stackable stack of 20 for 40 adds 20 to total and 40 to value, while a
				// non-stackable item adds 1.
				sub.put("total", sub.getInt("total")+(instance.getItemDef().isStackable() ? instance.getStackSize() : 1));
				sub.put("value", sub.getLong("value")+car.getAmount().toPrimitive());
			} else if(car.getReason() instanceof ItemDefAndStackSize) {
				ItemDefAndStackSize redeemedItem = (ItemDefAndStackSize)car.getReason();

				if(!store.has("redeemedItems")) {
					store.put("redeemedItems", new JSONObject());
				}

				if(!store.getJSONObject("redeemedItems").has(redeemedItem.item.getItemId())) {
					sub = new JSONObject();

					sub.put("total", 0);
					sub.put("value", 0);

					store.getJSONObject("redeemedItems").put(redeemedItem.item.getItemId(), sub);
				} else {
					sub = store.getJSONObject("redeemedItems").getJSONObject(redeemedItem.item.getItemId());
				}

				sub.put("total", sub.getInt("total")+(redeemedItem.item.isStackable() ? redeemedItem.stackSize : 1));
				sub.put("value", sub.getLong("value")+car.getAmount().toPrimitive());
			} else if(car.getReason() instanceof Quest) {
				if(!store.has("questRewards")) {
					store.put("questRewards", 0);
				}

				store.put("questRewards", store.getLong("questRewards")+car.getAmount().toPrimitive());
			} else if(car.getReason() instanceof NonPlayerCharacter) {
				NonPlayerCharacter npc = (NonPlayerCharacter)car.getReason();

				if(!store.has("slainNpcs")) {
					store.put("slainNpcs", new JSONObject());
				}

				// The NPC definition is the key, so kills of different NPCs that share a
				// definition are pooled, and each kill counts one.
				if(!store.getJSONObject("slainNpcs").has(npc.getNpcDef())) {
					sub = new JSONObject();

					sub.put("total", 0);
					sub.put("value", 0);

					store.getJSONObject("slainNpcs").put(npc.getNpcDef(), sub);
				} else {
					sub = store.getJSONObject("slainNpcs").getJSONObject(npc.getNpcDef());
				}

				sub.put("total", sub.getInt("total")+1);
				sub.put("value", sub.getLong("value")+car.getAmount().toPrimitive());
			}

			// The first event seeds total with its own amount instead of adding to zero.
			if(!store.has("total")) {
				store.put("total", car.getAmount().toPrimitive());
			} else {
				store.put("total", store.getLong("total")+car.getAmount().toPrimitive());
			}

			callListeners(store,obj);
		} catch(Exception exception) {

		}
	}

}
