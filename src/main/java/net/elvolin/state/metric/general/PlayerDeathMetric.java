/*
 * Tallies player deaths into a nested JSON store, branching on the numeric cause type carried in
 * each event. handleMetric lazily builds a deaths object with a bucket per known cause type plus
 * npcs and pcs tallies, updates the bucket for this event's type, bumps an overall total, then
 * notifies listeners with the original event. incrementPcDeaths is shared by the item and
 * placed-item branches to count under a player's name. Any exception aborts the rest, leaving
 * earlier updates in place and skipping the listeners.
 */
package net.elvolin.state.metric.general;

import net.elvolin.state.State;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.metric.Metric;

import org.json.JSONObject;

public class PlayerDeathMetric extends Metric {
	@Override
	public String getMetricNamespace() {
		return "core.metric.general.player.death";
	}

	@Override
	public String getMetricId() {
		return "CORE.METRIC.GENERAL.PLAYER.DEATH";
	}

	@Override
	public void handleMetric(JSONObject metric, Object metricData) {
		try {
			int causeType = ((JSONObject)metricData).getInt("type");
			
			// Buckets are created only together with the deaths object, so every later lookup of
			// "0" through "10", npcs or pcs relies on this first call having built them.
			if (!metric.has("deaths")) {
				metric.put("deaths", new JSONObject());

				metric.getJSONObject("deaths").put("0", new JSONObject());
				metric.getJSONObject("deaths").put("1", new JSONObject());
				metric.getJSONObject("deaths").put("2", new JSONObject());
				metric.getJSONObject("deaths").put("3", new JSONObject());
				metric.getJSONObject("deaths").put("10", new JSONObject());

				metric.getJSONObject("deaths").put("npcs", new JSONObject());
				metric.getJSONObject("deaths").put("pcs", new JSONObject());
			}

			// A cause type with no case here updates no bucket but still falls through to the
			// overall total below.
			switch (causeType) {
				//Abstract
				case 0:
					JSONObject causeObject = new JSONObject();
					String cause;
					// The cause may be a plain string key or an object whose value field is the
					// key; in the object form that same object, with a total added, becomes the
					// stored entry.
					if (((JSONObject)metricData).get("cause") instanceof String) {
						cause = ((JSONObject)metricData).getString("cause");
					} else {
						cause = ((JSONObject)metricData).getJSONObject("cause").getString("value");
						causeObject = ((JSONObject)metricData).getJSONObject("cause");
					}

					if (!metric.getJSONObject("deaths").getJSONObject("0").has(cause)) {
						causeObject.put("total", 1);
						metric.getJSONObject("deaths").getJSONObject("0").put(cause, causeObject);
					} else {
						// Repeat causes only bump total; fields of later cause objects for a key
						// already seen are not stored.
						metric.getJSONObject("deaths").getJSONObject("0").getJSONObject(cause).put("total", 1 + metric.getJSONObject("deaths").getJSONObject("0").getJSONObject(cause).getInt("total"));
					}

					break;
				// Preset
				case 1:
					cause = ((JSONObject)metricData).getString("cause");

					if (!metric.getJSONObject("deaths").getJSONObject("1").has(cause)) {
						metric.getJSONObject("deaths").getJSONObject("1").put(cause, 1);
					} else {
						metric.getJSONObject("deaths").getJSONObject("1").put(cause, metric.getJSONObject("deaths").getJSONObject("1").getInt(cause) + 1);
					}

					break;
				// Item
				case 2:
					// Here cause is a CharacterItemUse held directly in the event, not JSON; the
					// item id keys the bucket and the using character is recorded beneath it.
					String itemId        = ((CharacterItemUse)((JSONObject)metricData).get("cause")).getItem().getItemId();
					String characterName = null;
					String characterType = null;
					net.elvolin.state.character.Character character  = ((CharacterItemUse)((JSONObject)metricData).get("cause")).getCharacter();

					// Anything that is not a PlayerCharacter is cast to NonPlayerCharacter, so its
					// name slot holds the NPC definition and its type is NPC.
					if (character instanceof PlayerCharacter) {
						characterName = ((PlayerCharacter)character).getName();
						characterType = "PC";
					} else {
						characterName = ((NonPlayerCharacter)character).getNpcDef();
						characterType = "NPC";
					}

					if (character instanceof PlayerCharacter) {
						PlayerCharacter pc = (PlayerCharacter) character;
						incrementPcDeaths(pc, metric);
					}else if(character instanceof NonPlayerCharacter) {
						NonPlayerCharacter npc = (NonPlayerCharacter) character;
						String npcType = npc.getNpcDef();

						if (metric.getJSONObject("deaths").getJSONObject("npcs").has(npcType)) {
							metric.getJSONObject("deaths").getJSONObject("npcs").put(npcType, metric.getJSONObject("deaths").getJSONObject("npcs").getInt(npcType) + 1);
						} else {
							metric.getJSONObject("deaths").getJSONObject("npcs").put(npcType, 1);
						}
					}

					// Example: a first event with item x used by player A yields {total:1,
					// characters:{A:{type:PC,total:1}}}; a second with item x used by NPC
					// definition w gives total 2 and adds w as {type:NPC,total:1}.
					if (!metric.getJSONObject("deaths").getJSONObject("2").has(itemId)) {
						JSONObject itemIdJSON    = new JSONObject();
						JSONObject charactersIdJSON = new JSONObject();
						JSONObject characterJSON = new JSONObject();
						itemIdJSON.put("total",1);
						itemIdJSON.put("characters", charactersIdJSON);
						charactersIdJSON.put(characterName, characterJSON);
						characterJSON.put("type", characterType);
						characterJSON.put("total", 1);
						metric.getJSONObject("deaths").getJSONObject("2").put(itemId, itemIdJSON);
					} else {
						JSONObject itemIdJSON    = metric.getJSONObject("deaths").getJSONObject("2").getJSONObject(itemId);
						JSONObject charactersIdJSON = itemIdJSON.getJSONObject("characters");

						itemIdJSON.put("total",1 + itemIdJSON.getInt("total"));

						if (!charactersIdJSON.has(characterName)) {
							JSONObject characterJSON = new JSONObject();

							characterJSON.put("type", characterType);
							characterJSON.put("total", 1);

							charactersIdJSON.put(characterName, characterJSON);
						} else {
							charactersIdJSON.getJSONObject(characterName).put("total", 1 + charactersIdJSON.getJSONObject(characterName).getInt("total"));
						}
					}

					break;
				// Locality
				case 3:
					cause = ((JSONObject)metricData).getString("cause");

					if (cause == null) {
						cause = "NONE";
					}

					// Locality deaths are a flat count per cause string, as in the preset bucket.
					if (!metric.getJSONObject("deaths").getJSONObject("3").has(cause)) {
						metric.getJSONObject("deaths").getJSONObject("3").put(cause, 1);
					} else {
						metric.getJSONObject("deaths").getJSONObject("3").put(cause, metric.getJSONObject("deaths").getJSONObject("3").getInt(cause) + 1);
					}

					break;

				// Placed Item
				case 10:
					// The cause is a PlaceableItemInstance; its placer, when set and found as a
					// player through the global State, is credited in pcs before the item id count
					// is bumped.
					PlaceableItemInstance pii   = ((PlaceableItemInstance)((JSONObject)metricData).get("cause"));
					String                placer = pii.getPlacer();

					if (placer != null) {
						PlayerCharacter player = State.instance().findCharacter(placer);

						if (player != null) {
							incrementPcDeaths(player, metric);
						}
					}

					if (!metric.getJSONObject("deaths").getJSONObject("10").has(pii.getItemDef().getItemId())) {
						metric.getJSONObject("deaths").getJSONObject("10").put(pii.getItemDef().getItemId(), 1);
					} else {
						metric.getJSONObject("deaths").getJSONObject("10").put(pii.getItemDef().getItemId(), metric.getJSONObject("deaths").getJSONObject("10").getInt(pii.getItemDef().getItemId()) + 1);
					}

					break;
			}

			// Counted for every event that reaches this point, whatever its cause type.
			if (!metric.has("total")) {
				metric.put("total", 1);
			} else {
				metric.put("total", 1 + metric.getInt("total"));
			}

			// Call all subscribed listeners, passing through data unmodified.
			callListeners(metric, metricData);
		} catch(Exception intentionallySwallowed) {}
	}

	/**
	 * Counts under the player's name in the pcs tally, starting at 1 for a new name; players
	 * sharing a name share one count.
	 */
	private static void incrementPcDeaths(PlayerCharacter player, JSONObject metric) {
		String playerName   = player.getName();
		if (metric.getJSONObject("deaths").getJSONObject("pcs").has(playerName)) {
			metric.getJSONObject("deaths").getJSONObject("pcs").put(playerName, metric.getJSONObject("deaths").getJSONObject("pcs").getInt(playerName) + 1);
		} else {
			metric.getJSONObject("deaths").getJSONObject("pcs").put(playerName, 1);
		}
	}
}
