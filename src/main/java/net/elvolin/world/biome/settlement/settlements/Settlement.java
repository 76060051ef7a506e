/*
 * Holds the data every settlement shares: id, name, optional sub-text, bounds, and lists of
 * faction ids, opposing faction ids, points of interest, quest hooks and citizen identifiers. The
 * constructor loads everything through fromJSONObject, which subclasses extend to read their own
 * keys after the base ones; toJSONObject writes the same keys back, so its output can be passed to
 * a constructor again. Lookup methods scan the lists in order and return the first match or null,
 * and the list getters hand out the held lists themselves, so changes made through them alter the
 * settlement.
 */
package net.elvolin.world.biome.settlement.settlements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.NamedLocation;
import net.elvolin.math.Point;
import net.elvolin.math.Rect;
import net.elvolin.state.quest.QuestHook;
import net.elvolin.world.politics.Faction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settlement implements JSONObjectSerializable {
	private static Logger log=LoggerFactory.getLogger(Settlement.class);
	
	private String name;
	private String subText;
	private Rect bounds;
	private String id;
	/**
	 * The faction lists hold Long ids, not Faction objects, matching how they are read from and
	 * written to JSON.
	 */
	private List factions;
	private List opposingFactions;
	private List pointsOfInterest;
	private List questHooks;
	private List citizens;
	
	/**
	 * fromJSONObject is virtual, so subclass overrides run here before their own field
	 * initialisers. Any exception is rethrown as IllegalArgumentException, so no half-built
	 * settlement is returned.
	 */
	public Settlement(JSONObject obj) {
		try {
			fromJSONObject(obj);
		} catch (Exception e) {
			/* bad definition */
			throw new IllegalArgumentException("Invalid settlement definition.", e);
		}
	}
	
	/**
	 * The base settlement has no entry points and no masks; farm, lyceum and tradesman settlements
	 * override both.
	 */
	public NamedLocation[] getEntryPoints()
	{
		return(null);
	}
	
	public Rect[] getPathingMaskForEntryPoint(String pointOfInterest)
	{
		return(null);
	}
	
	public void addFaction(Faction faction) {
		factions.add(Long.valueOf(faction.getId()));
	}
	
	public void addOpposingFaction(Faction faction) {
		opposingFactions.add(Long.valueOf(faction.getId()));
	}
	
	public List listFactions()
	{
		return(factions);
	}
	
	public List listOpposingFactions()
	{
		return(opposingFactions);
	}
	
	public void addPointOfInterest(NamedLocation pointOfInterrest)
	{
		pointsOfInterest.add(pointOfInterrest);
	}
	
	public NamedLocation getPointOfInterest(String id)
	{
		int index;
		
		// Matches by equality against a NamedLocation built from the id alone, so the result
		// depends on NamedLocation.equals; the first match wins.
		if((index=pointsOfInterest.indexOf(new NamedLocation(id)))>=0) {
			return((NamedLocation)pointsOfInterest.get(index));
		}
		
		return(null);
	}
	
	public NamedLocation getPointOfInterest(Point point) {
		for(Iterator i=pointsOfInterest.iterator();i.hasNext();) {
			NamedLocation poi;
			
			// When several points of interest share a spot, only the first listed is returned.
			if((poi=(NamedLocation)i.next()).getLocation().getLocation().equals(point)) {
				return(poi);
			}
		}
		
		return(null);
	}
	
	public List listPointsOfInterest()
	{
		return(pointsOfInterest);
	}
	
	public void addQuestHook(QuestHook hook)
	{
		questHooks.add(hook);
	}
	
	public QuestHook getQuestHook(int type,String identifier)
	{
		QuestHook hook;
		
		for(Iterator i=questHooks.iterator();i.hasNext();)
		{
			// Type and identifier must both match; a hook with a null identifier throws here.
			if((hook=(QuestHook)i.next()).getType()==type && hook.getIdentifier().equals(identifier))
			{
				return(hook);
			}
		}
		
		return(null);
	}
	
	public List listQuestHooks()
	{
		return(questHooks);
	}
	
	public void addCitizen(String identifier)
	{
		citizens.add(identifier);
	}
	
	public List listCitizens()
	{
		return(citizens);
	}
	
	public String getId() {
		return(id);
	}
	
	public String getName() {
		return(name);
	}
	
	/**
	 * The base version ignores the point and returns the optional sub-text, which may be null.
	 */
	public String getSubLocationText(Point point) {
		return(subText);
	}
	
	public Rect getBounds() {
		return(bounds);
	}
	
	/**
	 * Position plus half the size on each axis: position (10,20) with size 8 by 4 gives (14,22).
	 */
	public Point getCenterPoint() {
		return(
			new Point(
				bounds.getPosition().getX()+bounds.getSize().getW()/2,
				bounds.getPosition().getY()+bounds.getSize().getH()/2
			)
		);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		// id, name and bounds are required; a missing key throws, and the constructor turns that
		// into IllegalArgumentException.
		id=obj.getString("id");
		name=obj.getString("name");
		subText=obj.has("subText")?obj.getString("subText"):null;
		bounds=new Rect(obj.getJSONObject("bounds"));
		
		// The lists are rebuilt on every call, so a second load replaces what was held rather than
		// adding to it.
		factions=new ArrayList();
		opposingFactions=new ArrayList();
		pointsOfInterest=new ArrayList();
		questHooks=new ArrayList();
		citizens=new ArrayList();
		
		// Each array below is optional; when it is absent its list stays empty.
		if(obj.has("factions")) {
			for(int i=0;i<obj.getJSONArray("factions").length();i++) {
				factions.add(Long.valueOf(obj.getJSONArray("factions").getLong(i)));
			}
		}
		
		if(obj.has("opposingFactions")) {
			for(int i=0;i<obj.getJSONArray("opposingFactions").length();i++) {
				opposingFactions.add(Long.valueOf(obj.getJSONArray("opposingFactions").getLong(i)));
			}
		}
		
		if(obj.has("pointsOfInterest")) {
			for(int i=0;i<obj.getJSONArray("pointsOfInterest").length();i++) {
				pointsOfInterest.add(new NamedLocation(obj.getJSONArray("pointsOfInterest").getJSONObject(i)));
			}
		}
		
		if(obj.has("questHooks")) {
			for(int i=0;i<obj.getJSONArray("questHooks").length();i++) {
				questHooks.add(new QuestHook(obj.getJSONArray("questHooks").getJSONObject(i)));
			}
		}
		
		if(obj.has("citizens")) {
			for(int i=0;i<obj.getJSONArray("citizens").length();i++) {
				citizens.add(obj.getJSONArray("citizens").getString(i));
			}
		}
		
		log.info("Settlement '{}{}' with bounds {} has been loaded.",name,(subText==null?"":" "+subText),bounds);
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject out=new JSONObject();
		
		out.put("id", id);
		out.put("name", name);
		out.put("bounds", bounds.toJSONObject());
		
		if(subText!=null) {
			out.put("subText",subText);
		}
		
		// Empty lists are left out, and loading treats a missing key as empty, so a save and
		// reload keeps the same contents.
		if(factions.size()>0) {
			out.put("factions",new JSONArray());
			
			for(Iterator i=factions.iterator();i.hasNext();) {
				out.getJSONArray("factions").put((Long)i.next());
			}
		}
		
		if(opposingFactions.size()>0) {
			out.put("opposingFactions",new JSONArray());
			
			for(Iterator i=opposingFactions.iterator();i.hasNext();) {
				out.getJSONArray("opposingFactions").put((Long)i.next());
			}
		}
		
		if(pointsOfInterest.size()>0) {
			out.put("pointsOfInterest",new JSONArray());
			
			for(Iterator i=pointsOfInterest.iterator();i.hasNext();) {
				out.getJSONArray("pointsOfInterest").put(((NamedLocation)i.next()).toJSONObject());
			}
		}
		
		if(questHooks.size()>0) {
			out.put("questHooks",new JSONArray());
			
			for(Iterator i=questHooks.iterator();i.hasNext();) {
				out.getJSONArray("questHooks").put(((QuestHook)i.next()).toJSONObject());
			}
		}
		
		if(citizens.size()>0) {
			out.put("citizens",new JSONArray());
			
			for(Iterator i=citizens.iterator();i.hasNext();) {
				out.getJSONArray("citizens").put((String)i.next());
			}
		}
		
		return(out);
	}
	
	/**
	 * Settlements match by id alone; the other settlement must not be null.
	 */
	public boolean equals(Settlement obj) {
		return(id.equals(obj.getId()));
	}
}
