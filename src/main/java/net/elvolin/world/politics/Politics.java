/*
 * Holds the world's provinces, factions and roads, plus the town and lyceum link lists taken from
 * the map generator. The generator constructor builds one Province per boundary entry, and each
 * Province creates its factions and registers them here through addFaction. The JSON constructor
 * instead rebuilds provinces, factions and roads from arrays, moves the shared faction id counter
 * past the loaded ids and hashes the re-serialized result. Lookups are linear scans over the
 * lists. getPoliticsImage renders settlement bounds and town-center Voronoi edges for display or
 * export.
 */
package net.elvolin.world.politics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.elvolin.Server;
import net.elvolin.io.Hashable;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.math.Polygon;
import net.elvolin.math.Rect;
import net.elvolin.math.voronoi.VEdge;
import net.elvolin.math.voronoi.Voronoi;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.Settlement;
import net.elvolin.world.biome.settlement.settlements.town.Road;
import net.elvolin.world.politics.map.SettlementLink;
import net.elvolin.world.politics.map.generator.IPoliticalMapGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Politics implements Hashable, JSONObjectSerializable {
	private static final Logger LOG = LoggerFactory.getLogger(Politics.class);
	
	/**
	 * Static, so one counter is shared by every Politics instance and every Faction created in the
	 * process; ids start at 0.
	 */
	private static long nextFactionId = 0L;
	
	private String md5Hash;
	private List townLinks;
	private List lyceumLinks;
	private List provinces;
	private List factions;
	private List roads;
	
	/**
	 * Post-increment returns the current value before advancing it, so the first call yields 0 and
	 * the next yields 1.
	 */
	public static long getNewFactionId() {
		return nextFactionId++;
	}

	/**
	 * Instantiates a new politics.
	 *
	 * @param g the g
	 */
	public Politics(IPoliticalMapGenerator g) {
		// Keys are settlement ids used to look up each province's capitol, and values are the
		// boundary polygons.
		Map pb=g.listProvinceBoundaries();
		
		this.townLinks=g.getTownLinks();
		this.lyceumLinks=g.getLyceumLinks();
		// The lists must exist before the loop below, because each Province constructor calls
		// addFaction on this object.
		this.provinces=new ArrayList();
		this.factions=new ArrayList();
		this.roads=new ArrayList();
		
		for(String s:(Set<String>)pb.keySet()) {
			Province p=new Province(g.getSettlements().getSettlement(s),(Polygon)pb.get(s),g.getSettlements(),this);
			
			this.provinces.add(p);
		}
		
		try {
			// A JSONException while writing settlements.json is swallowed, so construction still
			// completes without the file.
			FileUtils.writeJSON(WorldGenerator.getEtcPath()+"settlements.json",g.getSettlements().toJSONArray(),true);
		} catch(JSONException e) { /* */ }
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
	 * Gets the linked provinces.
	 *
	 * @param t the t
	 * @return the linked provinces
	 */
	public List getLinkedProvinces(Settlement t) {
		List p=new ArrayList();
				
		// Every link that touches t adds the settlement at its other end, so the result holds
		// settlements, not Province objects. It is empty when t has no links and repeats a
		// settlement if several links reach it.
		for(SettlementLink l:(List<SettlementLink>)this.townLinks) {
			if(l.isLinkedTo(t))
				p.add(l.getOtherSettlement(t));
		}
		
		return p;
	}
	
	/**
	 * Gets the linked lyceums.
	 *
	 * @param t the t
	 * @return the linked lyceums
	 */
	public List getLinkedLyceums(Settlement t) {
		List l=new ArrayList();
				
		for(SettlementLink sl:(List<SettlementLink>)this.lyceumLinks) {
			if(sl.isLinkedTo(t))
				l.add(sl.getOtherSettlement(t));
		}
		
		return l;
	}
	
	/**
	 * Instantiates a new politics.
	 *
	 * @param obj the obj
	 */
	public Politics(JSONObject obj) {
		try {
			this.fromJSONObject(obj);
		} catch (JSONException e) { /* */ }
	}
	
	/**
	 * Adds the faction.
	 *
	 * @param f the f
	 */
	public void addFaction(Faction f) {
		this.factions.add(f);
	}
	
	/**
	 * Gets the faction.
	 *
	 * @param id the id
	 * @return the faction
	 */
	public Faction getFaction(long id) {
		// Returns the first faction with a matching id, or null if none matches.
		for(Faction f:(List<Faction>)this.factions) {
			if(f.getId()==id){
				return f;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the province at.
	 *
	 * @param p the p
	 * @return the province at
	 */
	public Province getProvinceAt(Point p) {
		// The first province whose polygon contains p wins, and null means p lies outside every
		// province.
		for(Province pr:(List<Province>)this.provinces) {
			if(pr.locationInProvince(p)) {
				return pr;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the province for settlement.
	 *
	 * @param t the t
	 * @return the province for settlement
	 */
	public Province getProvinceForSettlement(Settlement t) {
		// A province matches if t is its capitol or is listed among its lyceums, farms or brigand
		// camps; the first match is returned.
		for(Province p:(List<Province>)this.provinces) {
			if(p.getCapitol().equals(t)) {
				return p;
			} else if(p.getLyceums().contains(t)) {
				return p;
			} else if(p.getFarms().contains(t)) {
				return p;
			} else if(p.getBrigandCamps().contains(t)) {
				return p;
			}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		JSONArray provinces=obj.getJSONArray("provinces");
		JSONArray factions=obj.getJSONArray("factions");
		JSONArray roads=obj.getJSONArray("roads");
		
		this.provinces=new ArrayList();
		this.factions=new ArrayList();
		this.roads=new ArrayList();
		
		for(int i=0;i<provinces.length();i++) {
			this.provinces.add(new Province(provinces.getJSONObject(i)));
		}
		
		for(int i=0;i<factions.length();i++) {
			Faction f;
			
			f=new Faction(factions.getJSONObject(i));
			
			// Keeps the shared counter above the largest loaded id, so later factions get fresh
			// ids; loaded ids 3 and 9 leave the next id at 10.
			if(f.getId()>=Politics.nextFactionId)
				Politics.nextFactionId=f.getId()+1;
			
			this.factions.add(f);;
		}
		
		for(int i=0;i<roads.length();i++) {
			this.roads.add(new Road(roads.getJSONObject(i)));
		}
		
		// The hash is taken over the re-serialized object, so it reflects the parsed content
		// rather than the raw input text.
		this.md5Hash=FileUtils.genMD5Hash(this.toJSONObject());
		
		LOG.info("Politics initialized with {} province and {} faction entries.",this.provinces.size(),this.factions.size());
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject out=new JSONObject();
		JSONArray provinces=new JSONArray();
		JSONArray factions=new JSONArray();
		JSONArray roads=new JSONArray();
		
		// Each array is attached before it is filled; the JSONObject keeps the array reference, so
		// later puts still appear in the output.
		out.put("provinces",provinces);
		for(Province p:(List<Province>)this.provinces) {
			provinces.put(p.toJSONObject());
		}
		
		out.put("factions",factions);
		for(Faction f:(List<Faction>)this.factions) {
			factions.put(f.toJSONObject());
		}
		
		out.put("roads",roads);
		for(Road r:(List<Road>)this.roads) {
			roads.put(r.toJSONObject());
		}
		
		return out;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.Hashable#getMD5Hash()
	 */
	@Override
	public String getMD5Hash() {
		return this.md5Hash;
	}

	/**
	 * Paints and returns a BufferedImage of the political boundaries system.
	 *
	 * @return the politics image
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public BufferedImage getPoliticsImage() throws IOException {
		// The image is square, using the overworld terrain size for both width and height.
		short size=State.instance().getWorld().getOverworldInstance().getTerrain().getSize();
		BufferedImage bi=new BufferedImage(size,size,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g=(Graphics2D)bi.getGraphics();
		Settlements settlements=State.instance().getWorld().getSettlements();
		List towns=settlements.listTowns();
		List townCenters=new ArrayList();
		List lyceums=settlements.listLyceums();
		List farms=settlements.listFarms();
		List tcottages=settlements.listTradesmanCottages();
		List brigands=settlements.listBrigandCamps();
		
		// Clears the whole image to black with alpha 1, so the background is almost fully
		// transparent.
		g.setBackground(new Color(0,0,0,1));
		g.clearRect(0,0,size,size);
		
		// Layers are drawn in order: towns blue, lyceums orange, farms and tradesman cottages
		// yellow, brigand camps red. Later layers cover earlier ones where they overlap, and only
		// town centers are collected for the Voronoi step.
		for(Settlement t:(List<Settlement>)towns) {
			Rect r=new Rect(t.getBounds());
			
			townCenters.add(t.getCenterPoint());
			
			g.setColor(Color.BLUE);
			
			FastMath.drawWrappedRect(g,r,size);
		}
		
		for(Settlement l:(List<Settlement>)lyceums) {
			Rect r=new Rect(l.getBounds());
			
			g.setColor(Color.ORANGE);
			
			FastMath.drawWrappedRect(g,r,size);
		}
		
		for(Settlement c:(List<Settlement>)farms) {
			Rect r=new Rect(c.getBounds());
			
			g.setColor(Color.YELLOW);
			
			FastMath.drawWrappedRect(g,r,size);
		}
		
		for(Settlement c:(List<Settlement>)tcottages) {
			Rect r=new Rect(c.getBounds());
			
			g.setColor(Color.YELLOW);
			
			FastMath.drawWrappedRect(g,r,size);
		}
		
		for(Settlement b:(List<Settlement>)brigands) {
			Rect r=new Rect(b.getBounds());
			
			g.setColor(Color.RED);
			
			FastMath.drawWrappedRect(g,r,size);
		}
		
		// Voronoi edges between town centers are drawn in black last, so they sit on top of every
		// settlement rectangle.
		Voronoi v=new Voronoi(townCenters,size,true);
		
		for(VEdge e:(List<VEdge>)v.getEdges()) {
			g.setColor(Color.BLACK);
			g.drawLine(e.start.toPoint().x,e.start.toPoint().y,e.end.toPoint().x,e.end.toPoint().y);
		}
		
		// The PNG file is written only in standalone mode, but the image is returned in both
		// cases.
		if(Server.isStandalone()) {
			String pngFile=FileUtils.file("politics.png");
			
			ImageIO.write(bi,"png",new File(pngFile));
		}
		
		return bi;
	}
	
	/**
	 * Paints and returns a data URL of the politics image.
	 * 
	 * @return the politics image data
	 * @throws IOException
	 */
	public String getPoliticsImageData() throws IOException {
		// Calls getPoliticsImage, so in standalone mode this also writes politics.png before
		// encoding the image.
		return FileUtils.imageToDataURL(getPoliticsImage());
	}
}
