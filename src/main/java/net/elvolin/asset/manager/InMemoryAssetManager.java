/*
 * Holds sprite-layer images, composites and world-map layers entirely in heap maps as decoded
 * BufferedImages, writing nothing to disk. basePath is not used. init must run before any other
 * method because it creates every map. It loads each manifest image flagged spriteLayerImage from
 * the classpath. Composites stay until the process ends, or until purgeUnusedCompositeImages drops
 * those that are not referenced by any NPC definition, sprite base appearance, default character
 * template, listed character, or item TOOL or WEAPON presence.
 */
package net.elvolin.asset.manager;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.elvolin.Server;
import net.elvolin.asset.AssetServer;
import net.elvolin.state.Manifest;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.sprite.SpriteLayerImage;
import net.elvolin.util.FileUtils;
import net.elvolin.world.instance.Instance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryAssetManager implements IAssetManager {
	
	private Logger logger;
	
	/**
	 * imageCache maps image name to its decoded image, imageHashes maps manifest hash to image
	 * name, and worldMapLayers maps layer name to its latest image, which may be null.
	 */
	private Map imageCache;
	private Map spriteLayerImages;
	private Map imageHashes;
	private Map compositeImages;
	private Map worldMapLayers;
	
	private List serverSideOnlyImages;
	
	@SuppressWarnings("unchecked")
	@Override
	public void init(String basePath,Manifest manifest) {
		logger = LoggerFactory.getLogger(InMemoryAssetManager.class);
		
		imageCache        = new HashMap();
		spriteLayerImages = new HashMap();
		imageHashes       = new HashMap();
		compositeImages   = new HashMap();
		
		worldMapLayers = new HashMap();
		
		serverSideOnlyImages = new ArrayList();
		
		JSONObject      props;
		InputStream     imageInStream  = null;
		
		Set<String> imageHashes = manifest.listManifestEntries("IMG");
		int c = 0;
		// The progress checkpoints work as in the file-backed manager: with 8 entries they are
		// {2,4,6}, and at c=4 the report is 0.35.
		int[] status = new int[]{ (imageHashes.size() / 4), (imageHashes.size() / 2), ((imageHashes.size() / 4) * 3) };
		
		for(String imageHash : imageHashes) {
			if(c == status[0] || c == status[1] || c == status[2]) {
				Server.sendStartupProgressUpdate( 0.30 + ( ((double)c / (double)imageHashes.size()) * 0.10 ),null);
			}
			
			c++;
			
			try {
				// Entries without props, or whose spriteLayerImage is false or not a boolean, are
				// skipped. A JSONException lands in the outer catch.
				if((props = manifest.getProps("IMG",imageHash)) != null && props.has("spriteLayerImage") && props.getBoolean("spriteLayerImage")) {
					String imageName = manifest.getManifestEntry("IMG",imageHash);
					boolean sortByHue = (props.has("sortByHue") && props.getBoolean("sortByHue"));
					
					try {
						// A duplicate image name only gets its extra hash mapped to the existing
						// entry.
						if(spriteLayerImages.containsKey(imageName)) {
							logger.info("Successfully loaded cached image asset '{}': {}",new Object[]{imageHash,imageName});
							
							this.imageHashes.put(imageHash,imageName);
							continue;
						} else {
							String httpRelative = FileUtils.resourceToPath(imageName + ".png");
							
							// Find the image to be processed, and store it as a cache member
							imageInStream = AssetServer.class.getResourceAsStream("/" + httpRelative);
							
							// A missing resource makes ImageIO.read throw, and the catch skips the
							// entry. An unrecognised format returns null, which is stored, so
							// getCachedImage returns null for that name.
							BufferedImage image = ImageIO.read(imageInStream);
							
							serverSideOnlyImages.add(httpRelative);
							
							this.imageCache.put(imageName /* cache key */,image);
							
							this.spriteLayerImages.put(
									imageName /* cache key */,
									new SpriteLayerImage(imageName,sortByHue));
							
							this.imageHashes.put(imageHash,imageName);
							
							logger.info("Successfully loaded image asset '{}': {}",new Object[]{imageHash,imageName});
						}
					} catch(Exception e) {
						// Nothing is registered for this hash, so lookups by it return null.
						logger.info("Error loading image asset: '{}': {}",new Object[]{imageHash,imageName});
						
						// We couldn't load it as an image, move on
					}
				}
			} catch(JSONException e) {
				
			}
		}
	}
	
	@Override
	public BufferedImage getCachedImage(String imageName) {
		// The key is the image name, not the manifest hash.
		return (BufferedImage)this.imageCache.get(imageName);
	}

	@Override
	public SpriteLayerImage getSpriteLayerImage(String imageHash) {
		return (SpriteLayerImage)this.spriteLayerImages.get(this.imageHashes.get(imageHash));
	}
	
	@Override
	public boolean isServerSideOnly(String imageResourceLocation) {
		// A bare image name is converted to the same resource path form that init stored.
		if(!imageResourceLocation.endsWith(".png")) {
			imageResourceLocation = FileUtils.resourceToPath(imageResourceLocation + ".png");
		}
		
		return serverSideOnlyImages.contains(imageResourceLocation);
	}
	
	@Override
	public boolean hasCompositeImage(String compositeHash) {
		return this.compositeImages.containsKey(compositeHash);
	}

	@Override
	public BufferedImage getCompositeImage(String compositeHash) {
		return (BufferedImage)this.compositeImages.get(compositeHash);
	}

	@Override
	public void setCompositeImage(
			String compositeHash,
			BufferedImage compositeImage) {
		
		// Replaces any image already stored under the same hash.
		this.compositeImages.put(compositeHash,compositeImage);
	}
	
	@Override
	public int purgeUnusedCompositeImages() {
		// Unused hashes are collected first and removed after the scan, because removing from the
		// key set while iterating it would throw ConcurrentModificationException.
		List<String> removeHashes = new ArrayList<String>();
		
		for(String hash : (Set<String>)this.compositeImages.keySet()) {
			boolean inUse = false;
			
			// First let's see if the composite in question is in use by an NPC anywhere
			// First check appearances...
			for(String npcDef:State.instance().getWorld().getNpcDefinitions().list()) {
				// An NPC definition without an appearances array, or with an entry lacking
				// imageHash, is skipped by the catch instead of stopping the purge.
				try {
					JSONArray appearances = State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef).getJSONArray("appearances");
					
					for(int j = 0;j<appearances.length();j++) {
						if(hash.equals(appearances.getJSONObject(j).getString("imageHash"))) {
							inUse = true;
							
							break;
						}
					}
				} catch(Exception e) {
					
				}
			}
			
			// ...now check the appearances for the base NPC sprites...
			if(!inUse) {
				for(String spriteDef:State.instance().getWorld().getSpriteDefinitions().listSpriteDefs()) {
					// Sprite definitions whose base appearance is null are passed over.
					if(State.instance().getWorld().getSpriteDefinitions().getSpriteDef(spriteDef).getBaseAppearance() != null && hash.equals(State.instance().getWorld().getSpriteDefinitions().getSpriteDef(spriteDef).getBaseAppearance().getImageHash())) {
						inUse = true;
						
						break;
					}
				}
			}
			
			// At this point if the composite is still unused, it may be being used
			// in a default player character or default character.
			if(!inUse) {
				for(PlayerCharacter pc: State.instance().getWorld().getDefaultCharacterTemplates()) {
					if(hash.equals(pc.getAppearance().getImageHash())) {
						inUse = true;
						
						break;
					}
				}
			}
			
			if(!inUse) {
				// Characters currently held in State keep their composites too.
				for(PlayerCharacter pc: State.instance().listCharacters()) {
					if(hash.equals(pc.getAppearance().getImageHash())) {
						inUse = true;
						
						break;
					}
				}
			}
			
			if(!inUse) {
				//...and finally let's check the item definitions in the world
				for(Item itemDef:State.instance().getWorld().getItemDefinitions().listItemDefinitions()) {
					// Only the TOOL and WEAPON presence instances are checked, and the first match
					// exits the item loop.
					if(itemDef.hasActionPresenceInstance()) {
						if(itemDef.getActionPresenceInstance("TOOL") != null) {
							if(itemDef.getActionPresenceInstance("TOOL").listImageHashes().contains(hash)) {
								inUse = true;
								
								break;
							}
						}
						
						if(itemDef.getActionPresenceInstance("WEAPON") != null) {
							if(itemDef.getActionPresenceInstance("WEAPON").listImageHashes().contains(hash)) {
								inUse = true;
								
								break;
							}
						}
					}
				}
			}
			
			if(!inUse) {
				removeHashes.add(hash);
			}
		}
		
		for(String unusedHash : removeHashes) {
			this.compositeImages.remove(unusedHash);
		}
		
		// Returns the count removed: with 5 composites of which 2 are referenced, 3 are removed
		// and 3 is returned.
		return removeHashes.size();
	}

	@Override
	public BufferedImage getWorldMapLayer(String layerName) {
		// Returns null until worldMapUpdated has stored something for that layer.
		return (BufferedImage)this.worldMapLayers.get(layerName);
	}

	@Override
	public void worldMapUpdated(String layer) {
		Instance overworldInstance = State.instance().getWorld().getOverworldInstance();
		BufferedImage mapImage = null;
		
		try {
			if(WORLD_MAP_LAYER_TERRAIN.equals(layer)) {
				mapImage = overworldInstance.getTerrain().getLayerImage();
			} else if(WORLD_MAP_LAYER_BIOME.equals(layer)) {
				mapImage = overworldInstance.getTerrain().getBiomeImage();
			} else if(WORLD_MAP_LAYER_RELIEF.equals(layer)) {
				mapImage = overworldInstance.getTerrain().getReliefMapImage();
			} else if(WORLD_MAP_LAYER_POLITICS.equals(layer) && State.instance().getWorld().hasPolitics() && overworldInstance.getInstanceId() == 0) {
				mapImage = State.instance().getWorld().getPolitics().getPoliticsImage();
			}
			
			// An unknown layer, or politics that are unavailable, stores null and so replaces any
			// earlier image. An exception leaves the old entry in place.
			this.worldMapLayers.put(layer,mapImage);
		} catch(Exception e) {
			
		}
	}
}
