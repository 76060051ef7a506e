/*
 * Loads one server mod from its jar and exposes the settings read from the server.mod.json bundled
 * inside it. The constructor loads the mod jar first and then reads the descriptor as a resource.
 * It next fetches and loads any prerequisite library jars, registers declared subsystems on the
 * current world, and finally hands the descriptor to fromJSONObject, which fills the fields. The
 * getters return the live lists and objects rather than copies, so callers share that state with
 * the mod.
 */
package net.elvolin.server.mod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.server.PropertyDefinition;
import net.elvolin.state.State;
import net.elvolin.state.compendium.Codex;
import net.elvolin.util.FileUtils;
import net.elvolin.util.credit.Credit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMod implements JSONObjectSerializable {
	
	private	Logger						logger;
	
	/**
	 * Mod id, also the jar's base name and, with dots turned into slashes, the folder holding
	 * server.mod.json.
	 */
	private	String						modId;
	private	String						name;
	private	String						version;
	private	String						artifact;
	private	String						description;
	/**
	 * Generator class name from the world.gen key, or null. ServerModCache keys generator jars by
	 * this value.
	 */
	private	String						worldGen;
	private	List<String>				commands;
	private	List<String>				restHandlers;
	private	List<Codex>					codices;
	private	List<String>				consoleParameterFilters;
	private	List<PropertyDefinition>	registeredServerProperties;
	private	List<PropertyDefinition>	registeredWorldProperties;
	private	Map<String,Class<?>>		mergeStrategies;
	private	JSONObject					manifest;
	/**
	 * Non-null once fromJSONObject has run.
	 */
	private	JSONObject					etc;
	private	List<String>				mergeEtc;
	private	List<String>				overwriteEtc;
	/**
	 * Stays null unless the descriptor has a credits key, which is what hasCredits tests.
	 */
	private	List<Credit>				credits;
	private	List<String>				clientCommandRestHandlers;
	
	public ServerMod(String id) {
		super();
		
		modId	=	id;
		
		logger	=	LoggerFactory.getLogger(ServerMod.class);
		
		try {
			logger.info(FileUtils.getActualPath(State.getServerModPath() + this.getId() + ".jar",true));
			
			// Loading the jar comes first because the descriptor below is read as a resource. For
			// example, id a.b.c is read from a/b/c/server.mod.json.
			FileUtils.loadJar(this.getServerModFilePath());
			
			JSONObject	serverMod = FileUtils.getJSONObject(
										FileUtils.resourceAsStream(
											id.replace(".", "/") + "/server.mod.json"
										)
									);
			
			JSONObject	prereqs;
			
			// Each lib entry needs jar and name keys. Its url is read only when the jar is absent
			// under the lib path.
			if(serverMod.has("prerequisites")) {
				if((prereqs = serverMod.getJSONObject("prerequisites")).has("libs")) {
					JSONArray	libs = prereqs.getJSONArray("libs");
					
					for(int x = 0; x < libs.length(); x++) {
						JSONObject	lib = libs.getJSONObject(x);
						
						File		jar;
						
						// A library already present under the lib path is reused, and only a
						// missing one is downloaded.
						if(!(jar = new File(State.getLibPath() + lib.getString("jar"))).exists()) {
							logger.info(
									"Server Mod '{}' requires a java library. Attempting to fetch and load: {}.",
									serverMod.getString("name"), lib.getString("name")
								);
							
							try {
								// The download goes to the temp dir first and is moved into place
								// afterward. A transfer that throws therefore never reaches the
								// move and leaves no file at the lib path.
								File		tmp = FileUtils.getTmpDir();
								
								ReadableByteChannel		rbc;
								FileOutputStream		fos;
								
								File dst = new File(tmp.getAbsolutePath() + "/" + lib.getString("jar"));
								
								logger.info("Downloading from {}.", lib.getString("url"));
								
								rbc = Channels.newChannel(
										new URL(lib.getString("url")).openStream());
								
								fos = new FileOutputStream(dst);
								// Passing Long.MAX_VALUE as the count copies until the blocking
								// stream ends.
								fos.getChannel().transferFrom( rbc, 0, Long.MAX_VALUE );
								fos.close();
								
								// mkdirs creates the lib directory on first use so that the move
								// has a destination.
								jar.getParentFile().mkdirs();
								Files.move(dst.toPath(), jar.toPath());
								
								logger.info("Lib {} downloaded!", lib.getString("name"));
								
							} catch(Exception ex) {
								logger.error("Lib {} not downloaded!", lib.getString("name"), ex);
								
								// Any download or move failure is logged and passed to the fatal
								// error handler.
								State.instance().getFatalErrorHandler().handleFatalError();
							}
						} else {
							logger.info(
									"Server Mod '{}' requires a java library. Attempting to load: {}.",
									serverMod.getString("name"), lib.getString("name")
								);
						}
						
						
						
						// Both branches reach this line, so each listed library is loaded whether
						// it was found or fetched.
						FileUtils.loadJar(State.getLibPath() + lib.getString("jar"));
						
						logger.info("Jar {} loaded!", lib.getString("jar"));
					}
				}
			}
			
			// Each subsystem entry maps a key to an impl name. These are set on the current world
			// before the descriptor fields are read.
			if(serverMod.has("subsystems")) {
				JSONArray	subsystems = serverMod.getJSONArray("subsystems");
				
				for(int i = 0; i < subsystems.length(); i++) {
					State.instance().getWorld().getSubsystems().setSubsystem(
						subsystems.getJSONObject(i).getString("key"), 
						subsystems.getJSONObject(i).getString("impl")
					);
				}
			}
			
			fromJSONObject(serverMod);
		} catch (IOException ex) {
			logger.error("Load of Mod: '{}' failed!", modId, ex);
		}
	}
	
	/**
	 * Same path the constructor logs: the jar named after the id in the server mod directory.
	 */
	public String getServerModFilePath() {
		return	FileUtils.getActualPath(State.getServerModPath() + this.getId() + ".jar",true);
	}
	
	/**
	 * True whenever the descriptor had a credits key, even if its array was empty.
	 */
	public 				boolean		hasCredits() {
		if(credits != null) {
			return	true;
		}
		
		return	false;
	}
	
	public 				List<Credit>					getCredits() {
		return	credits;
	}
	
	public				String						getId() {
		return	modId;
	}
	
	public				String						getName() {
		return	name;
	}
	
	public				String						getVersion() {
		return	version;
	}
	
	public				String						getArtifact() {
		return	artifact;
	}
	
	public				String						getDescription() {
		return	description;
	}
	
	/**
	 * This and the other list getters return the live list. After fromJSONObject has run, the list
	 * is empty rather than null when its key is absent.
	 */
	public final		Iterable<String>			listCommands() {
		return	commands;
	}
	
	public final		Iterable<String>			listRESTHandlers() {
		return	restHandlers;
	}
	
	public final		Iterable<String>			listClientCommmandRESTHandlers() {
		return	clientCommandRestHandlers;
	}
	
	public final		Iterable<Codex>				listCodices() {
		return	codices;
	}
	
	public final		Iterable<String>			listConsoleParameterFilters() {
		return	consoleParameterFilters;
	}

	public final Iterable<PropertyDefinition> listRegisteredServerProperties() {
		return	this.registeredServerProperties;
	}
	
	public final Iterable<PropertyDefinition> listRegisteredWorldProperties() {
		return	this.registeredWorldProperties;
	}
	
	public final Map<String,Class<?>>	getMergeStrategies() {
		return this.mergeStrategies;
	}
	
	public final String					getEtcPath() {
		return	null;
	}
	
	public final Iterable<String>		listMergeEtc() {
		return	this.mergeEtc;
	}
	
	public final Iterable<String>		listOverwiteEtc() {
		return	this.overwriteEtc;
	}

	public			String				getWorldGen() {
		return	worldGen;
	}
	
	public final		JSONObject					getManifest() {
		return	manifest;
	}
	
	public final		JSONObject					getEtc() {
		return	etc;
	}

	@Override
	public void fromJSONObject(JSONObject jsonObj) {
		commands								=	new ArrayList<String>();
		restHandlers							=	new ArrayList<String>();
		codices									=	new ArrayList<Codex>();
		registeredServerProperties				=	new ArrayList<PropertyDefinition>();
		registeredWorldProperties				=	new ArrayList<PropertyDefinition>();
		consoleParameterFilters					=	new ArrayList<String>();
		mergeStrategies							=	new HashMap<String,Class<?>>();
		
		this.mergeEtc							=	new ArrayList<String>();
		this.overwriteEtc						=	new ArrayList<String>();
		
		// These four keys are required, and getString throws when any of them is missing.
		this.name								=	jsonObj.getString("name");
		this.description						=	jsonObj.getString("description");
		this.version							=	jsonObj.getString("version");
		this.artifact							=	jsonObj.getString("artifact");
		
		// Null means the mod supplies no world generator, so ServerModCache records no generator
		// jar for it.
		this.worldGen							=	jsonObj.has("world.gen") ? jsonObj.getString("world.gen") : null;
		
		clientCommandRestHandlers				=	new ArrayList<String>();
				
		// credits is created only inside this branch, which keeps it null when the key is absent.
		if(jsonObj.has("credits")) {
			JSONArray 		arr	=	jsonObj.getJSONArray("credits");
			
			credits				=	new ArrayList<Credit>();
			
			for(int i	=	0; i < arr.length(); i++) {
				credits.add(new Credit(arr.getJSONObject(i)));
			}
		}
		
		// Each optional array below is copied in descriptor order. A missing key leaves its list
		// empty.
		if(jsonObj.has("commands")) {
			JSONArray		arr	=	jsonObj.getJSONArray("commands");
			
			for(int i	=	0; i < arr.length(); i++) {
				commands.add(arr.getString(i));
			}
		}
		
		if(jsonObj.has("restHandlers")) {
			JSONArray		arr	=	jsonObj.getJSONArray("restHandlers");
			
			for(int i	=	0; i < arr.length(); i++) {
				restHandlers.add(arr.getString(i));
			}
		}
		
		if(jsonObj.has("clientCommandRestHandlers")) {
			JSONArray		arr	=	jsonObj.getJSONArray("clientCommandRestHandlers");
			
			for(int i	=	0; i < arr.length(); i++) {
				clientCommandRestHandlers.add(arr.getString(i));
			}
		}
		
		// Each codex and property definition is built from its own JSON object. A non-object
		// element makes getJSONObject throw.
		if(jsonObj.has("codices")) {
			JSONArray		arr	=	jsonObj.getJSONArray("codices");
			
			for(int i	=	0; i < arr.length(); i++) {
				codices.add(new Codex(arr.getJSONObject(i)));
			}
		}
		
		if(jsonObj.has("consoleParameterFilters")) {
			JSONArray 		arr	=	jsonObj.getJSONArray("consoleParameterFilters");
			
			for(int i	=	0; i < arr.length(); i++) {
				consoleParameterFilters.add(arr.getString(i));
			}
		}
		
		if(jsonObj.has("registeredServerProperties")) {
			JSONArray 		arr	=	jsonObj.getJSONArray("registeredServerProperties");
			
			for(int i	=	0; i < arr.length(); i++) {
				registeredServerProperties.add(new PropertyDefinition(arr.getJSONObject(i)));
			}
		}
		
		if(jsonObj.has("registeredWorldProperties")) {
			JSONArray 		arr	=	jsonObj.getJSONArray("registeredWorldProperties");
			
			for(int i	=	0; i < arr.length(); i++) {
				registeredWorldProperties.add(new PropertyDefinition(arr.getJSONObject(i)));
			}
		}
		
		// When the key is absent, manifest keeps its previous value, which is initially null.
		if(jsonObj.has("manifest")) {
			manifest	=	jsonObj.getJSONObject("manifest");
		}
		
		// etc always ends up non-null, so callers can read it without a null check.
		if(jsonObj.has("etc")) {
			etc			=	jsonObj.getJSONObject("etc");
		} else {
			etc			=	new JSONObject();
		}
		
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}

}
