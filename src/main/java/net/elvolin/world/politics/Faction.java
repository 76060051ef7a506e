package net.elvolin.world.politics;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.character.stats.ICharacterStats;

import org.json.JSONException;
import org.json.JSONObject;

public class Faction implements JSONObjectSerializable, ToBinary {
	/** The Constant KILL_NPC_REWARD. */
	public static final int KILL_NPC_REWARD=5;
	
	/** The Constant KILL_NPC_PENALTY. */
	public static final int KILL_NPC_PENALTY=-10;
	
	private long id;
	private String name;
	private String description;
	private int initialStanding;
	
	/**
	 * Instantiates a new faction.
	 *
	 * @param name the name
	 * @param description the description
	 * @param factionLevel the faction level
	 */
	public Faction(String name, String description, int factionLevel) {
		// Ids come from one static counter in Politics, so every Faction built this way gets the
		// next id in sequence.
		this.id=Politics.getNewFactionId();
		
		this.name=name;
		this.description=description;

		// The stats implementation is loaded by class name on every construction. If loading,
		// instantiation or the lookup fails, initialStanding stays 0.
		try {
			this.initialStanding=((ICharacterStats)(Faction.class.getClassLoader().loadClass(WorldGenerator.getCharacterStatsSystem().getCharacterStatsImpl()).newInstance())).getStartingFactionStandingForFactionLevel(factionLevel);
		} catch(Exception e) { /* */ }
	}
	
	/**
	 * Instantiates a new faction.
	 *
	 * @param obj the obj
	 */
	public Faction(JSONObject obj) {
		try {
			this.fromJSONObject(obj);
		} catch (JSONException e) { /* */ }
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public long getId() {
		return this.id;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Gets the initial standing.
	 *
	 * @return the initial standing
	 */
	public int getInitialStanding() {
		return this.initialStanding;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		// Ids read here do not advance the Politics counter; Politics.fromJSONObject does that for
		// the factions it loads.
		this.id=obj.getLong("id");
		this.name=obj.getString("name");
		this.description=obj.getString("description");
		this.initialStanding=obj.getInt("initialStanding");
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject out=new JSONObject();
		
		out.put("id",this.id);
		out.put("name",this.name);
		out.put("description",this.description);
		out.put("initialStanding",this.initialStanding);
		
		return out;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.io.ToBinary#toBytes()
	 */
	@Override
	public byte[] toBytes() {
		ObjectToByteArray otba=new ObjectToByteArray();
		byte[] data=null;
		
		// Fields are written as id, name, description, standing, and readers must use this order.
		// The id goes through writeDouble, so it is read back as a double.
		try {
			otba.writeDouble(this.getId());
			otba.writeUTF(this.getName());
			otba.writeUTF(this.getDescription());
			otba.writeInt(this.getInitialStanding());	
			data=otba.toBytes();
		} catch (Exception e) { /* Eat this exception. */
		} finally {
			try { otba.close(); } catch(Exception e) { /* */ }
		}
		
		// Null if any write failed, because the exception is swallowed.
		return data;
	}
}
