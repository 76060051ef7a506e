package net.elvolin.world.biome.settlement.settlements.generators.town;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.math.Dimension;
import net.elvolin.math.Location;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.procedural.DefaultProceduralNonPlayerCharacter;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;
import net.elvolin.world.biome.settlement.settlements.generators.town.plot.helper.TerrainAlteration;
import net.elvolin.world.biome.settlement.settlements.generators.town.plot.market.Stall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MarketPlot for a Town. Adds two stationary Guards and six market
 * stalls, each an instance of a Stall subclass.
 * 
 */
public class MarketPlot extends Plot {
	/** The number of market stalls to create */
	protected static final int STALL_COUNT=6;
	
	/** List of Stall classes used in this Plot*/
	protected List worldStalls;

	/** List of generated Stall instances for this Plot*/
	protected List stalls;
	
	/** List of all Stall classes that can be used in this Plot*/
	protected List stallTypes;
	
	/**
	 * Create a new MarketPlot Plot
	 * 
	 * @param props
	 */
	public MarketPlot(JSONObject props) {
		// The super constructor runs first, so these fields overwrite whatever the superclass set.
		super(props);
		
		fence=null;
		
		// A 2 by 1 dimension makes the market two tiles wide; the stall x offsets of 1, 10 and 19
		// rely on this width.
		dimension=new Dimension(2,1);
		
		terrainAlterations=new ArrayList<TerrainAlteration>();
		placeables=new ArrayList<Placeable>();
		worldStalls=new ArrayList<Object>();
		stalls=new ArrayList<Object>();
		
		pointsOfInterest=new ArrayList<NamedLocation>();
		// The west and north entrances use negative offsets, which puts those points outside the
		// plot rectangle.
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(7,-2)),"MARKET_NORTH_WEST_ENTRANCE"));
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(17,-2)),"MARKET_NORTH_EAST_ENTRANCE"));
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(26,4)),"MARKET_EAST_ENTRANCE"));
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(17,12)),"MARKET_SOUTH_EAST_ENTRANCE"));
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(7,12)),"MARKET_SOUTH_WEST_ENTRANCE"));
		pointsOfInterest.add(new NamedLocation(new Location(0,new Point(-2,4)),"MARKET_WEST_ENTRANCE"));
		
		terrainAlterations.add(new TerrainAlteration(0,new int[] {
				0xb
		}));
		
		placeables.add(new Placeable(
				"FENCE.WOOD",
				new int[][] {
						{0,0},{1,0},{2,0},{3,0},{4,0},{5,0},{6,0},
						{0,1},{6,1},
						{0,2},
						{0,3},
						{9,0},{10,0},{11,0},{12,0},{13,0},{14,0},{15,0},
						{9,1},{15,1},
						{18,0},{19,0},{20,0},{21,0},{22,0},{23,0},{24,0},
						{18,1},{24,1},
						{24,2},
						{24,3},
						{0,7},
						{0,8},
						{0,9},
						{6,9},
						{0,10},{1,10},{2,10},{3,10},{4,10},{5,10},{6,10},
						{9,9},{15,9},
						{9,10},{10,10},{11,10},{12,10},{13,10},{14,10},{15,10},
						{24,7},{24,8},
						{18,9},{24,9},
						{18,10},{19,10},{20,10},{21,10},{22,10},{23,10},{24,10}
				}
		));
		
		placeables.add(new Placeable(
				"LIGHT.STREETLAMP",
				"yellow",
				new int[][] {
						{0,3},
						{12,3},
						{24,3}
				}
		));
	}

	@Override
	public String getRuntimeType() {
		return "net.elvolin.world.biome.settlement.settlements.town.MarketPlot";
	}
	
	@Override
	public JSONObject assignPlot(String plotId,String settlementId, String townName, Rect tileRect, JSONArray placeables,
			JSONArray npcIds,JSONArray postProcessors, byte[] terrain,short[] objects,int boundaryFlags,
			Rect plotBoundary, Rect tileBoundary) {

		JSONObject props=super.assignPlot(plotId,settlementId,townName,tileRect,placeables,npcIds,postProcessors,
				terrain,objects,boundaryFlags,plotBoundary,tileBoundary);

		JSONArray stalls=new JSONArray();
		
		JSONArray railPoints=new JSONArray();
		
		int sX=0;
		int sY=0;
		
		int gender;
		
		((DefaultProceduralNonPlayerCharacter)WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc(
				"genericNpc")).makeStationaryTownGuard(
				"GUARD."+plotId+".0",
				2,
				gender=(WorldGenerator.getRandom().nextBoolean()?0:1),
				"Guard {GAULISH_"+(gender==0?"":"FEMALE_")+"NAME}",
				new Point(7,5),
				settlementId
		).process(placeables,plotBoundary,boundaryFlags);
		
		// This id has the form "GUARD."+plotId+".0", the same id the NPC was made with.
		npcIds.put("GUARD."+plotId+".0");
		
		((DefaultProceduralNonPlayerCharacter)WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc(
				"genericNpc")).makeStationaryTownGuard(
				"GUARD."+plotId+".1",
				2,
				gender=(WorldGenerator.getRandom().nextBoolean()?0:1),
				"Guard {GAULISH_"+(gender==0?"":"FEMALE_")+"NAME}",
				new Point(17,5),
				settlementId
		).process(placeables,plotBoundary,boundaryFlags);
		
		npcIds.put("GUARD."+plotId+".1");

		// The stalls are cleared on each assignPlot call so that pickStall only avoids repeating
		// types within this plot.
		this.stalls.clear();
		
		props.getJSONObject("props").put(
				"stalls",
				stalls
		);
		
		// Stalls are laid out in 3 columns and 2 rows, each 5 by 3 tiles; for example i=4 gives
		// column 1 and row 1, so x=10 and y=7.
		for(int i=0;i<STALL_COUNT;i++) {
			Rect stallRect=new Rect(
					(i%3)==0?1:(i%3)==1?10:19,
					(i/3)==0?1:7,
					5,
					3
			);
			
			stalls.put(
					pickStall().assignStall(
							railPoints,
							placeables,
							npcIds,
							boundaryFlags,
							plotBoundary,
							new Rect(
									plotBoundary.getPosition().getX()+stallRect.getPosition().getX(),
									plotBoundary.getPosition().getY()+stallRect.getPosition().getY(),
									5,
									3
								),
							stallRect,
							settlementId
						)
			);
		}
		
		for(int i=0;i<railPoints.length();i++) {
			props.getJSONObject("props").getJSONArray("pointsOfInterest").put(
				railPoints.getJSONObject(i)
			);
		}
		
		return props;
	}
	
	/**
	 * Picks a random Stall class and generates an instance of it. If all Stall
	 * classes have been used then the tracking array is reset to zero
	 * 
	 * @return
	 * 					A unique Stall instance 
	 */
	private Stall pickStall() {
		Class stallType;
		
		boolean contains;
		
		// Resetting once every type has been used lets types repeat across plots, and within a
		// plot once it holds every type; a type that cannot be instantiated is dropped, so the
		// loop below ends (an empty list throws).
		while(true) {
			if(worldStalls.size()>=stallTypes.size()) {
				worldStalls.clear();
			}
			
			if(stalls.size()>=stallTypes.size()) {
				stalls.clear();
			}
			
			contains=false;
			
			stallType=(Class)stallTypes.get(
					WorldGenerator.getRandom().nextInt(stallTypes.size())
			);
			
			for(Object o : worldStalls) {
				if(o==stallType) {
					contains=true;
					break;
				}
			}
			
			if(!contains) {
				for(Object o : stalls) {
					if(o.getClass()==stallType) {
						contains=true;
						break;
					}
				}
				
				if(!contains) {
					try {
						Stall s=(Stall)stallType.newInstance();
						
						worldStalls.add(stallType);
						stalls.add(s);
						
						return s;
					} catch (Exception e) {
						stallTypes.remove(stallType);
					}
				}
			}
		}
	}
	
	/**
	 * Gets a friendly name for this Plot
	 * 
	 * @return
	 * 					A friendly name for this Plot
	 */
	@Override
	public String getName() {
		return getTownName()+" Market";
	}
	
	@Override
	public void fromJSONObject(JSONObject props) {
		super.fromJSONObject(props);
		
		// Names of classes that cannot be found are skipped, so stallTypes may be shorter than the
		// configured list.
		JSONArray sTypes=props.getJSONArray("stallTypes");
		stallTypes=new ArrayList<Object>();

		for(int i=0;i<sTypes.length();i++) {
			try {
				stallTypes.add(
						MarketPlot.class.getClassLoader().loadClass(sTypes.getString(i))
				);
			} catch (ClassNotFoundException e) {
				;
			}
		}
	}
}
