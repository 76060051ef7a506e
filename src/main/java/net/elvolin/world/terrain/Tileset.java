/*
 * Wraps a tileset JSON definition, taken either directly or from a classpath resource. It copies
 * selected fields plus the chunk size into tilesetInfo, which the preset lookups and the hash use.
 * getLayersPreset, getBackground, getLayers and getLayer return null rather than throwing when a
 * key or index is missing, and isLayer returns false in those cases. getBiomes lets the
 * JSONException through instead.
 */
package net.elvolin.world.terrain;

import net.elvolin.state.World;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tileset {

	protected JSONObject tileset;
	protected JSONObject tilesetInfo = new JSONObject();

	protected short chunkSize;

	protected int tileSize;

	public Tileset(JSONObject jso, short chunkSize) {
		this.tileset=jso;
		this.chunkSize=chunkSize;

		// Throws JSONException if tileSize, maxDrawFieldSize, maxObjectSize, defaultPreset, or
		// terrain with layers and layerButton is missing.
		this.tileSize=tileset.getInt("tileSize");

		tilesetInfo.put("tileSize",tileset.get("tileSize"));
		tilesetInfo.put("maxDrawFieldSize",tileset.get("maxDrawFieldSize"));
		tilesetInfo.put("maxObjectSize",tileset.get("maxObjectSize"));
		tilesetInfo.put("chunkSize",chunkSize);
		tilesetInfo.put("terrainLayers",tileset.getJSONObject("terrain").get("layers"));
		tilesetInfo.put("terrainLayerButton",tileset.getJSONObject("terrain").get("layerButton"));
		tilesetInfo.put("preset",tileset.get("defaultPreset"));
	}

	public Tileset(String tileset, short chunkSize) {
		// Dots become slashes and ".json" is appended to form an absolute classpath path, so
		// "tilesets.forest" loads "/tilesets/forest.json".
		this(FileUtils.getJSONObject(World.class.
				getResourceAsStream("/"+tileset.replace('.','/')+".json")),chunkSize);
	}

	public JSONObject getTileset() { return this.tileset; }

	public String getTilesetInfoHash() {
		// The hash covers only tilesetInfo, so fields of the full tileset that were not copied do
		// not change it.
		return FileUtils.genMD5Hash(tilesetInfo.toString().getBytes());
	}

	public JSONObject getTilesetInfo() { return this.tilesetInfo; }
	public short getChunkSize() { return this.chunkSize; }
	public long getTileSize() { return this.tileSize; }

	public JSONObject getLayersPreset(String preset) {
		try {
			if(!getTilesetInfo().getJSONObject("terrainLayers").has(preset)) {
				return null;
			}

			return getTilesetInfo().getJSONObject("terrainLayers").getJSONObject(preset);
		}
		catch(Exception e) {
			return null;
		}
	}

	public JSONObject getBackground(String preset) {
		JSONObject layersPreset = null;

		if((layersPreset = getLayersPreset(preset)) != null) {

			if(layersPreset.has("background")) {

				try {
					return layersPreset.getJSONObject("background");
				} catch (JSONException e) {
					return null;
				}

			}
			else {
				return null;
			}

		}
		else {
			return null;
		}
	}

	public JSONArray getLayers(String preset) {
		JSONObject layersPreset = null;

		if((layersPreset = getLayersPreset(preset)) != null) {

			if(layersPreset.has("layers")) {

				try {
					return layersPreset.getJSONArray("layers");
				} catch (JSONException e) {
					return null;
				}

			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	public JSONObject getLayer(String preset, int layerId) {
		JSONArray layers = null;

		// A negative layerId is rejected up front. An index past the end makes getJSONObject
		// throw, and that is caught as null.
		if(layerId >= 0 && (layers = getLayers(preset)) != null) {
			try {
				return layers.getJSONObject(layerId);
			} catch (JSONException e) {
				return null;
			}
		}
		else {
			return null;
		}
	}

	public boolean isLayer(String preset, int layerId, String optionKey) {
		JSONObject layer = getLayer(preset,layerId);

		try {
			// A missing option and a false option both give false. A value getBoolean cannot read
			// as a boolean throws, and that is caught as false too.
			if(layer != null && layer.has(optionKey) &&
				layer.getBoolean(optionKey)) {
				return true;
			}
			else {
				return false;
			}
		} catch (JSONException e) {
			return false;
		}
	}

	public JSONArray getBiomes(String preset) {
		// Unlike the other preset lookups, this throws JSONException if the preset or its biomes
		// array is missing.
		return tilesetInfo.getJSONObject("terrainLayers").getJSONObject(preset).getJSONArray("biomes");
	}
}
