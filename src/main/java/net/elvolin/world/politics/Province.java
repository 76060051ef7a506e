package net.elvolin.world.politics;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.math.Polygon;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.world.biome.settlement.settlements.Settlement;
import net.elvolin.world.biome.settlement.settlements.town.Road;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Province implements JSONObjectSerializable {
	private String name;
	private Polygon bounds;
	private Settlement capitol;
	private long faction;
	private long opposingFaction;
	private List lyceums;
	private List farms;
	private List tradesmenCottages;
	private List brigandCamps;
	private List roads;
	
	/**
	 * Instantiates a new province.
	 *
	 * @param capitol the settlement that is the province capitol
	 * @param bounds the polygon which defines the boundaries of the province
	 * @param s the s
	 * @param p the p
	 */
	public Province(Settlement capitol,Polygon bounds,Settlements s,Politics p) {
		this.capitol=capitol;
		this.bounds=bounds;
		// The name must come first, because both faction names and descriptions use it.
		this.name=WorldGenerator.getNameProvider().provideUniqueName("{PROVINCE}");
		
		// Level 5 for the loyal faction and level 1 for the opposing one; the stats system turns
		// these levels into starting standings.
		Faction faction=new Faction(
			this.name,
			"Encompasses those loyal to the province of "+this.name,
			5
		);
		
		Faction opposingFaction=new Faction(
			WorldGenerator.getNameProvider().provideUniqueName("{GROUP} {DESCRIPTOR} {THING}"),
			"A loose federation of brigands and others at the margins of society that seeks to undermine and "
			+"usurp the leadership of "+this.name,
			1
		);
		
		this.lyceums=new ArrayList();
		this.farms=new ArrayList();
		this.tradesmenCottages=new ArrayList();
		this.brigandCamps=new ArrayList();
		this.roads=new ArrayList();
		
		// The capitol is given both factions directly, because assignSettlements only looks at
		// lyceums, farms, cottages and camps.
		this.capitol.addFaction(faction);
		this.capitol.addOpposingFaction(opposingFaction);
		
		this.assignSettlements(this.lyceums,s.listLyceums(),faction,opposingFaction);
		this.assignSettlements(this.farms,s.listFarms(),faction,opposingFaction);
		this.assignSettlements(this.tradesmenCottages,s.listTradesmanCottages(),faction,opposingFaction);
		// The factions are passed in reverse order here, so brigand camps belong to the opposing
		// faction and oppose the provincial one.
		this.assignSettlements(this.brigandCamps,s.listBrigandCamps(),opposingFaction,faction);
		
		p.addFaction(faction);
		p.addFaction(opposingFaction);
		
		// Only the ids are kept. The Faction objects live in the Politics factions list.
		this.faction=faction.getId();
		this.opposingFaction=opposingFaction.getId();
	}
	
	/**
	 * Instantiates a new province.
	 *
	 * @param obj the obj
	 */
	public Province(JSONObject obj) {
		// If any key is missing, the exception is swallowed and the fields read so far stay set;
		// later lists can be null.
		try {
			this.fromJSONObject(obj);
		} catch (JSONException e) { /* Eat this exception. */ }
	}
	
	/**
	 * Adds the road.
	 *
	 * @param r the r
	 */
	public void addRoad(Road r) {
		this.roads.add(r);
	}
	
	/**
	 * List roads.
	 *
	 * @return the list
	 */
	public List listRoads() {
		return this.roads;
	}
	
	/**
	 * Gets the province name.
	 * 
	 * @return province name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Gets the bounds.
	 *
	 * @return the bounds
	 */
	public Polygon getBounds() {
		return this.bounds;
	}
	
	/**
	 * Gets the capitol.
	 *
	 * @return the capitol
	 */
	public Settlement getCapitol() {
		return this.capitol;
	}
	
	/**
	 * Gets the faction.
	 *
	 * @return the faction
	 */
	public long getFaction() {
		return this.faction;
	}
	
	/**
	 * Gets the opposingFaction.
	 *
	 * @return the opposingFaction
	 */
	public long getOpposingFaction() {
		return this.opposingFaction;
	}
	
	/**
	 * Gets the lyceums.
	 *
	 * @return the lyceums
	 */
	public List getLyceums() {
		return this.lyceums;
	}
	
	/**
	 * Gets the farms.
	 *
	 * @return the farms
	 */
	public List getFarms() {
		return this.farms;
	}
	
	/**
	 * Gets the tradesmen cottages.
	 *
	 * @return the tradesmen cottages
	 */
	public List getTradesmenCottages() {
		return this.tradesmenCottages;
	}
	
	/**
	 * Gets the brigand camps.
	 *
	 * @return the brigand camps
	 */
	public List getBrigandCamps() { 
		return this.brigandCamps;
	}
	
	/**
	 * Location in province.
	 *
	 * @param p the p
	 * @return true, if successful
	 */
	public boolean locationInProvince(Point p) {
		return this.bounds.contains(p);
	}
	
	private void assignSettlements(List list,List settlements,Faction f,Faction op) {
		for(Settlement s:(List<Settlement>)settlements) {
			// Membership is decided by each settlement's centre point only. If polygons overlap, a
			// settlement can join several provinces and gain several factions.
			if(this.locationInProvince(s.getCenterPoint())) {
				if(f!=null)
					s.addFaction(f);
				
				if(op!=null)
					s.addOpposingFaction(op);
				
				list.add(s);
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		Settlements settlements=State.instance().getWorld().getSettlements();
		
		this.name=obj.getString("name");
		this.bounds=new Polygon(obj.getJSONObject("bounds"));
		// Settlements are resolved by id against the world state, so the world's settlements must
		// be loaded before provinces.
		this.capitol=settlements.getSettlement(obj.getString("capitol"));
		this.lyceums=new ArrayList();
		this.farms=new ArrayList();	
		this.tradesmenCottages=new ArrayList();
		this.brigandCamps=new ArrayList();
		this.roads=new ArrayList();
		this.faction=obj.getLong("faction");
		this.opposingFaction=obj.getLong("opposingFaction");
		
		readSettlements(this.lyceums,obj.getJSONArray("lyceums"),settlements);
		readSettlements(this.farms,obj.getJSONArray("farms"),settlements);
		readSettlements(this.tradesmenCottages,obj.getJSONArray("tradesmenCottages"),settlements);
		readSettlements(this.brigandCamps,obj.getJSONArray("brigandCamps"),settlements);
		
		for(int i=0;i<obj.getJSONArray("roads").length();i++) {
			this.roads.add(new Road(obj.getJSONArray("roads").getJSONObject(i)));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject out=new JSONObject();
		JSONArray lyceums=new JSONArray();
		JSONArray farms=new JSONArray();	
		JSONArray tradesmenCottages=new JSONArray();
		JSONArray brigandCamps=new JSONArray();
		JSONArray roads=new JSONArray();
		
		out.put("name",this.name);
		out.put("bounds",this.bounds.toJSONObject());
		// The capitol and member settlements are stored as ids, and readSettlements resolves them
		// again on load.
		out.put("capitol",this.capitol.getId());
		out.put("lyceums",lyceums);
		out.put("farms",farms);
		out.put("tradesmenCottages",tradesmenCottages);
		out.put("brigandCamps",brigandCamps);
		out.put("roads",roads);
		out.put("faction",this.faction);
		out.put("opposingFaction",this.opposingFaction);
		
		writeSettlementIds(lyceums,this.getLyceums());
		writeSettlementIds(farms,this.getFarms());
		writeSettlementIds(tradesmenCottages,this.getTradesmenCottages());
		writeSettlementIds(brigandCamps,this.getBrigandCamps());
		
		for(Road r:(List<Road>)this.roads) {
			roads.put(r.toJSONObject());
		}
		
		return out;
	}
	
	private static void writeSettlementIds(JSONArray jsonArray,List settlements) {
		for(Settlement s:(List<Settlement>)settlements) {
			jsonArray.put(s.getId());
		}
	}
	
	private static void readSettlements(List list,JSONArray jsonArray,Settlements settlements) {
		// An id the world no longer knows adds whatever getSettlement returns for it.
		for(int i=0;i<jsonArray.length();i++) 
			list.add(settlements.getSettlement(jsonArray.getString(i)));
	}
}
