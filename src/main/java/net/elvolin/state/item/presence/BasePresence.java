/*
 * Holds a presence's layer configs keyed by layer name plus a list of layer names to hide, read
 * from and written to JSON under the keys "layers" and "hideLayers", and written to bytes.
 * Subclasses extend fromJSONObject, which the constructor invokes, and append their own data after
 * super.toBytes and super.toJSONObject.
 */
package net.elvolin.state.item.presence;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.sprite.layer.LayerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasePresence implements JSONObjectSerializable, ToBinary {
	
	private Map  layers;
	private List layersToHide;
	
	public BasePresence(JSONObject json) {
		// JSONException is swallowed; since "hideLayers" is read with getJSONArray, a missing key
		// stops parsing after the layers, and a subclass parser that calls super first never
		// reaches its own fields.
		try {
			fromJSONObject(json);
		} catch (JSONException je) {
			
		}
	}
	
	/**
	 * Returns the internal map itself, so callers see the live layers.
	 */
	public final Map getLayers() {
		return this.layers;
	}

	public final List getLayersToHide() {
		return this.layersToHide;
	}
	
	public byte[] toBytes() {
		EnhancedDataOutputStream edos = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			             edos    = new EnhancedDataOutputStream(baos);
			
			// Layout: layer count, then each layer name as UTF with its LayerConfig bytes, then
			// the hide count and each hidden name as UTF; map iteration order decides layer order.
			edos.write(this.layers.keySet().size());
			
			for (Iterator layers = this.layers.keySet().iterator(); layers.hasNext();) {
				String layer = (String)layers.next();
				
				edos.writeUTF(layer);
				edos.write(((LayerConfig)this.layers.get(layer)).toBytes());
			}
			
			edos.write(this.layersToHide.size());
			
			for (Iterator layers = this.layersToHide.iterator(); layers.hasNext();) {
				edos.writeUTF((String)layers.next());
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
		this.layers       = new HashMap();
		this.layersToHide = new ArrayList();
		
		// "layers" is optional and may be empty, which leaves the map empty.
		if (json.has("layers") && json.getJSONObject("layers").length() > 0) {
			for (int i = 0; i < json.getJSONObject("layers").names().length(); i++) {
				this.layers.put(
					json.getJSONObject("layers").names()      .getString(i),
					new LayerConfig(
						json.getJSONObject("layers").getJSONObject(
							json.getJSONObject("layers").names().getString(i)
						)
					)
				);
			}			
		}
		
		for (int i = 0; i < json.getJSONArray("hideLayers").length(); i++) {
			this.layersToHide.add(json.getJSONArray("hideLayers").getString(i));
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json       = new JSONObject();
		JSONObject jsonLayers = new JSONObject();
		JSONArray  JSONArray  = new JSONArray();
		
		// The containers are attached before being filled; the objects filled below are the same
		// ones stored in json.
		json.put("layers",     jsonLayers);
		json.put("hideLayers", JSONArray);
		
		for (Iterator layers = this.layers.keySet().iterator(); layers.hasNext();) {
			String layer = (String)layers.next();
			
			jsonLayers.put(layer, ((LayerConfig)this.layers.get(layer)).toJSONObject());
		}
		
		for (Iterator layers = this.layersToHide.iterator(); layers.hasNext();) {
			JSONArray.put((String)layers.next());
		}
		
		return json;
	}
}
