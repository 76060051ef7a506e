/*
 * Builds one market stall inside a town plot and returns its JSON definition. assignStall stores
 * the plot and stall rectangles, picks a random left or right orientation and looks up the
 * subclass's crafting station. It then queues Placeable objects for the counter, the station and
 * whatever performStallAssignment adds, and finally processes them all into the caller's items
 * array. Named locations for the vendor and crafting station go to the caller's locations array,
 * and created vendor ids go to vendorIds. The helper methods read orientation and logicalStallDim,
 * so they work only after assignStall has set those fields.
 */
package net.elvolin.world.biome.settlement.settlements.generators.town.plot.market;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Location;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.procedural.DefaultProceduralNonPlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.world.biome.settlement.settlements.generators.helper.Placeable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Stall implements JSONObjectSerializable {
	/**
	 * Orientation comes from nextInt(2), so 0 means left and 1 means right.
	 */
	protected static final int ORIENTATION_LEFT = 0;
	protected static final int ORIENTATION_RIGHT = ORIENTATION_LEFT+1;
	
	protected List placeables = new ArrayList();
	protected List nonPlayerCharacters = new ArrayList();
	
	protected JSONObject stallDef;
	
	protected JSONArray items;
	
	protected int worldDim;
	
	protected Rect plotDim;
	protected Rect stallDim;
	/**
	 * Placement offsets are taken from this rectangle's position, while named locations use
	 * stallDim's position.
	 */
	protected Rect logicalStallDim;
	
	protected int orientation;
	
	protected Item craftingStation;
	
	protected String settlementId;

	public Stall() {}
	
	/**
	 * Loads state through fromJSONObject, which subclasses may override; a JSONException is
	 * caught, so construction still completes.
	 */
	public Stall(JSONObject stallDef) {
		this();
		
		try {
			this.fromJSONObject(stallDef);
		} catch (JSONException e) {}
	}
	
	/**
	 * Called by assignStall after the counter and crafting station are queued; props is the object
	 * stored under props in the returned definition.
	 */
	public abstract void performStallAssignment(JSONArray locations, JSONObject props, JSONArray vendorIds);
	
	public abstract String getServiceType();
	public abstract String getServiceOffered();
	public abstract String getRuntimeImplementation();
	
	public abstract Item getCraftingStation();
	
	public JSONObject assignStall(JSONArray locations, JSONArray items, JSONArray vendorIds, int worldDim, Rect plotDim, Rect stallDim, Rect logicalStallDim, String settlementId) {
		JSONObject props = new JSONObject();
		
		this.stallDef = new JSONObject();
		
		this.items = items;
		
		this.worldDim = worldDim;
		
		this.plotDim = plotDim;
		
		this.stallDim = stallDim;
		
		this.logicalStallDim = logicalStallDim;
		
		// Must be set before any placement, since every helper below reads isLeftOriented.
		this.orientation =  WorldGenerator.getRandom().nextInt(2);
		
		this.craftingStation = getCraftingStation();
		
		this.settlementId = settlementId;
		
		this.stallDef.put("iClass", getRuntimeImplementation());
		// props is held by reference, so the service key put after performStallAssignment still
		// appears in the returned definition.
		this.stallDef.put("props", props);
		
		// The counter goes one right of the logical position, two rows up on upper stalls and one
		// up otherwise: logical (10,1) gives (11,-1), and (10,5) gives (11,4).
		placeables.add(new Placeable("MARKET.STALL",new int[][] {{logicalStallDim.getPosition().getX()+1,logicalStallDim.getPosition().getY()+(isUpper()?-2:-1)}}));
		
		addCraftingStation(locations);
		
		performStallAssignment(locations,props,vendorIds);
		
		props.put("service",getServiceOffered());
		
		// Processing runs last, so every queued placeable, vendors included, is written into items
		// against plotDim and worldDim.
		for(int i=0;i<placeables.size();i++) {
			((Placeable)placeables.get(i)).process(items, plotDim, worldDim);
		}
		
		return stallDef;
	}
	
	protected boolean isUpper() {
		if(logicalStallDim.getPosition().getY() == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Gender is a coin flip: 0 selects the {GAULISH_NAME} template and 1 selects
	 * {GAULISH_FEMALE_NAME}. The NPC stands at logical y+2, and at x+2 on upper stalls, otherwise
	 * x+0 when left-oriented or x+4 when right. The int argument is 2 for upper stalls and 0
	 * otherwise.
	 */
	public void addRepair(JSONArray locations, String vendorId, JSONArray vendorIds) {
		int gender = WorldGenerator.getRandom().nextBoolean()?0:1;
		
		Placeable repair = WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").makeRepair(vendorId, gender, "{GAULISH_"+(gender==0?"":"FEMALE_")+"NAME}", "smith", isUpper()?2:0, new Point(logicalStallDim.getPosition().getX()+(isUpper()?2:(isLeftOriented()?0:4)), logicalStallDim.getPosition().getY()+2), settlementId);
		
		// The named location is recorded even if no NPC is made; it uses stallDim with y+3 for
		// upper and y+1 for lower stalls.
		locations.put(new NamedLocation(new Location(0L,new Point(stallDim.getPosition().getX()+(isUpper()?2:(isLeftOriented()?0:4)), stallDim.getPosition().getY()+(isUpper()?3:1))),"MARKET_VENDOR_"+getServiceType()).toJSONObject());
	
		// Only a created NPC has its id registered and is queued for placement.
		if(repair!=null) {
			vendorIds.put(vendorId);
			placeables.add(repair);
		}
	}
	
	/**
	 * Follows the same placement, location and registration rules as addRepair, but passes the
	 * goods id and no profession. A right-oriented lower stall at logical (10,5) puts the vendor
	 * at (14,7).
	 */
	public void addVendor(JSONArray locations, String vendorId, String goods, JSONArray vendorIds) {
		int gender = WorldGenerator.getRandom().nextBoolean()?0:1;
		
		Placeable vendor = ((DefaultProceduralNonPlayerCharacter)WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc")).makeVendor(vendorId, goods, gender, "{GAULISH_"+(gender==0?"":"FEMALE_")+"NAME}", isUpper()?2:0, new Point(logicalStallDim.getPosition().getX()+(isUpper()?2:(isLeftOriented()?0:4)), logicalStallDim.getPosition().getY()+2), settlementId);
		
		locations.put(new NamedLocation(new Location(0L,new Point(stallDim.getPosition().getX()+(isUpper()?2:(isLeftOriented()?0:4)), stallDim.getPosition().getY()+(isUpper()?3:1))),"MARKET_VENDOR_"+getServiceType()).toJSONObject());
	
		if(vendor!=null) {
			vendorIds.put(vendorId);
			placeables.add(vendor);
		}
	}
	
	public void addVendor(JSONArray locations, String vendorId, String goods, String profession,  JSONArray vendorIds) {
		int gender = WorldGenerator.getRandom().nextBoolean()?0:1;
		
		Placeable vendor = WorldGenerator.getProceduralNpcDefinitions().getProceduralNpc("genericNpc").makeVendor(vendorId, goods, gender, "{GAULISH_"+(gender==0?"":"FEMALE_")+"NAME}", profession, isUpper()?2:0, new Point(logicalStallDim.getPosition().getX()+(isUpper()?2:(isLeftOriented()?0:4)), logicalStallDim.getPosition().getY()+2), settlementId);
		
		locations.put(new NamedLocation(new Location(0L,new Point(stallDim.getPosition().getX()+(isUpper()?2:(isLeftOriented()?0:4)), stallDim.getPosition().getY()+(isUpper()?3:1))),"MARKET_VENDOR_"+getServiceType()).toJSONObject());
	
		if(vendor!=null) {
			vendorIds.put(vendorId);
			placeables.add(vendor);
		}
	}
	
	/**
	 * Upper stalls get an extra keg at x+0 or x+4 by orientation. Every stall gets kegs at x+1 and
	 * x+3, at y-1 on upper stalls and y+1 otherwise.
	 */
	protected void addKegs() {
		if(isUpper()) {
			placeables.add(new Placeable("BREW.KEG",new String[] {"ale","pumpkinAle","stout"},new int[][] {
				{logicalStallDim.getPosition().getX()+(isLeftOriented()?0:4),logicalStallDim.getPosition().getY()+(isUpper()?-1:1)}
			}));
		}
		
		placeables.add(new Placeable("BREW.KEG",new String[] {"ale","pumpkinAle","stout"},new int[][] {
			{logicalStallDim.getPosition().getX()+1,logicalStallDim.getPosition().getY()+(isUpper()?-1:1)},
			{logicalStallDim.getPosition().getX()+3,logicalStallDim.getPosition().getY()+(isUpper()?-1:1)}
		}));
	}
	
	/**
	 * The plain side helpers use x+0 when left-oriented and x+3 when right, and the More variants
	 * mirror that. Calling both therefore fills both sides; y is +0 on upper stalls and +1 on
	 * lower.
	 */
	protected void addSacksOfStuff() {
		placeables.add(new Placeable("SACK.MULTIPLE",new int[][] {
			{logicalStallDim.getPosition().getX()+(isLeftOriented()?0:3),logicalStallDim.getPosition().getY()+(isUpper()?0:1)}
		}));
	}
	
	protected void addMoreSacksOfStuff() {
		placeables.add(new Placeable("SACK.MULTIPLE",new int[][] {
			{logicalStallDim.getPosition().getX()+(isLeftOriented()?3:0),logicalStallDim.getPosition().getY()+(isUpper()?0:1)}
		}));
	}
	
	/**
	 * Inner helpers place two items at x+1 and x+3, at y+1 on upper stalls and y+2 on lower.
	 */
	protected void addInnerSacksOfStuff() {
		placeables.add(new Placeable("SACK.SINGLE",new int[][] {
			{logicalStallDim.getPosition().getX()+1,logicalStallDim.getPosition().getY()+(isUpper()?1:2)},
			{logicalStallDim.getPosition().getX()+3,logicalStallDim.getPosition().getY()+(isUpper()?1:2)}
		}));
	}
	
	protected void addSacksOfGrain() {
		placeables.add(new Placeable("MARKET.SACKS",new String[] {"grain","hops"},new int[][] {
			{logicalStallDim.getPosition().getX()+(isLeftOriented()?0:3),logicalStallDim.getPosition().getY()+(isUpper()?0:1)}
		}));
	}
	
	protected void addMoreSacksOfGrain() {
		placeables.add(new Placeable("MARKET.SACKS",new String[] {"grain","hops"},new int[][] {
			{logicalStallDim.getPosition().getX()+(isLeftOriented()?3:0),logicalStallDim.getPosition().getY()+(isUpper()?0:1)}
		}));
	}
	
	protected void addInnerSacksOfGrain() {
		placeables.add(new Placeable("MARKET.SACK",new String[] {"grain","hops"},new int[][] {
			{logicalStallDim.getPosition().getX()+1,logicalStallDim.getPosition().getY()+(isUpper()?1:2)},
			{logicalStallDim.getPosition().getX()+3,logicalStallDim.getPosition().getY()+(isUpper()?1:2)}
		}));
	}
	
	protected void addPilesOfWood() {
		placeables.add(new Placeable("WOOD.PILES",new int[][] {
			{logicalStallDim.getPosition().getX()+(isLeftOriented()?0:3),logicalStallDim.getPosition().getY()+(isUpper()?0:1)}
		}));
	}
	
	protected void addMorePilesOfWood() {
		placeables.add(new Placeable("WOOD.PILES",new int[][] {
			{logicalStallDim.getPosition().getX()+(isLeftOriented()?3:0),logicalStallDim.getPosition().getY()+(isUpper()?0:1)}
		}));
	}
	
	protected void addInnerPilesOfWood() {
		placeables.add(new Placeable("WOOD.PILE.SINGLE",new int[][] {
			{logicalStallDim.getPosition().getX()+1,logicalStallDim.getPosition().getY()+(isUpper()?1:2)},
			{logicalStallDim.getPosition().getX()+3,logicalStallDim.getPosition().getY()+(isUpper()?1:2)}
		}));
	}
	
	/**
	 * Bins go at x+1 and x+3 in the logical row, plus a third at x+0 when left-oriented or x+4
	 * when right.
	 */
	protected void addProduceBins() {
		placeables.add(new Placeable("MARKET.BIN",new String[] { "pepper","carrot","artichoke","cucumber","potato","tomato","corn"}, new int[][] {
			{logicalStallDim.getPosition().getX()+1,logicalStallDim.getPosition().getY()},
			{logicalStallDim.getPosition().getX()+3,logicalStallDim.getPosition().getY()}
		}));
		
		if (isLeftOriented()) {
			placeables.add(new Placeable("MARKET.BIN",new String[] { "pepper","carrot","artichoke","cucumber","potato","tomato","corn"}, new int[][] {
				{logicalStallDim.getPosition().getX(),logicalStallDim.getPosition().getY()}
			}));
		} else {
			placeables.add(new Placeable("MARKET.BIN",new String[] { "pepper","carrot","artichoke","cucumber","potato","tomato","corn"}, new int[][] {
				{logicalStallDim.getPosition().getX()+4,logicalStallDim.getPosition().getY()}
			}));
		}
	}
	
	/**
	 * The station sits at x+4 when left-oriented and x+0 when right, the side opposite the plain
	 * side piles. A placed height of 2 subtracts one from y, so an upper left stall at logical
	 * (10,1) puts a two-high station at (14,0). Exceptions are caught and ignored.
	 */
	protected void addCraftingStation(JSONArray locations) {
		if(craftingStation != null) {
			try {
				int craftingStationYOffset = 0;
	        	
	    		int h = craftingStation.getPlacedItemDimensions().getInt("h");
	    		
	    		craftingStationYOffset = h==2?-1:0;
	    		
	    		placeables.add(new Placeable(craftingStation.getItemId(),new int[][] {
					{logicalStallDim.getPosition().getX()+(isLeftOriented()?4:0),logicalStallDim.getPosition().getY()+(isUpper()?0:2)+craftingStationYOffset}
				}));
	    		
	    		// This location ignores isUpper and always uses stallDim y+1 plus the same height
	    		// offset.
	    		locations.put(new NamedLocation(new Location(0L,new Point(stallDim.getPosition().getX()+(isLeftOriented()?4:0), stallDim.getPosition().getY()+1+craftingStationYOffset)),"MARKET_VENDOR_"+getServiceType()+"_"+"CRAFTING_STATION").toJSONObject());
			} catch(Exception e) {
				// do nothing
			}
		}
	}
	
	public boolean isLeftOriented() {
		if(this.orientation == ORIENTATION_LEFT) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The base versions read nothing and return null, so subclasses that only call super also
	 * return null.
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		// do nothing if subclass doesn't need to override
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = null;
		
		// do nothing if subclass doesn't need to override
		
		return obj;
	}
}
