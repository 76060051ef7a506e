/*
 * Provides the shared setup and configuration access for world generators. A JSON resource named
 * after the concrete class is loaded once as the default configuration. Its static etc entries,
 * plus those of other mods' generators, become EtcConfig descriptors that checkEtc uses to create
 * or merge files under the world's etc directory. The world config map is built on first read from
 * world.cfg, or from the defaults overlaid with the supplied configuration when that file is
 * absent, and stays cached; the typed property getters parse its string values and fall back to a
 * default. The world id must be set first, because getWorldId throws while it is null, and
 * setConfiguration only has an effect if it is called before the cache is first built.
 */
package net.elvolin.server.worldgen;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.Server;
import net.elvolin.server.EtcConfig;
import net.elvolin.server.PropertyDefinition;
import net.elvolin.server.mod.ServerMod;
import net.elvolin.server.mod.ServerModCache;
import net.elvolin.server.worldgen.ex.WorldConfigurationException;
import net.elvolin.server.worldgen.ex.WorldIdNotSetException;
import net.elvolin.state.World;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class BaseWorldGen.
 */
public abstract class BaseWorldGen implements IWorldGen {

	/** The Constant LOGGER. */
	protected static final Logger LOGGER = LoggerFactory.getLogger(BaseWorldGen.class);
	
	/** The world id. */
	private String worldId = null;
	
	/** The world config cache. */
	private Map   worldConfigCache = null;
	
	/** The configuration. */
	private JSONObject configuration = null;
	
	/** The default configuration. */
	private JSONObject defaultConfiguration = null;
	
	/** The etc configs. */
	private List<EtcConfig> etcConfigs = new ArrayList<EtcConfig>();
	
	/** The world generators whose etc entries were already collected. */
	private List visitedWorldGens = new ArrayList();
	
