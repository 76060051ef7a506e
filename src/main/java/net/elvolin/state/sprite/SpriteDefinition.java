package net.elvolin.state.sprite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.sprite.layer.LayerDef;
import net.elvolin.state.sprite.layer.LayerOption;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loaded from the manifest, it holds a sprite's frame sets, layer definitions, layer order and
 * optional base appearance and portrait.
 */
public class SpriteDefinition implements JSONObjectSerializable,ToBinary {
	private static final Logger logger = LoggerFactory.getLogger(SpriteDefinition.class);
	
	/**
	 * The ID of the sprite definition.
	 */
	private String id;
	
	/**
	 * The name of the sprite being defined.
	 */
	private String name;
	
	/**
	 * The shadow for the sprite.
	 */
	private String shadow;
	
	/**
	 * The base sprite (file name) for layer assets.
	 */
	private String baseSprite;
	
	/**
	 * The ID of the default frame set for this sprite.
	 */
	private String defaultFrameSet;
	
	/**
	 * The base appearance for the sprite.
	 */
	private Appearance baseAppearance;
	
	/**
	 * The frame sets for the sprite, by ID.
	 */
	private Map frameSets;
	
	/**
	 * The layers for the sprite, by ID.
	 */
	private Map layers;
	
	/**
	 * The portrait for the sprite (if any).
	 */
	private Portrait portrait;
	
	/**
	 * The layer which acts as the base layer. This layer should
	 * not have any equipment presence. All other layers should
	 * be based off the size of this layer.
	 */
	private String baseLayer;
	
	/**
	 * The order in which layers must be composited.
	 */
	private List layerOrder;
	
	/**
	 * Constructs a sprite definition, loading it from the
	 * manifest entry with the given ID.
	 */
	public SpriteDefinition(String id) {
		try {
			this.id = id;
			
			// Manifest entry dots become path separators, e.g. "spr.human" loads
			// "spr/human/Definition.json".
			this.fromJSONObject(
				FileUtils.getJSONObject(
					FileUtils.resourceAsStream(
						State
						.instance()
						.getWorld()
						.getManifest()
						.getManifestEntry("SPR",id)
						.replace(".","/")+"/Definition.json")));
		} catch (Exception e) {
			// Any load failure is logged and handed to the fatal error handler rather than thrown,
			// so the constructor still returns.
			logger.error("Loading of Sprite Definition: {} failed.",(Object)id,e);
			State.instance().getFatalErrorHandler().handleFatalError(new SpriteDefinitionLoadException(e));
		}
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public String getShadow() {
		return shadow;
	}

	public String getBaseSprite() {
		return baseSprite;
	}
	
	public String getBaseLayer() {
		return baseLayer;
	}
	
	public final String getDefaultFrameSet() {
		return defaultFrameSet;
	}

	public final Appearance getBaseAppearance() {
		return baseAppearance;
	}

	public final List getLayerOrder() {
		return layerOrder;
	}

	public final Map getFrameSets() {
		return frameSets;
	}
	
	public final Map<String,LayerDef> getLayers() {
		return layers;
	}
	
	public final LayerOption getLayerOption(String layerId, int optionIndex) {
		return ((LayerDef)this.layers.get(layerId)).getOption(optionIndex);
	}
	
	public final Portrait getPortrait() {
		return portrait;
	}
	
	@Override
	public void fromJSONObject(JSONObject json) {
		LayerDef layer = null;
		this.frameSets = new HashMap();
		this.layers    = new HashMap();
		this.layerOrder = new ArrayList();

		this.name = json.getString("name");
		this.shadow = json.has("shadow")?json.getString("shadow"):null;
		this.baseSprite = json.getString("baseSprite");
		this.defaultFrameSet = json.getString("defaultFrameSet");
		
		for(int i=0;i<json.getJSONObject("frameSets").names().length();i++) {
			this.frameSets.put(json.getJSONObject("frameSets").names().getString(i),new FrameSet(
				json.getJSONObject("frameSets").getJSONObject(
					json.getJSONObject("frameSets").names().getString(i))));
		}
		
		if(json.has("layers")) {
			// Array order becomes layerOrder, which is the compositing order; if several layers
			// are marked base, the last one wins.
			for(int i=0;i<json.getJSONArray("layers").length();i++) {
				layer = new LayerDef(this.baseSprite, json.getJSONArray("layers").getJSONObject(i));
				
				this.layerOrder.add(layer.getId());
				this.layers.put(layer.getId(),layer);
				
				if(layer.isBaseLayer()) {
					this.baseLayer = layer.getId();
				}
			}
		}
		
		// Runs after layers and baseLayer are set, because compositing the base appearance needs
		// both.
		if(json.has("baseAppearance")) {
			// The definition's own id is written into the JSON before the Appearance is built.
			json.getJSONObject("baseAppearance").put("spriteDef",id);
			this.baseAppearance = new Appearance(this,json.getJSONObject("baseAppearance"));
			this.baseAppearance.recompositeSprite();
		}

		if(json.has("portrait")) {
			this.portrait = new Portrait(json.getJSONObject("portrait"));
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json       = new JSONObject();
		JSONObject frameSets  = new JSONObject();
		JSONArray  layers     = new JSONArray();

		json.put("frameSets",  frameSets);
		json.put("id", this.id);
		json.put("name", this.name);
		json.put("shadow",this.shadow);
		json.put("baseSprite",this.baseSprite);
		json.put("defaultFrameSet",this.defaultFrameSet);
		json.put("layers",layers);
		
		for(String layerId : (List<String>)this.layerOrder) {
			layers.put(((LayerDef)this.layers.get(layerId)).toJSONObject());
		}
		
		if(this.baseAppearance != null) {
			json.put("baseAppearance", this.baseAppearance.toJSONObject());
			json.getJSONObject("baseAppearance").put("imageHash",this.baseAppearance.getImageHash());
		}
		
		for(String key : (Set<String>)this.frameSets.keySet()) {
			frameSets.put(key,((FrameSet)this.frameSets.get(key)).toJSONObject());
		}

		if(this.portrait != null) {
			json.put("portrait", this.portrait.toJSONObject());
		}
		
		return json;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray otba = new ObjectToByteArray();
		try {
			otba.writeUTF(id);
			otba.writeUTF(name);
			// The boolean tells a reader whether a shadow string follows.
			otba.writeBoolean(shadow != null);
			if(shadow != null) {
				otba.writeUTF(shadow);
			}
			otba.writeUTF(baseSprite);
			otba.writeUTF(defaultFrameSet);
			// Like the shadow, the optional base appearance and portrait follow a presence flag.
			otba.writeBoolean(baseAppearance != null);
			if(baseAppearance != null) {
				otba.write(baseAppearance.toBytes());
			}
			otba.writeBoolean(portrait != null);
			if(portrait != null) {
				otba.write(portrait.toBytes());
			}
			otba.write(this.frameSets.size());
			
			for(String id : (Set<String>)this.frameSets.keySet()) {
				otba.writeUTF(id);
				otba.write(((FrameSet)this.frameSets.get(id)).toBytes());
			}
			
			otba.write(this.layers.size());
			
			for(String id : (Set<String>)this.layers.keySet()) {
				otba.writeUTF(id);
				otba.write(((LayerDef)this.layers.get(id)).toBytes());
			}
		} catch(IOException e) {
			
		} finally {
			try {otba.close();}catch(Exception e) {}
		}
		
		return otba.toBytes();
	}
}
