/*
 * Loads the server mods listed in server.mods.json from the mod directory and resolves world
 * generators from them. init scans the directory for jar files and builds a ServerMod for each one
 * whose base name is on the list. It also records the jar of any mod that names a world generator.
 * initActiveWorldGen picks a generator class from the world's world.cfg or from the server
 * default, and initWorldGen instantiates that class only if a loaded mod declared it.
 */
package net.elvolin.server.mod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import net.elvolin.Server;
import net.elvolin.server.worldgen.IWorldGen;
import net.elvolin.state.State;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerModCache {
	
	/**
	 * Loaded mods keyed by id. listServerMods iterates in HashMap order, not in list-file order.
	 */
	private Map<String,ServerMod>	mods;
	/**
	 * Maps a generator class name to its jar. Only the key set is consulted, as the allowed names
	 * for initWorldGen and getWorldGenConfiguration.
	 */
	private Map<String,JarFile>		worldGenJars;
	
	private Logger			logger;
	
	public ServerModCache() {
		super();
		
		logger			= LoggerFactory.getLogger(ServerModCache.class);
		
		mods			= new HashMap<String,ServerMod>();
		worldGenJars	= new HashMap<String,JarFile>();
	}
	
	public void					init() {
		File path	=	new File(FileUtils.getActualPath(State.getServerModPath(),true));
		
		List<String>	modsToLoad	=	loadServerModList();
		
		for(File jarFile: path.listFiles(new JarFileFilter())) {
			// Strips the four-character .jar suffix, so core.jar gives core.
			String	fileName	=	jarFile.getName().substring(0,jarFile.getName().length()-4); 
			
			// Jars not named in the list are ignored, and listed ids that have no jar are never
			// loaded.
			if(modsToLoad.contains(fileName)) {
				try {
					ServerMod mod	=	new ServerMod(fileName);
					
					mods.put(mod.getId(),mod);
					
					if(mod.getWorldGen() != null) {
						worldGenJars.put(mod.getWorldGen(),new JarFile(jarFile));
					}
					
					logger.info("Server Mod '({}) {} v{}' loaded.",mod.getName(),mod.getId(),mod.getVersion());
				} catch (Exception ex) {
					logger.error("Server Mod '{}' failed to load.",fileName,ex);
					
					// Any load failure, including a failure to open the JarFile, goes to the fatal
					// error handler.
					State.instance().getFatalErrorHandler().handleFatalError(ex);
				}
			}
		}
	}
	
	private	static final	List<String>	loadServerModList() {
		List<String>	retval	=	new ArrayList<String>();
		
		JSONArray	list	=	FileUtils.getJSONArray(State.getServerModPath() + "server.mods.json",true);
		
		// Entries that are not strings are skipped.
		for(int i=0;i<list.length();i++) {
			try {
				retval.add(list.getString(i));
			} catch (JSONException e) {}
		}
		
		return	retval;
	}
	
	public final Iterable<ServerMod>	listServerMods() {
		return	mods.values();
	}
	
	public IWorldGen			initActiveWorldGen(String worldId) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		IWorldGen			retval	=	null;

		if(FileUtils.fileExists(worldId + "/world.cfg")) {
			Map<String, String>	props = FileUtils.getLTEQSeparatedMap(worldId + "/world.cfg");
			
			if(props.containsKey("world.gen")) {
				retval	=	this.initWorldGen(props.get("world.gen"));
			}
		}
		
		// The fallback applies when world.cfg is missing or lacks world.gen. A world.gen naming an
		// undeclared class throws before this point instead of falling back.
		if(retval == null) {
			// The default class must also be declared by a loaded mod, or this call throws
			// ClassNotFoundException.
			retval	= initWorldGen(Server.getServerProperty("default.world.gen","net.elvolin.server.worldgen.defaults.DefaultWorldGen"));
		}
		
		retval.setWorldId(worldId);
		
		return	retval;
	}
	
	public IWorldGen			initWorldGen(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		if(worldGenJars.containsKey(name)) {
			
			return	(IWorldGen)ServerModCache.class.getClassLoader().loadClass(name).newInstance();
		}
		
		throw new ClassNotFoundException(name);
	}
	
	public JSONObject			getWorldGenConfiguration(String name) throws ClassNotFoundException {
		if(worldGenJars.containsKey(name)) {
			
			// Reads the class path with slashes plus .json, so a.b.Gen gives a/b/Gen.json.
			return FileUtils.getJSONObject(FileUtils.resourceAsStream(name.replace(".", "/") + ".json"));
		}
		
		throw new ClassNotFoundException(name);
	}
	
}
