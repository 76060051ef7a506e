/*
 * House plot that rewrites its config before base parsing and adds fixed entrance and address
 * points plus terrain edits. At assignment it registers a homeowner role and places the configured
 * house. fromJSONObject runs from the base constructor, so houseName and houseLocation are set
 * before this constructor body. That body then replaces the parsed points of interest and terrain
 * alterations.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town;

import java.util.ArrayList;

import net.elvolin.math.Location;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;
import net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper.TerrainAlteration;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmallHomePlot extends Plot {
	
	private String    houseName;

	/**
	 * Plot-relative {x, y} of the house, taken from "houseLoc" or (2, -1) by default.
	 */
	private int[] 	  houseLocation;
	
	public SmallHomePlot(JSONObject config) {
		super(config);
		
		pointsOfInterest = new ArrayList<NamedLocation>();
		
		// The entrance at (4, 8) lies inside the cells edited by the second terrain alteration
		// below, and assignPlot offsets both points by the plot position.
		pointsOfInterest.add(new NamedLocation(new Location(0L, new Point(4, 8)),  "HOME_ENTRANCE"));
		pointsOfInterest.add(new NamedLocation(new Location(0L, new Point(4, 12)), "HOME_STREET_ADDRESS"));
		
		terrainAlterations = new ArrayList<TerrainAlteration>();
		
		terrainAlterations.add(new TerrainAlteration(0, new int[]{5}));
		
		terrainAlterations.add(new TerrainAlteration(0, new int[]{11}, new int[][] {
			{3,7},{4,7},{5,7},
			{3,8},{4,8},{5,8},
			{3,9},{4,9},{5,9},
			{2,10},{3,10},{4,10},{5,10},{6,10}
		}));
	}
	
	@Override
	public JSONObject assignPlot(
		String    plotId,
		String    townId,
		String    townName,
		Rect      bounds,
		JSONArray placeablesOut,
		JSONArray rolesOut,
		JSONArray postProcessorsOut,
		byte[]    splatMap,
		short[] terrain,
		int side, 
		Rect      actual,
		Rect      logical
	) {
		JSONObject out = super.assignPlot(
			plotId,
			townId,
			townName,
			bounds, 
			placeablesOut, 
			rolesOut, 
			postProcessorsOut, 
			splatMap, 
			terrain,
			side, 
			actual, 
			logical
		);
		
		// The role id is the plot id plus ".HOMEOWNER", so plot "p7" gives "p7.HOMEOWNER".
		rolesOut.put(plotId + ".HOMEOWNER");
		
		// The house is appended after the base output, so it follows the lamp and any other
		// entries in placeablesOut.
		new Placeable(houseName, houseLocation).process(placeablesOut, actual, side);
		
		return out;
	}
	
	@Override
	public String getRuntimeType() {
		return "net.elvolin.world.biome.settlement.settlements.town.SmallHomePlot";
	}

	@Override
	public void fromJSONObject(JSONObject cfg) {
		
		// The config's "placeables" key is overwritten with a single wall sconce at "lampLoc",
		// default (3, 6). Any placeables given in config are dropped, and the caller's config
		// object itself is changed.
		JSONArray phlArray = new JSONArray();
		
		JSONObject hco     = new JSONObject(),
				   hlo,
				   llo;
		
		hlo = cfg.has("houseLoc") ? cfg.getJSONObject("houseLoc") : new Point(2, -1).toJSONObject();
		llo = cfg.has("lampLoc")  ? cfg.getJSONObject("lampLoc")  : new Point(3, 6).toJSONObject();
		
		cfg.put("placeables", phlArray);
		
		phlArray
			.put(hco);
		
		// "house" is required: getString throws here before base parsing, and the base constructor
		// discards that exception.
		houseName     = cfg.getString("house");
		houseLocation = new int[] {hlo.getInt("x"), hlo.getInt("y")};
		
		hco.put("placeable", "LIGHT.WALL.SCONCE");
		hco.put("state",     "yellow");
		hco.put("loc",       llo);
		
		super.fromJSONObject(cfg);
	}

	@Override
	public String getName() {
		// The name provider is asked again on every call, including the call inside assignPlot.
		return WorldGenerator.getNameProvider().provideUniqueName("Home of {GAULISH_NAME}");
	}
}
