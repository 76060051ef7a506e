/*
 * Seeds a world with a vendor holding two recharging slots, recharge 500 and 600000, plus a cache
 * entry marking both as sold with no accumulated delta. The test then starts the server, lets it
 * run for 1.5 s, saves through the GM console and reads vendorCache.json back.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The vendor cache in a started server recharges sold-out slots, and saves the ones still
 * recharging under their own slot positions.
 */
public class VendorCacheIT {
	/**
	 * The slot definition sells TEST.WARE, which the test adds to items.json.
	 */
	private static JSONObject slot(long recharge) {
		return new JSONObject().put("iClass", "net.elvolin.state.vendor.slot.RechargingVendorSlot").put("props", new JSONObject().put("item", "TEST.WARE").put("recharge", recharge));
	}

	@Test
	public void rechargingSlotsRestockAfterTheirRechargeTime() throws Exception {
		try (TestServer server = TestServer.fresh("vendor")) {
			WorldData data = new WorldData();
			// One object serves both slots; it only becomes text when written.
			JSONObject sold = new JSONObject().put("currentAccumulatedDelta", 0);

			data.items.put(new JSONObject().put("itemId", "TEST.WARE").put("name", "Ware").put("description", "").put("worth", 10).put("props", new JSONObject()));
			data.write(server.etc());
			TestServer.write(server.etc().resolve("vendors.json"), new JSONArray().put(new JSONObject().put("vendorId", "TEST.VENDOR").put("icon", "")
				.put("slots", new JSONArray().put(slot(500)).put(slot(600000)))).toString());
			TestServer.write(server.etc().resolve("vendorCache.json"), new JSONObject().put("1", new JSONObject().put("vendorInstanceId", 1)
				.put("vendorDefId", "TEST.VENDOR").put("npcDefId", "TEST.MERCHANT").put("slotProps", new JSONObject().put("0", sold).put("1", sold))).toString());

			server.up();
			// 1500 is past slot 0's recharge of 500 but far below slot 1's 600000. Slot 0 should
			// have restocked and be left out of the saved slotProps, while slot 1 is still
			// recharging. The assertions check a single key and a delta of at least 1000 for slot
			// 1.
			Thread.sleep(1500);
			WorldData.save(server);

			JSONObject slots = new JSONObject(new String(Files.readAllBytes(server.etc().resolve("vendorCache.json")))).getJSONObject("1").getJSONObject("slotProps");

			assertEquals(1, slots.length(), slots.toString());
			assertTrue(slots.getJSONObject("1").getLong("currentAccumulatedDelta") >= 1000, slots.toString());
		}
	}
}
