/*
 * Base class for character modifiers: a JSON-defined record of identity, display text, type, flags
 * and an optional duration, bound to one character's stats. Time advances through update, which
 * adds elapsed deltas. Once the duration is reached, update calls expire, which flags the modifier
 * and posts a modifier-expire request to the game. reapply restarts the timer and replaces the
 * value modifier and applier. State round-trips through fromJSONObject and toJSONObject, and
 * toBytes writes a fixed-order binary form.
 */
package net.elvolin.state.character.modifier;

import java.io.ByteArrayOutputStream;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.character.stats.ICharacterStats;

import org.json.JSONObject;

public abstract class BaseModifier implements JSONObjectSerializable, ToBinary{
	/**
	 * Category codes read from the "type" key. toBytes writes the type as a single byte, which
	 * holds all of these values.
	 */
	public static final int TYPE_BUFF     = 0;
	public static final int TYPE_DEBUFF   = 1;
	public static final int TYPE_DUBN     = 2;
	public static final int TYPE_BUDN     = 3;
	public static final int TYPE_NEUTRAL  = 4;
	
	private ICharacterStats characterStats;
	private int type;
	
	private String id,name,description,flavorText,iconId,iconRenderer;
	private boolean dispellable,persistThroughDeath;
	/**
	 * Duration and elapsed time share whatever unit update's delta uses. A duration of 0 or less
	 * means the modifier never expires by time.
	 */
	private long accumulatedDelta,duration;
	private JSONObject props;
	private boolean forcedExpiry;
	private String effectPresenceClass;
	private JSONObject effectPresenceInitData;
	private double valueModifier;
	private String applier;
	private String school;
	
