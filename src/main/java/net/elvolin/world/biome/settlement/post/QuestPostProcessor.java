/*
 * Quest step run while settlements load. It is configured from a JSON definition with a procedural
 * quest id, trigger and resolver hooks and a props object. When run, it looks up that quest and
 * rewrites quests.json and items.json from the world generator's current definitions.
 */
package net.elvolin.world.biome.settlement.post;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.quest.QuestDefinitions;
import net.elvolin.state.quest.QuestHook;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.util.FileUtils;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONObject;

public class QuestPostProcessor extends SettlementPostProcessor {
	private String proceduralQuestId;
	
	private QuestHook trigger;
	private QuestHook resolver;
	private JSONObject props;
	
	public QuestPostProcessor(JSONObject jsonDefinition) {
		super(jsonDefinition);
	}
	
	/**
	 * Any exception ends the method silently; one thrown before the writes leaves both files
	 * unwritten, and one thrown between them leaves only quests.json written.
	 */
	public void process(Settlements settlements, Terrain terrain, PlaceableItemCache placeableItemCache) {
		try {
			QuestDefinitions quests = WorldGenerator.getQuestDefinitions();
			ItemDefinitions items = WorldGenerator.getItemDefinitions();
			
			quests.getProceduralQuest(proceduralQuestId);
			
			FileUtils.writeJSON(WorldGenerator.getEtcPath() + "quests.json", quests.toJSONObject(), true);
			FileUtils.writeJSON(WorldGenerator.getEtcPath() + "items.json", items.toJSONArray(), true);	
		}
		catch(Exception e) {}
	}
	
	/**
	 * Called from the superclass constructor; a missing key makes org.json throw, and since that
	 * constructor swallows the exception, the fields after it stay null.
	 */
	public void fromJSONObject(JSONObject jsonSource) {		
		proceduralQuestId = jsonSource.getString("proceduralQuestId");
		trigger = new QuestHook(jsonSource.getJSONObject("trigger"));
		resolver = new QuestHook(jsonSource.getJSONObject("resolver"));
		props = jsonSource.getJSONObject("props");
	}
	
	/**
	 * Writes the same four keys that fromJSONObject reads, so the output can be passed back to the
	 * constructor.
	 */
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		
		ret.put("proceduralQuestId", proceduralQuestId);
		ret.put("trigger", trigger.toJSONObject());
		ret.put("resolver", resolver.toJSONObject());
		ret.put("props", props);
		
		return ret;
	}
}
