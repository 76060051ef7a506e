/*
 * Defines how server image assets are stored. init loads the manifest images first, then the other
 * methods handle lookups by hash or name, composite storage and purging, and world-map layer
 * images keyed by the constants below.
 */
package net.elvolin.asset.manager;

import java.awt.image.BufferedImage;

import net.elvolin.state.Manifest;
import net.elvolin.state.sprite.SpriteLayerImage;

public interface IAssetManager {
	/**
	 * worldMapUpdated compares the layer name against these exact strings. Both implementations
	 * also use the name as the storage key or file name.
	 */
	public static final String WORLD_MAP_LAYER_TERRAIN  = "terrain";
	public static final String WORLD_MAP_LAYER_BIOME    = "biome";
	public static final String WORLD_MAP_LAYER_RELIEF   = "relief";
	public static final String WORLD_MAP_LAYER_POLITICS = "politics";
	
	public void init(String basePath,Manifest manifest);
	public BufferedImage getCachedImage(String imageHash);
	public SpriteLayerImage getSpriteLayerImage(String imageHash);
	public boolean isServerSideOnly(String imageHash);
	public boolean hasCompositeImage(String imageHash);
	public BufferedImage getCompositeImage(String compositeHash);
	public void setCompositeImage(String compositeHash,BufferedImage compositeImage);
	public int purgeUnusedCompositeImages();
	public BufferedImage getWorldMapLayer(String layerName);
	public void worldMapUpdated(String layerName);
}
