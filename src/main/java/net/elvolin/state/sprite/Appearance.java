package net.elvolin.state.sprite;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.presence.EquipmentPresence;
import net.elvolin.state.sprite.layer.LayerConfig;
import net.elvolin.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles rendering of Sprite, Equipment, and 
 * composite Sprite images.
 * 
 */
public class Appearance implements JSONObjectSerializable,ToBinary {
	/**
	 * The character, if this is an appearance instance tied to one.
	 */
	private Character character;
	
	/**
	 * The ID of the sprite definition.
	 */
	private String spriteDefId;
	
	/**
	 * The sprite definition.
	 */
	private SpriteDefinition spriteDefinition;
	
	/**
	 * The sprite layer data.
	 */
	private Map layers;
	
	/**
	 * The alpha / transparency of the appearance.
	 */
	private double alpha;
	
	/**
	 * The image hash associated with this appearance.
	 */
	private String imageHash;
	
	/**
	 * Constructs the Appearance with JSON data.
	 * 
	 * @param json The JSON data.
	 */
	public Appearance(JSONObject json) {
		// A JSONException thrown here or in fromJSONObject is swallowed, leaving a partly filled
		// instance; the fields set before the throw keep their values.
		try {
			this.character      = null;
			// The definition is resolved before fromJSONObject runs, so that method skips its own
			// lookup of "spriteDef".
			this.spriteDefinition = State.instance().getWorld().getSpriteDefinitions().getSpriteDef(json.getString("spriteDef"));
			this.spriteDefId     = this.spriteDefinition.getId();
			this.alpha          = 1.0;
			
			this.fromJSONObject(json);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Constructs the Appearance with sprite definition and JSON data.
	 * 
	 * @param spriteDefinition The sprite definition.
	 * @param json The JSON data.
	 */
	public Appearance(SpriteDefinition spriteDefinition, JSONObject json) {
		this.character      = null;
		this.spriteDefinition = spriteDefinition;
		this.spriteDefId     = this.spriteDefinition.getId();
		this.alpha          = 1.0;
		
		try {
			this.fromJSONObject(json);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Constructs the Appearance with character and JSON data.
	 * 
	 * @param character The character.
	 * @param json The JSON data.
	 */
	public Appearance(Character character, JSONObject json) {
		// No sprite definition is set here, so fromJSONObject must find "spriteDef" in the JSON
		// and look it up itself.
		this.character      = character;
		this.spriteDefinition = null;
		this.spriteDefId     = null;
		this.alpha          = 1.0;
		
		try {
			this.fromJSONObject(json);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Stores the composite image under the new hash only if the asset manager lacks it, then
	 * returns the hash only when it differs from the previous one; null means nothing changed.
	 */
	public String recompositeSprite() {
		String newHash = genImageHash();
		if(!State.instance().getWorld().getAssetManager().hasCompositeImage(newHash)) {
			State.instance().getWorld().getAssetManager().setCompositeImage(newHash,compositeSprite());
		}
		
		// On the first call imageHash may be null, so any generated hash counts as new and is
		// returned.
		if(!newHash.equals(imageHash)) {
			imageHash = newHash;
			
			return getImageHash();
		}
		
		return null;
	}
	
	/**
	 * Determines if a layer is hidden by equipment.
	 * 
	 * @param hiddenById The ID of the layer to check.
	 * 
	 * @return True if the layer is hidden, otherwise false.
	 */
	private boolean isLayerHidden(String hiddenById) {
		if(character != null) {
			ItemInstance itemInstance = null;
			EquipmentPresence presence = null;
			
			// Only inventory block 0, slots 0 through 11, is scanned for equipment; the first item
			// whose presence lists this layer hides it.
			for(int i=0;i<12;i++) {
				itemInstance = character.getInventoryItem(i,0);
				
				if(itemInstance != null) {
					presence = itemInstance.getItemDef().getEquipmentPresence();
					
					if(presence != null && presence.getLayersToHide().contains(hiddenById)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the configuration for a layer.
	 * 
	 * @param layerId The ID of the layer.
	 * 
	 * @return The configuration, if any.
	 */
	private LayerConfig getLayerConfig(String layerId) {
		if(character != null) {
			ItemInstance itemInstance = null;
			EquipmentPresence presence = null;
			
			// Searches the same twelve slots as isLayerHidden; the first equipped item that
			// defines the layer wins, so slot order decides which item is drawn.
			for(int i=0;i<12;i++) {
				itemInstance = character.getInventoryItem(i,0);
				
				if(itemInstance != null) {
					presence = itemInstance.getItemDef().getEquipmentPresence();
					
					if(presence != null && presence.getLayers().containsKey(layerId)) {
						return (LayerConfig)presence.getLayers().get(layerId);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the sprite layer image.
	 * 
	 * @param layerConfig The layer configuration.
	 * 
	 * @return The sprite layer image.
	 */
	private SpriteLayerImage getLayerImage(LayerConfig layerConfig) {
		// Asset keys are the base sprite name, a dot, and the layer image, e.g. "human" and
		// "torso" give "human.torso".
		return State.instance().getWorld().getAssetManager().getSpriteLayerImage(spriteDefinition.getBaseSprite() + "." + layerConfig.getImage());
	}
	
	/**
	 * Composites the sprite's image.
	 * 
	 * @return The composite image.
	 */
	protected BufferedImage compositeSprite() {
		LayerConfig      layerConfig = null;
		SpriteLayerImage baseImage   = null;
		
		// The base layer sets the canvas size, so every other layer is drawn at 0,0 on a canvas
		// this size and is clipped if larger.
		baseImage = this.getLayerImage((LayerConfig)layers.get(spriteDefinition.getBaseLayer()));
		
		BufferedImage comp = new BufferedImage(baseImage.getImage().getWidth(),baseImage.getImage().getHeight(),BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D    g2d  = (Graphics2D)comp.getGraphics();
		
		// Layers are painted in definition order, so later layers cover earlier ones.
		for(String layerId : (List<String>)spriteDefinition.getLayerOrder()) {
			layerConfig = null;
			
			// A hidden layer is skipped even if the appearance itself defines it; otherwise the
			// appearance's own layer takes priority over equipment.
			if(!this.isLayerHidden(layerId)) {
				layerConfig = (LayerConfig)layers.get(layerId);
				
				if(layerConfig == null) {
					layerConfig = this.getLayerConfig(layerId);
				}
			}
			
			if(layerConfig != null) {
				g2d.drawImage(getLayerImage(layerConfig).getImage(layerConfig.getPalette()),0,0,null);
			}
		}
		
		return comp;
	}
	
	/**
	 * Retrieves the sprite definition.
	 * 
	 * @return The sprite definition.
	 */
	public SpriteDefinition getSpriteDefinition() {
		return spriteDefinition;
	}
	
	/**
	 * Retrieves the image hash for this appearance.
	 * 
	 * @return The image hash for this appearance.
	 */
	public String getImageHash() {
		return imageHash;
	}
	
	public String genImageHash() {
		// The hash covers the serialized appearance plus, for a character, the ids in inventory
		// block 0, so changing equipment yields a new composite image.
		return FileUtils.genMD5Hash(this.toString()+((character == null)?"":character.inventoryBlockToIdsList(0)));
	}
	
	@Override
	public String toString() {
		try {
			// imageHash is not part of toJSONObject, so it does not feed into the hash it is
			// compared against.
			return toJSONObject().toString();
		} catch(Exception e) {
			return null;
		}
	}
	
	@Override
	public void fromJSONObject(JSONObject json) {
		// Only looked up when no constructor supplied the definition.
		if(this.spriteDefinition == null) {
			this.spriteDefId     = json.getString("spriteDef");
			this.spriteDefinition = State.instance().getWorld().getSpriteDefinitions().getSpriteDef(this.spriteDefId);
		}
		
		if(json.has("imageHash")) {
			this.imageHash = json.getString("imageHash");
		} else {
			this.imageHash = null;
		}
		
		if(json.has("alpha")) {
			this.alpha = json.getDouble("alpha");
		} else {
			this.alpha = 1.0D;
		}

		this.layers = new HashMap();
		
		LayerConfig layer = null;
		// Every layer key is kept, including ones absent from the definition's layer order; those
		// are stored but never drawn.
		for(int i=0;i<json.getJSONObject("layers").names().length();i++) {
			layer = new LayerConfig(json.getJSONObject("layers").getJSONObject(json.getJSONObject("layers").names().getString(i)));
			
			/**
			 * Indexed layers take their image from the sprite
			 * definition's matching layer option.
			 */
			if(layer.getIndex() != -1) {
				// The option is looked up under the same key the layer has in the JSON, so that
				// key must be a layer id in the definition.
				layer.setImage(this.spriteDefinition.getLayerOption(json.getJSONObject("layers").names().getString(i),layer.getIndex()).getImage());
			}
			
			layers.put(json.getJSONObject("layers").names().getString(i),layer);
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json   = new JSONObject();
		JSONObject layers = new JSONObject();
		
		json.put("spriteDef",spriteDefId);
		json.put("layers",layers);
		json.put("alpha",alpha);
		
		// Layers are written in HashMap order, so the JSON text, and therefore the hash, depends
		// on that iteration order.
		for(String id : (Set<String>)this.layers.keySet()) {
			layers.put(id,((LayerConfig)this.layers.get(id)).toJSONObject());
		}
		
		return json;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray otba = new ObjectToByteArray();
		try {
			// Field order here is the binary layout; a reader must consume spriteDefId, imageHash,
			// alpha, count, then id and layer pairs.
			otba.writeUTF(spriteDefId);
			otba.writeUTF(this.imageHash);
			otba.writeDouble(alpha);
			// The layer count is written through write(int), which in stream terms keeps only the
			// low byte.
			otba.write(layers.size());
			
			for(String id : (Set<String>)layers.keySet()) {
				otba.writeUTF(id);
				otba.write(((LayerConfig)layers.get(id)).toBytes());
			}
		} catch(IOException e) {
			
		} finally {
			try {otba.close();}catch(Exception e) {}
		}
		
		return otba.toBytes();
	}
}
