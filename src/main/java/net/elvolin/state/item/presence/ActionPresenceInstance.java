/*
 * Extends the layered presence with an action type number and a presence type string, and for each
 * known sprite definition records an image hash for every layer of this presence that the sprite
 * also uses. Those hashes name composite images held by the world's asset manager, which are built
 * on first need and then reused. The hashes are computed in the constructor from the global State,
 * unless WorldGenerator reports no state, and are later read by getImageHash, listImageHashes and
 * toBytes.
 */
package net.elvolin.state.item.presence;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.sprite.SpriteDefinition;
import net.elvolin.state.sprite.SpriteDefinitions;
import net.elvolin.state.sprite.SpriteLayerImage;
import net.elvolin.state.sprite.layer.LayerConfig;
import net.elvolin.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionPresenceInstance extends BasePresence implements JSONObjectSerializable, ToBinary {
	
	private int    actionType;
	private String actionPresenceType;
	
	private Map imageHashes;
	
	public ActionPresenceInstance(JSONObject json) {
		// The base constructor calls the overridden fromJSONObject, so actionType and
		// actionPresenceType are already set here; they carry no field initializers, which would
		// otherwise overwrite them after super returns.
		super(json);
		
		if (!WorldGenerator.isNoState()) {
			// Left null when isNoState is true, so the hash readers and toBytes depend on this
			// state-backed path having run.
			this.imageHashes = new HashMap();
			
			this.buildImageHashes();
		}
	}
	
	private void buildImageHashes() {
		SpriteDefinitions sds = State.instance().getWorld().getSpriteDefinitions();
		
		for (Iterator i = sds.listSpriteDefs().iterator(); i.hasNext();) {
			String         sprite    = (String)i.next();
			SpriteDefinition sd      = sds.getSpriteDef(sprite);
			List             layers  = sd.getLayerOrder();
			
			for (Iterator i2 = this.getLayers().keySet().iterator(); i2.hasNext();) {
				String layer = (String)i2.next();
				
				// Only layers present in this sprite's layer order get a hash; the sprite's inner
				// map is created before the try, so a failed layer can still leave an empty map
				// for that sprite.
				if (layers.contains(layer)) {
					if (!this.imageHashes.containsKey(sprite)) {
						this.imageHashes.put(sprite,  new HashMap());
					}
					
					try {
						Map         imageHashesForSprite = (Map)this.imageHashes.get(sprite);
						String      imageName            = sd.getBaseSprite();
						LayerConfig layerConfig          = (LayerConfig)this.getLayers().get(layer);
						String      name                 = imageName + "." + layerConfig.getImage();
						// The hash covers the base sprite name plus the full layer config JSON, so
						// two presences with identical config for the same sprite share one
						// composite.
						String      imageHash            = FileUtils.genMD5Hash(imageName + layerConfig.toJSONObject().toString());
						
						if (!State.instance().getWorld().getAssetManager().hasCompositeImage(imageHash)) {
							SpriteLayerImage image       = State.instance().getWorld().getAssetManager().getSpriteLayerImage(name);
							// The composite takes the layer image's size in premultiplied ARGB,
							// and the layer config's palette is applied when the image is drawn
							// into it.
							BufferedImage    composite   = new BufferedImage(image.getImage().getWidth(), image.getImage().getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
							Graphics2D       g2d         = (Graphics2D)composite.getGraphics();
							
							// Composite images are shared, keyed by a hash of the base
							// sprite and the layer configuration.
							g2d.drawImage(image.getImage(layerConfig.getPalette()), 0, 0, null);
							
							State.instance().getWorld().getAssetManager().setCompositeImage(imageHash, composite);
						}
						
						imageHashesForSprite.put(layer, imageHash);
					} catch (JSONException failed) {
						
					}
				}
			}
		}
	}
	
	public final int getActionType() {
		return this.actionType;
	}
	
	public final String getActionPresenceType() {
		return this.actionPresenceType;
	}
	
	public final String getImageHash(String sprite, String layer) {
		// The sprite must already have an entry, otherwise the inner map is null and the call
		// throws a NullPointerException.
		return (String)((Map)this.imageHashes.get(sprite)).get(layer);
	}
	
	public Collection listImageHashes() {
		// A TreeSet merges hashes shared across sprites into one sorted collection without
		// duplicates.
		Set ret = new TreeSet();
		
		for (Iterator i = this.imageHashes.values().iterator(); i.hasNext();) {
			Map imageHashesForSprite = (Map)i.next();
			
			ret.addAll(imageHashesForSprite.values());
		}
		
		return ret;
	}
	
	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream edos = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			             edos    = new EnhancedDataOutputStream(baos);
			             
			edos.write(super.toBytes());
			
			// Layout after the base bytes: action type, presence type as UTF, a short sprite
			// count, then per sprite its name, a layer count and UTF pairs of layer name and hash.
			edos.write(this.actionType);
			edos.writeUTF(this.actionPresenceType);
			
			edos.writeShort(this.imageHashes.size());
			
			for (Iterator i = this.imageHashes.keySet().iterator(); i.hasNext();) {
				String key               = (String)i.next();
				Map    imageHashesForKey = (Map)this.imageHashes.get(key);
				
				edos.writeUTF(key);
				
				edos.write(imageHashesForKey.size());
				
				for (Iterator i2 = imageHashesForKey.keySet().iterator(); i2.hasNext();) {
					String layer = (String)i2.next();
					
					edos.writeUTF(layer);
					edos.writeUTF((String)imageHashesForKey.get(layer));
				}
			}
			
			return baos.toByteArray();
		} catch (Exception ex) {
			return null;
		} finally {
			try {edos.close(); } catch (Exception ex) {};
		}
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		super.fromJSONObject(json);
		
		this.actionType            = json.getInt   ("type");
		this.actionPresenceType    = json.getString("actionType");
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		
		json.put("type", this.actionType);
		json.put("actionType",         this.actionPresenceType);
		
		return json;
	}
}