	/**
	 * This three-parameter signature matches the constructor that ModifierDefinitions looks up by
	 * reflection, so every subclass needs the same one. A parse exception is swallowed, leaving
	 * fields set only up to the failing key.
	 */
	public BaseModifier(ICharacterStats stats,JSONObject jsonObj,boolean sendModifiedItemStatsEvent){
		try{
			this.characterStats = stats;
			forcedExpiry        = false;
			fromJSONObject(jsonObj);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * forcedExpiry is set before the request is posted, so expired() is already true however the
	 * request is handled. The flag stays set even if the command is rejected.
	 */
	public void expire(){
		forcedExpiry = true;
		
		try{
			CommandProperties cmdProps = new CommandProperties();
			cmdProps.setModifier("modifier", this);
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.SPELL.MODIFIER.EXPIRE", cmdProps);
		}catch(CommandNotSupportedException cnse){
			
		}catch(IsNotServerInvokedCommand isnsie){
			
		}
	}
	
	/**
	 * With a duration of 1000 and deltas of 400, the third call brings the total to 1200 and
	 * triggers expire.
	 */
	public void update(long delta){
		if(duration > 0){
			accumulatedDelta += delta;
			
			if(accumulatedDelta >= duration){
				expire();
			}
		}
	}
	
	/**
	 * Setting accumulatedDelta to 0 restarts the full duration. Always returns true.
	 */
	public boolean reapply(double valueModifier,net.elvolin.state.character.Character applier){
		accumulatedDelta = 0;
		setValueModifierWithApplier(valueModifier,applier);
		return true;
	}	

	public boolean expired(){
		if(forcedExpiry || (duration > 0 && accumulatedDelta >= duration)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stores the applier as the string returned by Character.characterIdentifier, not the
	 * character object, which lets the JSON and binary writers emit it directly.
	 */
	public void setValueModifierWithApplier(double valueModifier,net.elvolin.state.character.Character applier){
		this.valueModifier = valueModifier;
		this.applier       = net.elvolin.state.character.Character.characterIdentifier(applier);
	}
	
	public String getApplier(){
		return applier;
	}
	
	public double getValueModifier(){
		return valueModifier;
	}
	
	public boolean hasEffectPresence(){
		return effectPresenceClass != null;
	}
	
	public String getEffectPresenceClass() {
		return effectPresenceClass;
	}
	
	public void setEffectPresenceClass(String effectPresenceClass) {
		this.effectPresenceClass = effectPresenceClass;
	}
	
	public JSONObject getEffectPresenceInitData() {
		return effectPresenceInitData;
	}
	
	public void setEffectPresenceInitData(JSONObject effectPresenceInitData) {
		this.effectPresenceInitData = effectPresenceInitData;
	}

	public ICharacterStats getCharacterStats() {
		return characterStats;
	}

	public int getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public String getFlavorText() {
		return flavorText;
	}
	
	public String getSchool() {
		return school;
	}
	
	public String getIconId() {
		return iconId;
	}
	
	public String getIconRenderer() {
		return iconRenderer;
	}
	
	public boolean isDispellable() {
		return dispellable;
	}
	
	public boolean doesPersistThroughDeath() {
		return persistThroughDeath;
	}
	
	public long getAccumulatedDelta() {
		return accumulatedDelta;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public JSONObject getProps() {
		return props;
	}

	@Override
	public boolean equals(Object obj){
		if(obj instanceof BaseModifier){
			return equals((BaseModifier)obj);
		}else if(obj instanceof String){
			return this.getId().equals((String)obj);
		}
		
		return false;
	}

	public boolean equals(BaseModifier bm){
		return this.getId().equals(bm.getId());
	}

	/**
	 * Optional keys are read first, so they are set even when a later required key throws because
	 * it is missing. The required keys are id, iconId, name, description, school, type and
	 * dispellable. accumulatedDelta is read only together with duration. effectPresence and
	 * applier keep their previous values when their keys are absent.
	 */
	@Override
	public void fromJSONObject(JSONObject jsonObj) {
		if(jsonObj.has("props")){
			props = jsonObj.getJSONObject("props");
		}else{
			props = new JSONObject();
		}
		
		if(jsonObj.has("duration")){
			duration = jsonObj.getLong("duration");
			
			if(jsonObj.has("accumulatedDelta")){
				accumulatedDelta = jsonObj.getLong("accumulatedDelta");
			}else{
				accumulatedDelta = 0l;
			}
		}else{
			duration         = 0l;
			accumulatedDelta = 0l;
		}
		
		if(jsonObj.has("iconRenderer")){
			iconRenderer = jsonObj.getString("iconRenderer");
		}else{
			// toJSONObject compares against this same default name to decide whether to leave the
			// key out.
			iconRenderer = "net.elvolin.state.character.modifier.DefaultIconRenderer";
		}
		
		id                 = jsonObj.getString("id");
		iconId             = jsonObj.getString("iconId");
		name               = jsonObj.getString("name");
		description        = jsonObj.getString("description");
		school             = jsonObj.getString("school");
		type               = jsonObj.getInt("type");
		dispellable        = jsonObj.getBoolean("dispellable");
		
		if(jsonObj.has("flavorText")){
			flavorText = jsonObj.getString("flavorText");
		}else{
			flavorText = null;
		}
		
		if(jsonObj.has("persistThroughDeath")){
			persistThroughDeath = jsonObj.getBoolean("persistThroughDeath");
		}else{
			persistThroughDeath = false;
		}
		
		if(jsonObj.has("effectPresence")){
			effectPresenceClass    = jsonObj.getJSONObject("effectPresence").getString("effect");
			
			effectPresenceInitData = jsonObj.getJSONObject("effectPresence").getJSONObject("initData");
		}
		
		if(jsonObj.has("applier")){
			applier = jsonObj.getString("applier");
		}
		
		if(jsonObj.has("valueModifier")){
			this.valueModifier = jsonObj.getDouble("valueModifier");
		}else{
			this.valueModifier = 0;
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		
		// The "modifier" key carries the concrete class name, which
		// ModifierDefinitions.applyModifier loads to rebuild the right subclass.
		jsonObj.put("modifier",getClass().getCanonicalName());
		jsonObj.put("id",getId());
		jsonObj.put("iconId",getIconId());
		jsonObj.put("name",getName());
		jsonObj.put("description",getDescription());
		
		if(flavorText != null){
			jsonObj.put("flavorText",flavorText);
		}
		
		jsonObj.put("school",getSchool());
		jsonObj.put("type",getType());
		jsonObj.put("dispellable",isDispellable());
		jsonObj.put("persistThroughDeath",doesPersistThroughDeath());
		// With org.json, putting a null value removes the key, so a null applier is simply absent
		// from the output.
		jsonObj.put("applier",getApplier());
		jsonObj.put("valueModifier",getValueModifier());
		jsonObj.put("props",getProps());
	
		if(!"net.elvolin.state.character.modifier.DefaultIconRenderer".equals(getIconRenderer())){
			jsonObj.put("iconRenderer",getIconRenderer());
		}
		
		// Duration and elapsed time are written only for timed modifiers. When they are absent,
		// reading sets both to 0.
		if(duration > 0){
			jsonObj.put("duration",duration);
			jsonObj.put("accumulatedDelta",accumulatedDelta);
		}
		
		if(effectPresenceClass != null){
			jsonObj.put("effectPresence",new JSONObject());
			
			jsonObj.getJSONObject("effectPresence").put("effect", effectPresenceClass);
			jsonObj.getJSONObject("effectPresence").put("initData", effectPresenceInitData);
		}
		
		if(applier != null){
			jsonObj.put("applier",applier);
		}
		
		return jsonObj;
	}

	/**
	 * Readers must consume the fields in exactly this order: class name; applier flag and text;
	 * flavor flag and text; value modifier; the five identity strings; icon renderer; type byte;
	 * the two flags; duration; elapsed time (only when duration is positive); then the
	 * effect-presence flag, class and init data. Any exception makes the method return null.
	 */
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream dos = null;
		
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			dos = new EnhancedDataOutputStream(baos);
			
			dos.writeUTF(getClass().getCanonicalName());
			
			if(applier != null){
				dos.writeBoolean(true);
				dos.writeUTF(applier);
			}else{
				dos.writeBoolean(false);
			}
			
			if(flavorText != null){
				dos.writeBoolean(true);
				dos.writeUTF(getFlavorText());
			}else{
				dos.writeBoolean(false);
			}
			
			dos.writeDouble(getValueModifier());
			dos.writeUTF(getId());
			dos.writeUTF(getIconId());
			dos.writeUTF(getName());
			dos.writeUTF(getDescription());
			dos.writeUTF(getSchool());
			dos.writeUTF(getIconRenderer());
			dos.writeByte(getType());
			dos.writeBoolean(isDispellable());
			dos.writeBoolean(doesPersistThroughDeath());
			// Duration and elapsed time are stored as longs but written as doubles, so a reader
			// must read doubles here.
			dos.writeDouble(duration);

			if(duration > 0l){
				dos.writeDouble(accumulatedDelta);
			}
			
			if(effectPresenceClass != null){
				dos.writeBoolean(true);
				dos.writeUTF(effectPresenceClass);
				dos.writeLargeUTF(effectPresenceInitData.toString());
			}else{
				dos.writeBoolean(false);
			}
			
			return baos.toByteArray();
		}catch(Exception e){}finally{
			try{
				dos.close();
			}catch(Exception e){}
		}
		
		return null;
	}
}
