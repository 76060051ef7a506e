package net.elvolin.server.worldgen.defaults;

import net.elvolin.state.SubsystemBase;
import net.elvolin.state.character.stats.ICharacterStatsSystem;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default world's character stats system. Its definition is the subsystem config
 * "characterStats", with every missing key filled from the defaults below, and is what clients
 * receive: "regenInterval" (milliseconds per regeneration step), "movementSpeed" (multiplier of
 * the tile traversal time), "factionLevelStandings" (the lowest standing of each faction level,
 * hated to exalted) and "factionBuyModifiers" (the vendor price factor of each level).
 */
public class DefaultCharacterStatsSystem extends SubsystemBase implements ICharacterStatsSystem {
	/**
	 * Missing or null config falls back to an empty definition. Keys present in the config are
	 * kept as given, even when their values differ in type or length from the defaults.
	 */
	public static final String CONFIG_CHARACTER_STATS = "characterStats";
	
	public static final long   DEFAULT_REGEN_INTERVAL = 1000l;
	
	public static final double DEFAULT_MOVEMENT_SPEED = 1.0d;
	
	/**
	 * Both default arrays have nine entries, one per faction level, and line up by index: standing
	 * 0 and buy factor 1.0 sit at index 4.
	 */
	private static final int[]    DEFAULT_FACTION_LEVEL_STANDINGS = { -400, -300, -200, -100, 0, 100, 200, 300, 400 };
	
	private static final double[] DEFAULT_FACTION_BUY_MODIFIERS   = { 1.5d, 1.4d, 1.3d, 1.2d, 1.0d, 0.95d, 0.9d, 0.85d, 0.8d };
	
	private JSONObject definition;
	
	private String     md5Hash;
	
	public DefaultCharacterStatsSystem() {
		definition = getConfigObject(CONFIG_CHARACTER_STATS);
		
		if(definition == null) {
			definition = new JSONObject();
		}
		
		if(!definition.has("regenInterval")) {
			definition.put("regenInterval", DEFAULT_REGEN_INTERVAL);
		}
		
		if(!definition.has("movementSpeed")) {
			definition.put("movementSpeed", DEFAULT_MOVEMENT_SPEED);
		}
		
		if(!definition.has("factionLevelStandings")) {
			definition.put("factionLevelStandings", new JSONArray(DEFAULT_FACTION_LEVEL_STANDINGS));
		}
		
		if(!definition.has("factionBuyModifiers")) {
			definition.put("factionBuyModifiers", new JSONArray(DEFAULT_FACTION_BUY_MODIFIERS));
		}
		
		// Taken after the defaults are filled, so it covers exactly what clients receive. It is
		// computed once; later changes to the definition object do not update it.
		md5Hash = FileUtils.genMD5Hash(definition);
	}

	@Override
	public String getMD5Hash() {
		return md5Hash;
	}

	@Override
	public String getCharacterStatsImpl() {
		return DefaultCharacterStats.class.getCanonicalName();
	}

	@Override
	public JSONObject getCharacterStatsDefinition() {
		return definition;
	}

	@Override
	protected String[] getDefaultConfigs() {
		return new String[] { CONFIG_CHARACTER_STATS };
	}

	@Override
	public void saveState() {
		// The saved config includes the filled-in defaults, so after the first save every key is
		// present.
		saveConfigObject(CONFIG_CHARACTER_STATS, definition);
	}

	@Override
	public JSONObject dumpState() {
		return definition;
	}

	@Override
	public String getNamespace() {
		return "net.elvolin.server.worldgen.defaults";
	}
}
