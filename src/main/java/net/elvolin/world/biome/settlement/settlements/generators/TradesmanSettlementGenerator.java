/*
 * Scatters tradesman cottages across a square tile world and describes each one as a JSON
 * settlement object. makeSettlements derives a count from the configured density, draws random
 * corners until locationFound accepts an 11 by 11 plot, and hands each accepted corner to
 * makeSettlement. makeSettlement reads the random source, station list and used-station list that
 * makeSettlements sets first, so it must not run before makeSettlements. Each cottage repaints its
 * plot's terrain, sets flags on the lower rows, and lists the fence, house, props, a crafting
 * station and a generated tradesman NPC as placeables.
 */
package net.elvolin.world.biome.settlement.settlements.generators;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.elvolin.math.Dimension;
import net.elvolin.math.Location;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;
import net.elvolin.util.FastMath;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradesmanSettlementGenerator extends SettlementGenerator {
	private static Logger log=LoggerFactory.getLogger(TradesmanSettlementGenerator.class);
	
	/**
	 * Fence cells as offsets from the plot corner: a full 11 by 11 ring with one gap at (5,10),
	 * just above STREET_ADDRESS at (5,11), plus stubs at (1,6) and (9,6).
	 */
	private static final int[][] fenceOffsets={
		{0,0},{1,0},{2,0},{3,0},{4,0},{5,0},{6,0},{7,0},{8,0},{9,0},{10,0},
		{0,1},                                                      {10,1},
		{0,2},                                                      {10,2},
		{0,3},                                                      {10,3},
		{0,4},                                                      {10,4},
		{0,5},                                                      {10,5},
		{0,6},  {1,6},                                    {9,6},    {10,6},
		{0,7},                                                      {10,7},
		{0,8},                                                      {10,8},
		{0,9},                                                      {10,9},
		{0,10}, {1,10},{2,10},{3,10},{4,10},    {6,10},{7,10},{8,10},{9,10},{10,10}
	};
	
	/**
	 * Cottages per 1024 tiles of world edge, read from tradesmenPerSqKm; it stays 0 when that key
	 * is missing, so no cottages are made.
	 */
	private int tradesmenDensity;
	
	private Point origin;
	private int   worldSize;
	private Random random;
	
	private List craftingStations;
	/**
	 * Ids of stations already handed out, so each station is used once before any repeats.
	 */
	private List usedStationIds;
	
	public TradesmanSettlementGenerator(final JSONObject json) {
		super(json);
	}

	@Override
	public int magnitude() {
		return 121;
	}

	@Override
	public JSONArray makeSettlements(
			final byte     tile,
			final Random   rand,
			final int      worldSize,
			final byte[]   terrain,
			final byte[]   features,
			final short[]  flags,
			final byte[]   decorations) {
		JSONArray ret=new JSONArray();
		
		// Scales density by world edge length; for example, density 3 on a 2048 world gives
		// floor(3*2.0)=6 cottages.
		final int numToMake=(int)Math.floor(tradesmenDensity*(worldSize/1024.0));
		
		int x=rand.nextInt(worldSize);
		int y=rand.nextInt(worldSize);
		
		// tries is never reset, so all cottages share the 10000-draw budget; once it is spent,
		// every later iteration skips making one.
		int tries=0;
		
		final Dimension size=new Dimension(11,11);
		
		// Per-run state read by makeSettlement, so it must be set before the first makeSettlement
		// call.
		usedStationIds=new ArrayList();
		
		craftingStations=WorldGenerator.getItemDefinitions().getNonCookingCraftingStations();
		
		random=rand;
		this.worldSize=worldSize;
		
		for(int i=0;i<numToMake;i++) {
			while(!locationFound(x,y,worldSize,size,terrain,features,decorations)) {
				x=rand.nextInt(worldSize);
				y=rand.nextInt(worldSize);
				
				if(++tries>10000) break;
			}
			
			if(tries<=10000) {
				ret.put(makeSettlement(
						tile,rand,x,y,worldSize,
						size,terrain,features,flags));
				
				// Draws a fresh corner for the next cottage so its search does not start from the
				// corner just used.
				x=rand.nextInt(worldSize);
				y=rand.nextInt(worldSize);
			}
		}
		
		return ret;
	}

	@Override
	public JSONObject makeSettlement(
			final byte          tile,
			final Random        rand, 
			final int           atX, 
			final int           atY, 
			final int           worldSize, 
			final Dimension     size,
			final byte[]        terrain, 
			final byte[]        features, 
			final short[]       flags) {
		final JSONObject ret=new JSONObject();
		final JSONObject props=new JSONObject();
		
		final JSONArray placeables=new JSONArray();
		final JSONArray citizens=new JSONArray();
		final JSONArray pointsOfInterest=new JSONArray();
		
		// Restarts the cycle once every station has been used; without this, the do-while below
		// could never find an unused id and would not end.
		if(usedStationIds.size()==craftingStations.size()) usedStationIds.clear();
		
		Item craftingStation=null;
		do {
			craftingStation=(Item)craftingStations.get(random.nextInt(craftingStations.size()));
		} while (usedStationIds.contains(craftingStation.getItemId()));
		
		usedStationIds.add(craftingStation.getItemId());
		
		final String trade = WorldGenerator.getCraftingDisciplines().getCraftingDiscipline(craftingStation.getCraftingType()).getPurveyor();
		
		final String id     = generateId();
		// Gender 0 uses the plain GAULISH_NAME pattern, and 1 uses the FEMALE pattern.
		final int    gender = (WorldGenerator.getRandom().nextBoolean())?0:1;
		final String name   = WorldGenerator.getNameProvider().provideUniqueName("{GAULISH_"+((gender==0)?"":"FEMALE_")+"NAME}")+" the "+trade;
		
		log.info("Making tradesman cottage at {} with a dimension of: {}.",new Point(atX,atY),size);
		
		ret.put("iClass","net.elvolin.world.biome.settlement.settlements.TradesmanSettlement");
		ret.put("props",props);
		
		// A name ending in s gets only an apostrophe; for example, a name ending "Weavers" yields
		// "Weavers' Cottage".
		props.put("name",name+((name.endsWith("s"))?"'":"'s")+" Cottage");
		props.put("id",id);
		props.put("bounds",new Rect(atX,atY,size.getW(),size.getH()).toJSONObject());
		props.put("placeables",placeables);
		props.put("citizens",citizens);
		props.put("craftingStation",craftingStation.getItemId());
		props.put("trade",trade);
		props.put("tradesmanGender",gender);
		props.put("tradesmanName",name);
		props.put("pointsOfInterest",pointsOfInterest);
		
		this.origin    = new Point(atX,atY);
		
		// Offsets from the corner, wrapped into the world; (5,11) lies one row below the plot,
		// under the fence gap.
		pointsOfInterest.put(new NamedLocation(new Location(0L,FastMath.wrap(new Point(5,7).add(origin),worldSize)),"HOUSE_ENTRANCE").toJSONObject());
		pointsOfInterest.put(new NamedLocation(new Location(0L,FastMath.wrap(new Point(5,11).add(origin),worldSize)),"STREET_ADDRESS").toJSONObject());
		
		for (int x = atX; x < atX + size.getW(); x++) {
			for (int y = atY; y < atY + size.getH(); y++) {
				// The index is column-major: x picks the block of worldSize cells and y the cell
				// within it, each passed through FastMath.wrap.
				final int pos = FastMath.wrap(y, worldSize) + FastMath.wrap(x, worldSize) * worldSize;

				terrain[pos] = tile;
				
				// Sets bit 11 of the flags on the plot's lower five rows, rows 6 to 10.
				if((y-atY)>=6) flags[pos]|=0b100000000000;
			}
		}

		placeables.put(getPlaceable(origin, worldSize, "SACK.MULTIPLE",  new Point(1,3)));
		placeables.put(getPlaceable(origin, worldSize, "WOOD.PILES",     new Point(1,1)));
		placeables.put(getPlaceable(origin, worldSize, "WOOD.PILE.SINGLE",     new Point(9,1)));
		placeables.put(getPlaceable(origin, worldSize, "WOOD.PILE.SINGLE",     new Point(8,2)));
		placeables.put(getPlaceable(origin, worldSize, "HOUSE.SMALL.WOOD", new Point(3,-2)));
		
		placeables.put(getPlaceable(origin, worldSize, "CRAFT.CAMPFIRE", new Point(9,8)));
		
		// y is 10 minus the station's placed height; for example, a station 2 tiles tall gets y=8.
		placeables.put(getPlaceable(origin, worldSize, craftingStation.getItemId(),  new Point(1,10-(new Dimension(craftingStation.getPlacedItemDimensions()).getH()))));
		
		for(final int[] fenceOffset:fenceOffsets) {
			placeables.put(getPlaceable(origin,worldSize,"FENCE.WOOD",new Point(fenceOffset[0],fenceOffset[1])));
		}
		
		citizens.put(id);
		
		// Builds the tradesman with the same id listed in citizens, passing offset (2,9) and the
		// cottage id, then lets the result append its own placeables relative to origin.
		WorldGenerator
			.getProceduralNpcDefinitions()
			.getProceduralNpc("genericNpc")
			.make(
				id,
				gender,
				name,
				null,
				100,
				"tradesman",
				"tradesman",
				3,
				new Point(2,9),
				props.getString("id"))
			.process(
				placeables,
				origin,
				worldSize);
		
		return ret;
	}
	
	@Override
	public String getIdType() {
		return "TRADESMAN";
	}

	@Override
	public void fromJSONObject(final JSONObject json) {
		if(json.has("tradesmenPerSqKm")) tradesmenDensity=json.getInt("tradesmenPerSqKm");
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}
}