	/** The logged property keys. */
	private static List loggedPropertyKeys = new ArrayList();
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#setConfiguration(org.json.JSONObject)
	 */
	@Override
	public void setConfiguration(JSONObject configuration) {
		// Read only by getWorldConfig while it builds its cache, so a configuration set after the
		// first read of the world config is ignored.
		this.configuration = configuration;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#setWorldId(java.lang.String)
	 */
	@Override
	public void setWorldId(String id) {
		// Every path and both caches depend on this id; the cached world config and default
		// configuration are not cleared when it changes.
		worldId = id;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#generateWorld()
	 */
	@Override
	public void generateWorld() {
		// Runs only the shared setup: load the defaults once, create the world structure if the
		// world is not yet populated, then sync etc files.
		setDefaultConfiguration();
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#configureWorld()
	 */
	@Override
	public void configureWorld() {
		setDefaultConfiguration();
		
		try {			
			LOGGER.info("Updating world configuration.");
			
			// On a fresh world this cached map already holds the defaults overlaid with the
			// supplied configuration, built by createInitialWorldStructure during
			// setDefaultConfiguration.
			Map worldConfig = getWorldConfig();
			
			FileUtils.writeLTESeparatedValues(getWorldId() + "/world.cfg", worldConfig);
		} catch(Exception e) {
			// sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
			// checked exception reaches callers without being declared.
			throw sneakyThrow(new WorldConfigurationException(e));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#worldInit()
	 */
	@Override
	public void worldInit() {
		setDefaultConfiguration();
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#initSubsystemData(java.lang.String)
	 */
	@Override
	public void initSubsystemData(String jarClass) {
		// With a null resourcePath and useEct false, the target lies under the subsystems
		// directory, and the resource is looked up by jarClass alone, with no package prefix.
		checkForEtcFileAndCreateDefaultIfMissing(null, jarClass);
	}
	
	/**
	 * Gets the configuration.
	 *
	 * @return the configuration
	 */
	public JSONObject getConfiguration() {
		return configuration;
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfiguration()
	 */
	@Override
	public JSONObject getWorldConfiguration() throws WorldConfigurationException, WorldIdNotSetException {
		if(getWorldId() == null) {
			throw new WorldIdNotSetException();
		}
		
		setDefaultConfiguration();
		
		try {
			// Read straight from disk, not through the cache, so the result reflects the file's
			// current contents.
			Map map = FileUtils.getLTEQSeparatedMap(getWorldId() + "/world.cfg");
			
			// Reparsing the text gives a deep copy, so the value edits below never touch the
			// cached default configuration.
			JSONObject worldConfigurationConfigWrapper = new JSONObject(defaultConfiguration.toString());
			
			// If the defaults lack configurable.world.cfg, this throws, and the error is wrapped
			// in WorldConfigurationException below.
			JSONArray worldConfigurationConfig = worldConfigurationConfigWrapper.getJSONObject("configurable").getJSONArray("world.cfg");
			
			List newKeys = new ArrayList();
			
			// Example: defaults [{key:a,value:1}] and file {a:2,b:3} give entry a the value 2, and
			// b is appended afterwards as {key:b,value:3}.
			for(Object key : map.keySet()) {
				boolean found = false;
				
				for(int i = 0; i < worldConfigurationConfig.length(); i++) {
					if(key.equals(worldConfigurationConfig.getJSONObject(i).getString("key"))) {
						worldConfigurationConfig.getJSONObject(i).put("value", map.get(key));
						found = true;
						break;
					}
				}
				
				if(!found) {
					newKeys.add(key);
				}
			}
			
			for(Object newKey : newKeys) {
				JSONObject json = new JSONObject();
				
				json.put("key", newKey);
				json.put("value", map.get(newKey));
				worldConfigurationConfig.put(json);
			}
			
			// the world.gen entry is left out of the returned configuration:
			
			for(int i = 0; i < worldConfigurationConfig.length(); i++) {
				// Only the first world.gen entry is removed; the break also prevents iterating
				// over shifted indices.
				if("world.gen".equals(worldConfigurationConfig.getJSONObject(i).getString("key"))) {
					worldConfigurationConfig.remove(i);
					break;
				}
			}
			
			return worldConfigurationConfigWrapper;
		} catch(Exception e) {
			throw new WorldConfigurationException(e);
		}
	}
	
	/**
	 * Gets the world id.
	 *
	 * @return the world id
	 */
	@Override
	public String getWorldId() {
		// The exception goes out through sneakyThrow, so it reaches callers even though this
		// method does not declare it.
		if(worldId == null) {
			throw sneakyThrow(new WorldIdNotSetException());
		}
		
		return worldId;
	}
	
	/**
	 * Gets the etc path.
	 *
	 * @return the etc path
	 */
	@Override
	public String getEtcPath() {
		// Returns a path relative to the world; FileUtils.getActualPath turns it into a filesystem
		// location. For example, id w1 gives w1/etc/.
		return getWorldId() + "/etc/";
	}
	
	/**
	 * Gets the subsystem config path.
	 *
	 * @return the subsystem config path
	 */
	@Override
	public String getSubsystemConfigPath() {
		return getWorldId() + "/etc/subsystems/";
	}
	
	/**
	 * Gets the instance path.
	 *
	 * @param instanceId the instance id
	 * @param relativePath the relative path
	 * @return the instance path
	 */
	@Override
	public String getInstancePath(long instanceId, String relativePath) {
		// For example, id w1 with getInstancePath(7, "map.json") gives
		// w1/etc/instances/7/map.json.
		return getEtcPath() + "instances/" + instanceId + "/" + relativePath;
	}
	
	/**
	 * Gets the world config.
	 *
	 * @return the world config
	 */
	@Override
	public Map getWorldConfig() {
		// Built once and never invalidated here, so later changes to world.cfg or to the
		// configuration field are not seen by callers of this method.
		if(worldConfigCache == null) {
			Map worldConfig = new HashMap();
			
			try {
				// An existing world.cfg wins entirely; the defaults and the supplied configuration
				// are used only when no file exists.
				if(FileUtils.fileExists(getWorldId() + "/world.cfg")) {
					worldConfig = FileUtils.getLTEQSeparatedMap(getWorldId() + "/world.cfg");
				} else {
					if(defaultConfiguration != null) {
						JSONArray wConfig = null;
						
						// A configurable world.cfg array is preferred; the static one is used only
						// when no configurable one exists.
						if(defaultConfiguration.has("configurable") && defaultConfiguration.getJSONObject("configurable").has("world.cfg")) {
							wConfig = defaultConfiguration.getJSONObject("configurable").getJSONArray("world.cfg");
						} else if(defaultConfiguration.has("static") && defaultConfiguration.getJSONObject("static").has("world.cfg")) {
							wConfig = defaultConfiguration.getJSONObject("static").getJSONArray("world.cfg");
						}
						
						if(wConfig != null) {
							FileUtils.JSONArrayToSimpleMap("key", "value", wConfig, worldConfig);
						}
					}
					
					// Applied after the defaults, so supplied keys override default keys of the
					// same name.
					if(configuration != null && configuration.has("world.cfg")) {
						FileUtils.JSONObjectToSimpleMap(configuration.getJSONObject("world.cfg"), worldConfig);
					}
				}
			} catch(Exception e) {}
			
			// Any exception above is swallowed, and whatever the map held at that point is cached.
			worldConfigCache = worldConfig;
		}
		
		return worldConfigCache;
	}
	
	/**
	 * Sets the default configuration.
	 */
	protected void setDefaultConfiguration() {
		if(defaultConfiguration == null) {
			// The resource name comes from the class name, for example net.x.MyGen becomes
			// net/x/MyGen.json; it is loaded only once per instance.
			defaultConfiguration = FileUtils.getJSONObject(
					FileUtils.resourceAsStream(
							getClass().getCanonicalName().replace(".", "/") + ".json"));
			
			// Runs only alongside the first load, so etcConfigs is filled only once per instance.
			collectEtcConfigs(defaultConfiguration);
		}
		
		// Failures while creating the structure are swallowed, so setup continues to the etc check
		// either way.
		if(!World.worldExistsAndIsPopulated(getWorldId())) {
			try {
				createInitialWorldStructure();
			} catch(Exception e) {}
		}
		
		try {
			// Unlike the default load, this runs on every call, so missing etc files are recreated
			// each time setup runs.
			checkEtc();
		} catch(Exception e) {}
	}
	
	/**
	 * Collect etc configs.
	 *
	 * @param configuration the configuration
	 */
	private void collectEtcConfigs(JSONObject configuration) {
		try {
			if(configuration != null && configuration.has("static")) {
				// String entries pull in the etc entries of other mods' generators; object entries
				// become EtcConfig descriptors directly.
				JSONArray staticObj = configuration.getJSONObject("static").getJSONArray("etc");
				
				for(int i = 0; i < staticObj.length(); i++) {
					if(staticObj.get(i) instanceof String) {
						// The server's mod cache is preferred, and WorldGenerator's cache is used
						// only when the server has none.
						ServerModCache cache = Server.getServerModCache() == null ? WorldGenerator.getServerModCache() : Server.getServerModCache();
						
						if(cache != null) {
							for(ServerMod mod : cache.listServerMods()) {
								// Recursion skips this class itself and any generator already
								// visited, so each generator is collected at most once.
								if(mod.getWorldGen() != null && !mod.getWorldGen().equals(getClass().getCanonicalName()) && !visitedWorldGens.contains(mod.getWorldGen())) {
									// Marked before recursing, so mods that refer to each other's
									// generators cannot recurse without end.
									visitedWorldGens.add(mod.getWorldGen());
									collectEtcConfigs(cache.getWorldGenConfiguration(mod.getWorldGen()));
								}
							}
						}
					} else {
						etcConfigs.add(new EtcConfig(staticObj.getJSONObject(i)));
					}
				}
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Creates the initial world structure.
	 */
	protected void createInitialWorldStructure() {
		try {
			// Creates the world directory with mkdirs, parents included, so the mkdir calls in
			// checkEtc have a parent to work in.
			File file = new File(FileUtils.getActualPath(getWorldId()));
			
			if(!file.exists()) {
				LOGGER.info("World file doesn't exist. Creating default at SERVER_ROOT_PATH/{}.", getWorldId());
				file.mkdirs();
			}
			
			file = new File(FileUtils.getActualPath(getWorldId() + "/world.cfg"));
			
			if(file.exists()) {
				LOGGER.info("World configuration already exists.");
			} else {
				LOGGER.info("Generating default world configuration.");
				
				// No world.cfg exists at this point, so the map is built and cached from the
				// defaults and the supplied configuration.
				Map worldConfig = getWorldConfig();
				
				file = new File(FileUtils.getActualPath(getWorldId() + "/world.cfg"));
				file.createNewFile();

				FileUtils.writeLTESeparatedValues(getWorldId() + "/world.cfg", worldConfig);
			}
		} catch(Exception e) {
			LOGGER.error("Error creating default world structure: {}. Exiting now." + e);
		}
	}
	
	/**
	 * Check for etc file and create default if missing.
	 *
	 * @param resourcePath the resource path
	 * @param path the path
	 */
	protected void checkForEtcFileAndCreateDefaultIfMissing(String resourcePath, String path) {
		// useEct false places the file under the subsystems directory rather than etc.
		checkForEtcFileAndCreateDefaultIfMissing(resourcePath, path, false);
	}

	/**
	 * Check etc.
	 */
	protected void checkEtc() {
		File etc = new File(FileUtils.getActualPath(getEtcPath()));
		File players = new File(FileUtils.getActualPath(getWorldId() + "/players"));

		// Maps each content path to whether this pass created it (true) or found it already
		// present (false).
		Map perFileName = new HashMap();

		if(!etc.exists()) {
			// mkdir does not create parents, so this relies on the world directory already
			// existing.
			etc.mkdir();
		}

		if(!players.exists()) {
			players.mkdir();
		}

		for(EtcConfig etcConfig : etcConfigs) {
			for(String content : etcConfig.getContents()) {
				// Example: two descriptors both list items.json. If the first one created it, the
				// second is merged into it using its own handling. If items.json existed
				// beforehand, the second check finds the file present and leaves it unchanged.
				if(perFileName.containsKey(content) && Boolean.TRUE.equals(perFileName.get(content))) {
					handleMergeWithExisting(etcConfig.getPath(), content, etcConfig.getContentHandling(content), true);
				} else {
					perFileName.put(content, checkForEtcFileAndCreateDefaultIfMissing(etcConfig.getPath(), content, true));
				}
			}
		}
	}

	/**
	 * Handle merge with existing.
	 *
	 * @param resourcePath the resource path
	 * @param path the path
	 * @param contentHandling the content handling
	 * @param useEct the use ect
	 */
	protected void handleMergeWithExisting(String resourcePath, String path, int contentHandling, boolean useEct) {
		// useEct chooses the etc directory; otherwise the subsystems directory is used.
		File file = new File(FileUtils.getActualPath((useEct ? getEtcPath() : getSubsystemConfigPath()) + path));

		// Acts only on an existing file; a missing file is left to
		// checkForEtcFileAndCreateDefaultIfMissing.
		if(file.exists()) {
			LOGGER.info("Config file: etc/{} exists. {} using resource {}.", new String[] {path, EtcConfig.getContentHandlingString(contentHandling), resourcePath + "." + path});

			try {
				// Handling 1 merges the resource into the file; any other value overwrites the
				// file with the resource.
				switch(contentHandling) {
					// merge the resource into the existing file
					case 1 : 
						if(path.endsWith(".json")) {
							// The resource path turns dots into slashes, for example resourcePath
							// net.x.etc with items.json gives net/x/etc/items.json.
							Object resourceObject = FileUtils.getJSON(FileUtils.resourceAsStream((useEct ? resourcePath.replace('.', '/') + "/" : "") + path));
							Object existingObject = null;

							if(resourceObject instanceof JSONObject) {
								JSONObject resourceJsonObject = JSONObject.class.cast(resourceObject);
								existingObject        = FileUtils.getJSONObject(getEtcPath() + path);

								for(int i = 0; i < resourceJsonObject.names().length(); i++) {
									// For each top-level key, a value whose merge.remove is true
									// deletes that key from the existing object; any other value
									// replaces or adds it.
									if(resourceJsonObject.getJSONObject(resourceJsonObject.names().getString(i)).has("merge.remove") && 
											!resourceJsonObject.getJSONObject(resourceJsonObject.names().getString(i)).isNull("merge.remove") && 
												resourceJsonObject.getJSONObject(resourceJsonObject.names().getString(i)).getBoolean("merge.remove")) {
										((JSONObject)existingObject).remove(resourceJsonObject.names().getString(i));
									} else {
										((JSONObject)existingObject).put(resourceJsonObject.names().getString(i), resourceJsonObject.get(resourceJsonObject.names().getString(i)));
									}
								}
							} else {
								JSONArray resourceJsonArray = JSONArray.class.cast(resourceObject);
								existingObject              = FileUtils.getJSONArray(getEtcPath() + path);

								for(int i = 0; i < resourceJsonArray.length(); i++) {
									// An element with merge.remove true deletes the first existing
									// element whose field named by merge.identifier.key equals
									// merge.identifier, for example key id with identifier sword;
									// any other element is appended.
									if(resourceJsonArray.get(i) instanceof JSONObject && 
											resourceJsonArray.getJSONObject(i).has("merge.remove") && 
												!resourceJsonArray.getJSONObject(i).isNull("merge.remove") && 
													resourceJsonArray.getJSONObject(i).getBoolean("merge.remove")) {
										for(int j = 0; j < JSONArray.class.cast(existingObject).length(); j++) {
											if(resourceJsonArray.getJSONObject(i).getString("merge.identifier").equals(
													JSONArray.class.cast(existingObject).getJSONObject(j).getString(
															resourceJsonArray.getJSONObject(i).getString("merge.identifier.key")))) {
												JSONArray.class.cast(existingObject).remove(j);
												// Only the first match is removed, and the break
												// avoids reading shifted indices.
												break;
											}
										}
									} else {
										JSONArray.class.cast(existingObject).put(resourceJsonArray.get(i));
									}
								}
							}

							// Readable output is the default when world.cfg lacks
							// json.write.readable; otherwise the stored string is parsed as a
							// boolean.
							FileUtils.writeJSON((useEct ? getEtcPath() : getSubsystemConfigPath()) + path, existingObject, 
									getWorldConfig().containsKey("json.write.readable") ? 
											Boolean.parseBoolean((String)getWorldConfig().get("json.write.readable")) : true);
						}

						// With handling 1, files that are not JSON are left unchanged.
						break;
					default :
						if(path.endsWith(".json")) {
							FileUtils.writeJSON((useEct ? getEtcPath() : getSubsystemConfigPath()) + path, 
									FileUtils.getJSON(
											FileUtils.resourceAsStream((useEct ? resourcePath.replace('.', '/') + "/" : "") + path)), 
											getWorldConfig().containsKey("json.write.readable") ? 
													Boolean.parseBoolean((String)getWorldConfig().get("json.write.readable")) : true);
						} else {
							FileUtils.writeFile((useEct ? getEtcPath() : getSubsystemConfigPath()) + path, 
									FileUtils.resourceAsStream((useEct ? resourcePath.replace('.', '/') + "/" : "") + path));
						}

						break;
				}	
			} catch(Exception e) {
				// The file is deleted on any failure, so the next checkEtc finds it missing and
				// recreates it from the resource.
				file.delete();
			}
		}
	}
	
	/**
	 * Check for etc file and create default if missing.
	 *
	 * @param resourcePath the resource path
	 * @param path the path
	 * @param useEct the use ect
	 * @return true, if successful
	 */
	protected boolean checkForEtcFileAndCreateDefaultIfMissing(String resourcePath, String path, boolean useEct) {
		try {
			File file = new File(FileUtils.getActualPath((useEct ? getEtcPath() : getSubsystemConfigPath()) + path));

			if(!file.exists()) {
				// A path without a dot is treated as a directory and only created.
				if(!path.contains(".")) {
					file.mkdirs();
				} else {
					if(path.contains("/") && !file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					// An empty file is created first; if filling it fails, the catch deletes it so
					// a later run retries.
					file.createNewFile();

					LOGGER.info("Config file: etc/{} doesn't exist. Creating default using resource {}.", path, resourcePath + "." +path);

					try {
						if(path.endsWith(".json")) {
							FileUtils.writeJSON((useEct ? getEtcPath() : getSubsystemConfigPath()) + path, 
									FileUtils.getJSON(
											FileUtils.resourceAsStream((useEct ? resourcePath.replace('.', '/') + "/" : "") + path)), 
											getWorldConfig().containsKey("json.write.readable") ? 
													Boolean.parseBoolean((String)getWorldConfig().get("json.write.readable")) : true);
						} else {
							FileUtils.writeFile((useEct ? getEtcPath() : getSubsystemConfigPath()) + path, 
									FileUtils.resourceAsStream((useEct ? resourcePath.replace('.', '/') + "/" : "") + path));
						}
					} catch(Exception e) {
						file.delete();
					}
				}

				// Returns true whenever something was absent, including a created directory and a
				// failed write that deleted the file again.
				return true;
			}

			return false;
		} catch(Throwable t) {
			// Any throwable, checked exceptions included, is rethrown unchanged without being
			// declared.
			throw sneakyThrow(t);
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String)
	 */
	@Override
	public Object getWorldConfigProperty(String key) {
		if(getWorldConfig().containsKey(key)) {
			// The logged-key list is static, so each key is logged at most once for all instances.
			if(!loggedPropertyKeys.contains(key)) {
				LOGGER.info("World config property {} present. Using supplied value: {}", key, getWorldConfig().get(key));
				
				loggedPropertyKeys.add(key);
			}
			
			return getWorldConfig().get(key);
		} else {
			String defaultValue = null;
			
			// The default comes from the world property definitions registered with the server;
			// null when none has this key.
			for(PropertyDefinition pd : Server.listRegisteredWorldProperties()) {
				if(pd.getKey().equals(key)) {
					defaultValue = pd.getDefaultValue();
					break;
				}
			}
			
			if(!loggedPropertyKeys.contains(key)) {
				LOGGER.info("World config property {} not present. Using default value: {}", key, defaultValue);
				
				loggedPropertyKeys.add(key);
			}
			
			return defaultValue;
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public String getWorldConfigProperty(String key, String defaultValue) {
		if(getWorldConfig().containsKey(key)) {
			if(!loggedPropertyKeys.contains(key)) {
				LOGGER.info("World config property {} present. Using supplied value: {}", key, getWorldConfig().get(key));
				
				loggedPropertyKeys.add(key);
			}
			
			return (String)getWorldConfig().get(key);
		} else {
			if(!loggedPropertyKeys.contains(key)) {
				LOGGER.info("World config property {} not present. Using default value: {}", key, defaultValue);
				
				loggedPropertyKeys.add(key);
			}
			
			return defaultValue;
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String, boolean)
	 */
	@Override
	public boolean getWorldConfigProperty(String key, boolean defaultValue) {
		// The default is turned into a string and parsed back, so an absent key returns the given
		// default.
		String result = getWorldConfigProperty(key, String.valueOf(defaultValue));
		
		try {
			// Boolean.parseBoolean does not throw; any text other than true, in any case, gives
			// false.
			return Boolean.parseBoolean(result);
		} catch(Exception e) {
			LOGGER.info("World config property {} is not a valid boolean value. Using default value: {}", key, defaultValue);
			
			return defaultValue;
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String, float)
	 */
	@Override
	public float getWorldConfigProperty(String key, float defaultValue) {
		String result = getWorldConfigProperty(key, String.valueOf(defaultValue));

		try {
			// Text that is not a float, such as 1.5x, falls back to the default and is logged.
			return Float.parseFloat(result);
		} catch (Exception e) {
			LOGGER.info("World config property {} is not a valid float value. Using default value: {}", key, defaultValue);
			
			return defaultValue;
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String, double)
	 */
	@Override
	public double getWorldConfigProperty(String key, double defaultValue) {
		String result = getWorldConfigProperty(key, String.valueOf(defaultValue));

		try {
			return Double.parseDouble(result);
		} catch (Exception e) {
			LOGGER.info("World config property {} is not a valid double value. Using default value: {}", key, defaultValue);
			
			return defaultValue;
		}
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String, byte)
	 */
	@Override
	public byte getWorldConfigProperty(String key, byte defaultValue) {
		String result = getWorldConfigProperty(key, String.valueOf(defaultValue));

		try {
			// Out-of-range text also fails, for example 200 cannot be parsed as a byte, so the
			// default is returned.
			return Byte.parseByte(result);
		} catch (Exception e) {
			LOGGER.info("World config property {} is not a valid byte value. Using default value: {}", key, defaultValue);
			
			return defaultValue;
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String, short)
	 */
	@Override
	public short getWorldConfigProperty(String key, short defaultValue) {
		String result = getWorldConfigProperty(key, String.valueOf(defaultValue));

		try {
			return Short.parseShort(result);
		} catch (Exception e) {
			LOGGER.info("World config property {} is not a valid short value. Using default value: {}", key, defaultValue);
			
			return defaultValue;
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String, int)
	 */
	@Override
	public int getWorldConfigProperty(String key, int defaultValue) {
		String result = getWorldConfigProperty(key, String.valueOf(defaultValue));
		
		try {
			// For example, text 12 gives 12, while 12.0 fails Integer.parseInt and returns the
			// default.
			return Integer.parseInt(result);
		} catch (Exception e) {
			LOGGER.info("World config property {} is not a valid integer value. Using default value: {}", key, defaultValue);
			
			return defaultValue;
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.server.worldgen.IWorldGen#getWorldConfigProperty(java.lang.String, long)
	 */
	@Override
	public long getWorldConfigProperty(String key, long defaultValue) {
		String result = getWorldConfigProperty(key, String.valueOf(defaultValue));
		
		try {
			// Text outside the long range makes Long.parseLong throw, so the default is returned.
			return Long.parseLong(result);
		} catch (Exception e) {
			LOGGER.info("World config property {} is not a valid long value. Using default value: {}", key, defaultValue);
			
			return defaultValue;
		}
	}

	/**
	 * Rethrows the given throwable without requiring it to be declared.
	 *
	 * @param thrown the throwable to rethrow
	 * @return never returns normally
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// With generic type erasure the cast is unchecked at run time, so any throwable, checked
		// ones included, propagates as it is.
		throw (T) thrown;
	}

}
