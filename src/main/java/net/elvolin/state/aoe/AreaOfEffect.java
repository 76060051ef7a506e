/*
 * Holds one area-of-effect definition read from JSON: an id, a class name to instantiate, a radius
 * and a props object that may carry "soundEffect" and "targetEffects". The sound and target-effect
 * accessors read props on every call and turn parse failures into false, 0 or null, so callers can
 * loop over effects by index. toJSONObject writes the same four keys that fromJSONObject reads.
 */
package net.elvolin.state.aoe;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.util.audio.AudioDefinition;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaOfEffect implements JSONObjectSerializable {
	// The entity effect ID
	private String effectId;
	// The entity effect class definition
	private String classDefinition;
	// The AoE radius
	private int radius;
	// Any other properties that effect may need
	private JSONObject props;
	
	public AreaOfEffect(JSONObject src) {
		// A missing key stops parsing at that field, so it and every later field keep their
		// defaults; fromJSONObject sets radius, classDef, id and props in that order, so a missing
		// "id" leaves both id and props null.
		try {
			this.fromJSONObject(src);
		} catch(JSONException e) {}
	}
	
	public String getId() {
		return this.effectId;
	}
	
	public int getRadius() {
		return this.radius;
	}
	
	public String getClassDef() {
		return this.classDefinition;
	}
	
	public JSONObject getProps() {
		return this.props;
	}
	
	public boolean hasSoundEffect() {
		// True if a non-null sound effect is attached to this effect
		return(this.getProps().has("soundEffect") && !this.getProps().isNull("soundEffect"));
	}
	
	/**
	 * If the AudioDefinition cannot be built, this returns null, the same result as having no
	 * sound at all.
	 */
	public AudioDefinition getSoundEffect() {
		if(this.hasSoundEffect()) {
			try {
				return new AudioDefinition(this.getProps().getJSONObject("soundEffect"));
			} catch(Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * An empty "targetEffects" array counts as having no target effects, so handleCharacterEffect
	 * queues nothing.
	 */
	public boolean hasTargetEffects() {
		try {
			return(this.getProps().has("targetEffects") && this.getProps().getJSONArray("targetEffects").length() > 0);
		} catch(JSONException je) {
			return false;
		}
	}
	
	public int getTargetEffectCount() {
		try {
			return(this.getProps().getJSONArray("targetEffects").length());
		} catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * Index i lines up with getTargetEffectInitData(i); an index out of range or a missing
	 * "effect" key returns null.
	 */
	public String getTargetEffectClass(int i) {
		try {
			return(this.getProps().getJSONArray("targetEffects").getJSONObject(i).getString("effect"));
		} catch(Exception e) {
			return null;
		}
	}
	
	public JSONObject getTargetEffectInitData(int i) {
		try {
			return(this.getProps().getJSONArray("targetEffects").getJSONObject(i).getJSONObject("initData"));
		} catch(Exception e) {
			return null;
		}
	}

	@Override
	public void fromJSONObject(JSONObject src) {
		// AoE radius
		this.radius = src.getInt("radius");
		// AoE class
		this.classDefinition = src.getString("classDef");
		// AoE effect ID.
		this.effectId = src.getString("id");
		// AoE properties
		this.props = src.getJSONObject("props");
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject dest = new JSONObject();
		
		// AoE radius.
		dest.put("radius", this.radius);
		// AoE class
		dest.put("classDef", this.classDefinition);
		// AoE effect ID.
		dest.put("id", this.effectId);
		// AoE properties
		dest.put("props", this.props);
		
		return dest;
	}
}
