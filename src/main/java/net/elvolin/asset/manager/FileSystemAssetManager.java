/*
 * Keeps sprite-layer images and composite images as PNG files under a hidden ".fasm" folder inside
 * the given base path, holding only File handles and lookup maps in memory. init must run before
 * anything else: it creates the folders, copies each manifest image flagged spriteLayerImage from
 * the classpath into the cache folder unless a file is already there, and registers composite
 * files already on disk. Lookups go from a manifest hash to an image name and from that name to a
 * file or SpriteLayerImage. The image getters reread the PNG from disk on each call and return
 * null if the read fails.
 */
package net.elvolin.asset.manager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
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
import net.elvolin.state.sprite.SpriteLayerImage;
import net.elvolin.util.FileUtils;
import net.elvolin.world.instance.Instance;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemAssetManager implements IAssetManager {
	private String cachePath;
	private String compositesPath;
	private String worldMapPath;
	
	private Logger logger;
	
	/**
	 * imageFiles maps image name to its cache file, spriteLayerImages maps image name to its
	 * SpriteLayerImage, imageHashes maps manifest hash to image name, and compositeFiles maps a
	 * composite hash, which is also the file name, to its file.
	 */
	private Map imageFiles;
	private Map spriteLayerImages;
	private Map imageHashes;
	private Map compositeFiles;
	
	/**
	 * Holds the resource path of every image registered in init, built the same way
	 * isServerSideOnly rebuilds it so the two strings can match.
	 */
	private List serverSideOnlyImages;
	
	@SuppressWarnings("unchecked")
	@Override
	public void init(String basePath,Manifest manifest) {
		File fasmDir = null;
		
		// A missing .fasm folder gets the whole tree. If .fasm exists without worldMap, only
		// worldMap is added. mkdir does not create parents, so the base path itself must already
		// exist.
		if(!(fasmDir = new File(FileUtils.getActualPath(basePath + "/.fasm/"))).exists()) {
			fasmDir.mkdir();
			
			(new File(FileUtils.getActualPath(basePath + "/.fasm/cache/"))).mkdir();
			
			(new File(FileUtils.getActualPath(basePath + "/.fasm/composites/"))).mkdir();
			
			(new File(FileUtils.getActualPath(basePath + "/.fasm/worldMap/"))).mkdir();
		} else if(!(new File(FileUtils.getActualPath(basePath + "/.fasm/worldMap/"))).exists()) {
			
			(new File(FileUtils.getActualPath(basePath + "/.fasm/worldMap/"))).mkdir();
		}
		
		// Later code builds file paths by appending a name or hash directly to these strings.
		cachePath      = FileUtils.getActualPath(basePath + "/.fasm/cache/");
		compositesPath = FileUtils.getActualPath(basePath + "/.fasm/composites/");
		worldMapPath   = FileUtils.getActualPath(basePath + "/.fasm/worldMap/");
		
		logger = LoggerFactory.getLogger(FileSystemAssetManager.class);
		
		imageFiles       = new HashMap();
		spriteLayerImages = new HashMap();
		imageHashes       = new HashMap();
		compositeFiles   = new HashMap();
		
		serverSideOnlyImages = new ArrayList();
		
		JSONObject      props;
		InputStream     imageInStream  = null;
		
		// This local set shadows the imageHashes field, so the loop reaches the field through
		// this.imageHashes.
		Set<String> imageHashes = manifest.listManifestEntries("IMG");
		int c = 0;
		// These are progress checkpoints at a quarter, a half and three quarters of the entries.
		// With 100 entries they are {25,50,75}, and at c=25 the report is 0.30 + 0.25 × 0.10 =
		// 0.325. With 2 entries they are {0,1,0}, so the report fires on both iterations.
		int[] status = new int[]{ (imageHashes.size() / 4), (imageHashes.size() / 2), ((imageHashes.size() / 4) * 3) };
		
		for(String imageHash : imageHashes) {
			if(c == status[0] || c == status[1] || c == status[2]) {
				Server.sendStartupProgressUpdate( 0.30 + ( ((double)c / (double)imageHashes.size()) * 0.10 ),null);
			}
			
			c++;
			
			try {
				// Only entries whose props mark spriteLayerImage true are loaded. A non-boolean
				// value makes getBoolean throw JSONException, and the outer catch skips that entry
				// silently.
				if((props = manifest.getProps("IMG",imageHash)) != null && props.has("spriteLayerImage") && props.getBoolean("spriteLayerImage")) {
					String imageName = manifest.getManifestEntry("IMG",imageHash);
					boolean sortByHue = (props.has("sortByHue") && props.getBoolean("sortByHue"));
					
					try {
						// A second hash naming an already registered image only maps that hash to
						// the existing name.
						if(spriteLayerImages.containsKey(imageName)) {
							logger.info("Successfully loaded cached image asset '{}': {}",new Object[]{imageHash,imageName});
							
							this.imageHashes.put(imageHash,imageName);
							continue;
						} else {
							String httpRelative = FileUtils.resourceToPath(imageName + ".png");
							
							File fsLocation = new File(cachePath + imageName);
							
							// An existing cache file is reused as-is, without reading the
							// classpath resource again.
							if(!fsLocation.exists()) {
								// Find the image to be processed, and store it as a cache member
								imageInStream = AssetServer.class.getResourceAsStream("/" + httpRelative);
								
								// A missing resource gives a null stream, and ImageIO.read then
								// throws. An unreadable image gives a null image, and
								// ImageIO.write then throws. In both cases the catch below leaves
								// the entry unregistered.
								ImageIO.write(ImageIO.read(imageInStream),"png",fsLocation);
							}
							
							serverSideOnlyImages.add(httpRelative);
							
							this.imageFiles.put(imageName /* cache key */,fsLocation);
							this.spriteLayerImages.put(
									imageName /* cache key */,
									new SpriteLayerImage(imageName,sortByHue));
							this.imageHashes.put(imageHash,imageName);
							
							logger.info("Successfully loaded image asset '{}': {}",new Object[]{imageHash,imageName});
						}
					} catch(Exception e) {
						// The hash stays unmapped, so getSpriteLayerImage returns null for it.
						logger.debug("Error loading image asset: '{}': {}",new Object[]{imageHash,imageName});
						
						// We couldn't load it as an image, move on
					}
				}
			} catch(JSONException e) {
				
			}
		}
		
		// Load up any existing composite images
		for(File compositeImage : (new File(this.compositesPath)).listFiles(new HashFilenameFilter(this))) {
			// Only names of 32 lowercase hex characters pass the filter, so files written by
			// setCompositeImage are found again after a restart.
			this.compositeFiles.put(
					compositeImage.getName(),
					compositeImage);
		}
	}
	
	/**
	 * Returns null on any failure, including a null file, so unknown names and hashes yield null.
	 */
	private static BufferedImage readImage(File imageFile) {
		try {
			return ImageIO.read(imageFile);
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public BufferedImage getCachedImage(String imageName) {
		// The key is the image name, not the manifest hash.
		return readImage((File)this.imageFiles.get(imageName));
	}
	
	@Override
	public SpriteLayerImage getSpriteLayerImage(String imageHash) {
		// The lookup has two steps. An unknown hash gives a null name, and HashMap.get(null) then
		// returns null.
		return (SpriteLayerImage)this.spriteLayerImages.get(this.imageHashes.get(imageHash));
	}
	
	@Override
	public boolean isServerSideOnly(String imageResourceLocation) {
		// Accepts either a full resource path ending in .png or a bare image name, which is
		// converted the same way as in init.
		if(!imageResourceLocation.endsWith(".png")) {
			imageResourceLocation = FileUtils.resourceToPath(imageResourceLocation + ".png");
		}
		
		return serverSideOnlyImages.contains(imageResourceLocation);
	}
	
	@Override
	public boolean hasCompositeImage(String compositeHash) {
		return this.compositeFiles.containsKey(compositeHash);
	}
	
	@Override
	public BufferedImage getCompositeImage(String compositeHash) {
		return readImage((File)this.compositeFiles.get(compositeHash));
	}
	
	@Override
	public void setCompositeImage(
			String compositeHash,
			BufferedImage compositeImage) {
		
		File compFile = new File(this.compositesPath + compositeHash);
		
		try {
			ImageIO.write(compositeImage,"png",compFile);
		} catch(Exception e) {
			
		}
		
		// The map is updated after the write, so hasCompositeImage sees the new hash right away.
		this.compositeFiles.put(compositeHash,compFile);
	}
	
	@Override
	public int purgeUnusedCompositeImages() {
		// File-based composites are never purged
		return 0;
	}

	@Override
	public BufferedImage getWorldMapLayer(String layerName) {
		File layerDestination = null;
		
		// The file must exist and its canonical path must lie inside the worldMap folder. A
		// layerName such as "../x" resolves outside that folder and returns null.
		if((layerDestination = new File(this.worldMapPath + layerName)).exists() && isInsideDirectory(new File(this.worldMapPath),layerDestination)) {
			try {
				return ImageIO.read(layerDestination);
			} catch (IOException e) {
				
			}
		}
		
		return null;
	}
	
	/**
	 * The appended separator keeps a sibling such as ".../worldMapOld/x" from matching
	 * ".../worldMap". Canonical paths resolve ".." segments, and an IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File directory,File file) {
		try {
			String basePath = directory.getCanonicalPath();
			
			if(!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void worldMapUpdated(String layer) {
		// The layer name picks the image source. Politics is used only when the world has politics
		// and the overworld instance id is 0. For an unknown layer nothing is written, and any
		// exception leaves the previous file in place.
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
			
			if(mapImage != null) {
				ImageIO.write(mapImage,"png",new File(this.worldMapPath + layer));
			}
		} catch(Exception e) {
			
		}
	}
}
