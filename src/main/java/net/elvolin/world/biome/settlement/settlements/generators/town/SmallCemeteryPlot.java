/*
 * Cemetery plot whose gravestone layout and terrain alteration are fixed in code. Its constructor
 * replaces any placeables and terrain alterations parsed from config and keeps the other base
 * fields, such as percentage, limit, dimension and fence.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town;

import java.util.ArrayList;

import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;
import net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper.TerrainAlteration;

import org.json.JSONObject;

public class SmallCemeteryPlot extends Plot {

	public SmallCemeteryPlot(JSONObject config) {
		super(config);
		
		placeables         = new ArrayList<Placeable>();
		
		// Each Placeable pairs candidate stone names with plot-relative coordinates, and this
		// group takes the six outer slots in columns 1 and 8.
		placeables.add(new Placeable(
			new String[] {"GRAVE.STONE.HAUNTED", "GRAVE.STONE.WIDE" },
			new int   [][]{
				{1, 0},
				{8, 0},
				{1, 4},
				{8, 4},
				{1, 7},
				{8, 7}
			}
		));
		
		placeables.add(new Placeable(
			new String[] {"GRAVE.STONE.TALL", "GRAVE.STONE.CROSS", "GRAVE.STONE.SHORT", "GRAVE.WOOD.CROSS" },
			new int   [][]{
				{4, 1},
				{6, 1},
				{4, 3},
				{6, 3},
				{4, 5},
				{6, 5},
				{4, 7},
				{6, 7}
			}
		));
		
		terrainAlterations = new ArrayList<TerrainAlteration>();
		
		terrainAlterations.add(new TerrainAlteration(0, new int[]{5}));
	}
	
	@Override
	public String getRuntimeType() {
		return "net.elvolin.world.biome.settlement.settlements.town.SmallCemeteryPlot";
	}
	
	@Override
	public String getName() {
		return getTownName() + " Cemetery";
	}
}
