/*
 * Updates the server jar and the installed server and world mod jars from remote sources, then
 * copies or merges each updated mod's etc JSON files into the worlds that use it. updateServer
 * checks each artifact; handleUpdate fetches the remote .ldn metadata, compares versions,
 * downloads to a temp directory and moves the file into place only when the MD5 matches. Mod
 * descriptors can register merge strategy classes from their own jar into the static map that init
 * fills and mergeWorldFiles reads by etc file name. Messages go through logUpdate, which opens a
 * timestamped log file on first use; update closes it at the end.
 */
package net.elvolin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import lombok.SneakyThrows;
import net.elvolin.server.merging.DialogueIdMergeStrategy;
import net.elvolin.server.merging.IEtcFileMergeStrategy;
import net.elvolin.server.merging.ItemIdMergeStrategy;
import net.elvolin.server.merging.NameMergeStrategy;
import net.elvolin.server.merging.QuestIdMergeStrategy;
import net.elvolin.server.merging.RecipeIdMergeStrategy;
import net.elvolin.server.merging.SimpleIdMergeStrategy;
import net.elvolin.server.merging.SimpleStringMergeStrategy;
import net.elvolin.server.merging.VendorIdMergeStrategy;
import net.elvolin.server.mod.JarFileFilter;
import net.elvolin.state.State;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactUpdater {
	private static final Logger log=LoggerFactory.getLogger(ArtifactUpdater.class);
	
	/**
	 * When true, each mod descriptor, with its id added, is passed to logUpdate with forceNoLog
	 * set, so it reaches the slf4j logger but not the update log file.
	 */
	protected static boolean LOG_MOD_DEFS=false;
	
	/**
	 * Opened by the first logUpdate call that writes to the file, and closed by update once all
	 * checks have run.
	 */
	private static PrintStream updateLog;
	
	/**
	 * Prefix for the update log file name; it is joined to the name directly, so it should end
	 * with a path separator.
	 */
	protected static String LOG_PATH="./";
	
	/**
	 * Maps a bare etc file name to the strategy used to merge it. init and registerMergeStrategies
	 * both fill it, and a later put for the same name replaces the earlier strategy.
	 */
	private static Map mergeStrategies=new HashMap();
	
	/**
	 * Must run before update, or merges find only strategies registered by mods. The first two
	 * strategy instances are each shared by every file name mapped to them.
	 */
	public static void init() {
		IEtcFileMergeStrategy mergeStrategy=new SimpleIdMergeStrategy();
		IEtcFileMergeStrategy simpleStringMergeStrategy=new SimpleStringMergeStrategy();
		
		mergeStrategies.put("achievementCategories.json",mergeStrategy);
		mergeStrategies.put("achievements.json",mergeStrategy);
		mergeStrategies.put("advancementCategories.json",mergeStrategy);
		mergeStrategies.put("advancements.json",mergeStrategy);
		mergeStrategies.put("areaOfEffectDefinitions.json",mergeStrategy);
		mergeStrategies.put("craftingDisciplines.json",mergeStrategy);
		mergeStrategies.put("modifiers.json",mergeStrategy);
		mergeStrategies.put("npcs.json",mergeStrategy);
		mergeStrategies.put("spellSchools.json",mergeStrategy);
		mergeStrategies.put("subsystems.json",mergeStrategy);
		
		mergeStrategies.put("behaviorStates.json",simpleStringMergeStrategy);
		mergeStrategies.put("commands.json",simpleStringMergeStrategy);
		mergeStrategies.put("consoleParameterFilters.json",simpleStringMergeStrategy);
		mergeStrategies.put("metrics.json",simpleStringMergeStrategy);
		mergeStrategies.put("mods.json",simpleStringMergeStrategy);
		mergeStrategies.put("restHandlers.json",simpleStringMergeStrategy);
		mergeStrategies.put("",simpleStringMergeStrategy);
		mergeStrategies.put("",simpleStringMergeStrategy);
		
		// Each of these files gets its own strategy instance rather than a shared one.
		mergeStrategies.put("dialogue.json",new DialogueIdMergeStrategy());
		mergeStrategies.put("items.json",new ItemIdMergeStrategy());
		mergeStrategies.put("defaultCharacterTemplates.json",new NameMergeStrategy());
		mergeStrategies.put("quests.json",new QuestIdMergeStrategy());
		mergeStrategies.put("recipes.json",new RecipeIdMergeStrategy());
		mergeStrategies.put("vendors.json",new VendorIdMergeStrategy());
	}

	/**
	 * All checks run before the log is closed, so every message from one run lands in the same
	 * file.
	 */
	public static void update() {
		updateServer();
		
		if(updateLog!=null) {
			updateLog.close();
		}
	}
	
	/**
	 * Each step swallows its own exceptions, so a failing jar does not stop the remaining checks.
	 * Server mods are processed before world mods.
	 */
	protected static void updateServer() {
		try {
			// The jar is located by file name on the class path; null means it was not started
			// from that jar.
			String serverJarPath=findJar("elvolin-server.jar");
			
			if(serverJarPath!=null) {
				// The bundled artifact.ldn resource supplies the local version and the remote
				// source for the server jar.
				updateArtifact("net/elvolin/state/artifact.ldn",serverJarPath);
			} else {
				log.info("Can't find 'elvolin-server.jar' to update.");
			}
		} catch(Exception e) {
			/*NOP*/
		}
		
		for(File temp : new File(State.getServerModPath()).listFiles(new JarFileFilter())) {
			try {
				// The mod id is the file name minus its four-character ".jar" suffix, e.g.
				// "foo.bar.jar" gives "foo.bar".
				updateServerMod(temp.getName().substring(0,temp.getName().length()-4),temp.getCanonicalPath());
			} catch(Exception e) {
				/*NOP*/
			}
		}
		
		for(File temp : new File(State.getWorldModPath()).listFiles(new JarFileFilter())) {
			try {
				updateMod(temp.getName().substring(0,temp.getName().length()-4),temp.getCanonicalPath());
			} catch(Exception e) {
				/*NOP*/
			}
		}
	}
	
	/**
	 * remoteSource is a class-path resource here, not a URL; its "version" and "artifact" entries
	 * become the local version and the remote location passed to handleUpdate.
	 */
	protected static void updateArtifact(String remoteSource,String destination) {
		Map ldnStyleMetadata=FileUtils.getLTEQSeparatedMapFromString(FileUtils.getContentsOfStreamAsString(FileUtils.resourceAsStream(remoteSource)));
		
		if(handleUpdate(destination,(String)ldnStyleMetadata.get("version"),(String)ldnStyleMetadata.get("artifact"))) {
			logUpdate("Artifact "+remoteSource+" was updated. A restart is required.");
		} else {
			log.info("Artifact "+remoteSource+" is up to date.");
		}
	}
	
	/**
	 * The descriptor path is the mod id with dots turned into slashes, e.g. "foo.bar" reads
	 * "foo/bar/mod.json".
	 */
	protected static void updateMod(String modId,String destination) throws IOException {
		File mod=new File(destination);
		
		JarFile jar=new JarFile(destination);
		
		JSONObject modJson=FileUtils.getJSONObject(jar.getInputStream(jar.getEntry(modId.replace(".","/")+"/mod.json")));
		
		boolean wasUpdated=false;
		
		// The jar is closed before handleUpdate, which may replace the file at destination.
		jar.close();
		
		// Mods without an "artifact" entry are never updated, but their merge strategies are still
		// registered below.
		if(modJson.has("artifact")) {
			wasUpdated=handleUpdate(destination,modJson.getString("version"),modJson.getString("artifact"));
		}
		
		if(LOG_MOD_DEFS) {
			modJson.put("id",mod.getName().substring(0,mod.getName().length()-4));
			
			logUpdate("MOD"+modJson.toString(),true);
		}
		
		// After an update the descriptor is read again from the new jar, since modJson came from
		// the replaced version.
		if(wasUpdated) {
			jar=new JarFile(destination);
			
			registerMergeStrategies(destination,FileUtils.getJSONObject(jar.getInputStream(jar.getEntry(modId.replace(".","/")+"/mod.json"))));
			// Etc files are pushed into worlds only when the jar actually changed, so unchanged
			// mods never touch world files.
			applyEtcSettings(destination,FileUtils.getJSONObject(jar.getInputStream(jar.getEntry(modId.replace(".","/")+"/mod.json"))));
			
			jar.close();
		} else {
			registerMergeStrategies(destination,modJson);
		}
	}
	
	/**
	 * Same flow as updateMod, but reads server.mod.json and also applies files for a world
	 * generator named in the descriptor.
	 */
	protected static void updateServerMod(String modId,String destination) throws IOException {
		File mod=new File(destination);
		
		JarFile jar=new JarFile(destination);
		
		JSONObject modJson=FileUtils.getJSONObject(jar.getInputStream(jar.getEntry(modId.replace(".","/")+"/server.mod.json")));
		
		boolean wasUpdated=false;
		
		jar.close();
		
		if(modJson.has("artifact")) {
			wasUpdated=handleUpdate(destination,modJson.getString("version"),modJson.getString("artifact"));
		}
		
		if(LOG_MOD_DEFS) {
			modJson.put("id",mod.getName().substring(0,mod.getName().length()-4));
			logUpdate("SERVER.MOD"+modJson.toString(),true);
		}
		
		if(wasUpdated) {
			jar=new JarFile(destination);
			
			registerMergeStrategies(destination,FileUtils.getJSONObject(jar.getInputStream(jar.getEntry(modId.replace(".","/")+"/server.mod.json"))));
			applyEtcSettings(destination,FileUtils.getJSONObject(jar.getInputStream(jar.getEntry(modId.replace(".","/")+"/server.mod.json"))));
			
			// Worlds are chosen by the generator their world.cfg names; the generator's settings
			// live in the jar at the class name as a path plus ".json", e.g. "a.b.Gen" reads
			// "a/b/Gen.json".
			if(modJson.has("world.gen") && !modJson.isNull("world.gen")) {
				String worldGenClass=modJson.getString("world.gen");
				
				List worlds=findWorldsByGen(worldGenClass);
				
				JSONObject worldJson=FileUtils.getJSONObject(jar.getInputStream(jar.getEntry(worldGenClass.replace(".","/")+".json")));
				
				// Each static.etc entry's dotted path becomes a directory prefix with a trailing
				// slash, e.g. "a.b" gives "a/b/". The whole merge.etc and overwrite.etc lists run
				// under that prefix, once per entry.
				for(int t=0;t<worldJson.getJSONObject("static").getJSONArray("etc").length();t++) {
					String modPath=worldJson.getJSONObject("static").getJSONArray("etc").getJSONObject(t).getString("path").replace(".","/")+"/";
					
					if(worldJson!=null && worldJson.has("static") && worldJson.getJSONObject("static").has("merge.etc")) {
						mergeWorldFiles(jar,worlds,modPath,worldJson.getJSONObject("static").getJSONArray("merge.etc"));
					}
					
					if(worldJson!=null && worldJson.has("static") && worldJson.getJSONObject("static").has("overwrite.etc")) {
						overwriteWorldFiles(jar,worlds,modPath,worldJson.getJSONObject("static").getJSONArray("overwrite.etc"));
					}
				}
			}
			
			jar.close();
		} else {
			registerMergeStrategies(destination,modJson);
		}
	}
	
	/**
	 * Targets worlds whose etc/mods.json lists this mod's id. etc.path is used as the entry prefix
	 * exactly as written, without the dot-to-slash conversion used for world generators. Any
	 * failure is swallowed, leaving later worlds unprocessed.
	 */
	private static void applyEtcSettings(String destination,JSONObject serverModJson) {
		try {
			if(serverModJson!=null) {
				File serverMod=new File(destination);
				
				JarFile jar=new JarFile(destination);
				
				List worlds=findWorldsByMod(serverMod.getName().substring(0,serverMod.getName().length()-4));
				
				if(serverModJson.has("etc.path")) {
					String modPath=serverModJson.getString("etc.path");
					
					// Merging runs before overwriting, so a file named in both lists ends up as
					// the jar's copy.
					if(serverModJson.has("merge.etc")) {
						mergeWorldFiles(jar,worlds,modPath,serverModJson.getJSONArray("merge.etc"));
					}
					
					if(serverModJson.has("overwrite.etc")) {
						overwriteWorldFiles(jar,worlds,modPath,serverModJson.getJSONArray("overwrite.etc"));
					}
				}
				
				jar.close();
			}
		} catch(Exception e) {
			/*NOP*/
		}
	}

	/**
	 * Only worlds whose auto.overwrite.mods property equals "true", ignoring case, are changed.
	 * Each listed file is copied from jar entry modPath+fileName into the world's etc directory. A
	 * failure on one file is logged and the loop moves on.
	 */
	private static void overwriteWorldFiles(JarFile jar,List worlds,String modPath,JSONArray etc) {
		for(int k=0;k<worlds.size();k++) {
			WorldConfig world=(WorldConfig)worlds.get(k);
			
			if("true".equalsIgnoreCase(world.get("auto.overwrite.mods"))) {
				logUpdate("Overwriting files for world '"+world.get("name")+"'.");
				
				for(int i=0;i<etc.length();i++) {
					String fileName=etc.getString(i);
					
					try {
						FileUtils.writeFile(world.getEtcFileFor(fileName).getCanonicalPath(),FileUtils.getContentsOfStream(jar.getInputStream(jar.getEntry(modPath+fileName))),true);
						
						logUpdate("Successfully overwrote /etc/"+fileName+".");
					} catch(Exception e) {
						logUpdate("Unsuccessfully overwrote /etc/"+fileName+" :(");
					}
				}
			
				logUpdate("Overwriting completed for world '"+world.get("name")+"'.");
			} else {
				logUpdate("Not overwriting files for world '"+world.get("name")+"', as auto.overwrite.mods world.cfg property is false.");
			}
			
			// A blank line separates the output for each world in the update log.
			logUpdate("");
		}
	}

	/**
	 * Only worlds with auto.merge.mods set to "true", ignoring case, are merged. The jar's copy of
	 * each file must parse to a JSON array; objects are logged and skipped. A failure on one file
	 * is logged and the loop moves on.
	 */
	private static void mergeWorldFiles(JarFile jar,List worlds,String modPath,JSONArray etc) {
		for(int k=0;k<worlds.size();k++) {
			WorldConfig world=(WorldConfig)worlds.get(k);
			
			if("true".equalsIgnoreCase(world.get("auto.merge.mods"))) {
				logUpdate("Merging files for world '"+world.get("name")+"'.");
				
				for(int i=0;i<etc.length();i++) {
					String fileName=etc.getString(i);
					
					try {
						Object json=FileUtils.getJSON(jar.getInputStream(jar.getEntry(modPath+fileName)));
						
						if(json instanceof JSONObject) {
							logUpdate("Not merging "+fileName+" as the merging of JSONObject collections is currently not supported.");
						} else if(json instanceof JSONArray) {
							JSONArray jsonArray=(JSONArray)json;
							// The world's current copy is read from its etc directory; if it is
							// missing, the exception is caught below and logged as an unsuccessful
							// merge.
							JSONArray worldJsonArray=FileUtils.getJSONArray(new FileInputStream(world.getEtcFileFor(fileName)));
							
							// The strategy is chosen by bare file name, so a mod that registers
							// one for, e.g., items.json changes how every later mod's items.json
							// is merged.
							if(mergeStrategies.containsKey(fileName)) {
								IEtcFileMergeStrategy mergeStrategy=(IEtcFileMergeStrategy)mergeStrategies.get(fileName);
								
								logUpdate("Using merge strategy "+mergeStrategy.getClass().getCanonicalName()+" on /etc/"+fileName+".");
								
								// The strategy merges into worldJsonArray in place; the file is
								// written back only when it reports a change.
								if(mergeStrategy.merge(jsonArray,worldJsonArray,fileName)) {
									FileUtils.writeJSON(world.getEtcFileFor(fileName).getCanonicalPath(),worldJsonArray,true,true);
								}
							} else {
								logUpdate("Cannot merge to "+fileName+" as there is no merge strategy defined.");
							}
						}
					} catch(Exception e) {
						logUpdate("Unsuccessfully merged /etc/"+fileName+" :(");
					}
					
					logUpdate("");
				}
			
				logUpdate("Merging completed for world '"+world.get("name")+"'.");
			} else {
				logUpdate("Not merging files for world '"+world.get("name")+"', as auto.merge.mods world.cfg property is false.");
			}
			
			logUpdate("");
		}
	}
	
	/**
	 * mergeStrategies in the descriptor maps etc file names to class names, e.g.
	 * {"items.json":"x.y.MyMerge"}. Each class is loaded through a class loader over this jar,
	 * created with its no-argument constructor and cast to IEtcFileMergeStrategy. An entry that
	 * fails at any of these steps is skipped without affecting the others.
	 */
	private static void registerMergeStrategies(String destination,JSONObject modJson) {
		try {
			URLClassLoader cl=URLClassLoader.newInstance(new URL[] {new URL("jar:file:"+destination+"!/")});
			
			if(modJson.has("mergeStrategies")) {
				JSONObject mergeStrategyDefs=modJson.getJSONObject("mergeStrategies");
				
				for(Iterator i=mergeStrategyDefs.keys();i.hasNext();) {
					String etcFile=(String)i.next();
					
					try {
						mergeStrategies.put(etcFile,(IEtcFileMergeStrategy)cl.loadClass(mergeStrategyDefs.getString(etcFile)).newInstance());
					} catch(Exception e) {
						/*NOP*/
					}
				}
			}
		} catch(Exception e) {
			/*NOP*/
		}
	}
	
	/**
	 * Scans each subdirectory of the base path for a world.cfg. A world whose config has no
	 * world.gen entry matches only when genClass is the default generator class.
	 */
	private static List findWorldsByGen(String genClass) {
		List worlds=new ArrayList();
		
		File mainDir=new File(FileUtils.getActualPath(""));
		
		for(File temp : mainDir.listFiles()) {
			if(temp.isDirectory()) {
				try {
					File worldCfg=new File(temp.getCanonicalPath()+"/world.cfg");
					
					if(worldCfg.exists()) {
						Map ldnStyleMetadata=FileUtils.getLTEQSeparatedMapFromString(FileUtils.getContentsOfStreamAsString(new FileInputStream(worldCfg)));
						
						if(
								ldnStyleMetadata.get("world.gen")==null && "net.elvolin.server.worldgen.defaults.DefaultWorldGen".equals(genClass)
								||
								((String)ldnStyleMetadata.get("world.gen")).equals(genClass)
						   ) {
							// The world's etc directory is its etc subdirectory, which the merge
							// and overwrite steps write into.
							worlds.add(new WorldConfig(ldnStyleMetadata,new File(temp.getCanonicalPath()+"/etc")));
						}
					}
				} catch(Exception e) {
					/*NOP*/
				}
			}
		}
		
		return worlds;
	}
	
	/**
	 * A directory counts as a world only if it has both world.cfg and etc/mods.json; if either
	 * cannot be read, the exception is caught and the directory is skipped.
	 */
	private static List findWorldsByMod(String modId) {
		List worlds=new ArrayList();
		
		File mainDir=new File(FileUtils.getActualPath(""));
		
		for(File temp : mainDir.listFiles()) {
			if(temp.isDirectory()) {
				try {
					File worldCfg=new File(temp.getCanonicalPath()+"/world.cfg");
					File mods=new File(temp.getCanonicalPath()+"/etc/mods.json");
					
					if(worldCfg.exists()) {
						Map ldnStyleMetadata=FileUtils.getLTEQSeparatedMapFromString(FileUtils.getContentsOfStreamAsString(new FileInputStream(worldCfg)));
						
						JSONArray worldMods=FileUtils.getJSONArray(new FileInputStream(mods));
						
						for(int i=0;i<worldMods.length();i++) {
							if(modId.equals(worldMods.getString(i))) {
								// A mod id listed twice in mods.json adds the same world twice, so
								// its files would be processed twice.
								worlds.add(new WorldConfig(ldnStyleMetadata,new File(temp.getCanonicalPath()+"/etc")));
							}
						}
					}
				} catch(Exception e) {
					/*NOP*/
				}
			}
		}
		
		return worlds;
	}
	
	/**
	 * Returns the "version" entry of the remote metadata, or null if it has none.
	 */
	public static String getArtifactoryVersion(String remoteSource) throws IOException {
		return (String)getArtifactoryLDN(remoteSource).get("version");
	}
	
	/**
	 * The metadata sits beside the artifact: remote source X is read from X.ldn and parsed by
	 * FileUtils.getLTEQSeparatedMapFromString.
	 */
	public static Map getArtifactoryLDN(String remoteSource) throws IOException {
		return FileUtils.getLTEQSeparatedMapFromString(new String(FileUtils.getContentsOfStream(new URL(remoteSource+".ldn").openStream())));
	}

	@SneakyThrows
	protected static boolean handleUpdate(String artifactFilePath,String currentVersionString,String remoteSource) {
		Map ldnStyleMetadata=getArtifactoryLDN(remoteSource);
		
		File currentArtifactFile=new File(artifactFilePath);
		
		VersionNumber currentVersion=null;
		
		try { 
			currentVersion=new VersionNumber(currentVersionString);
		} catch(VersionNumber.VersionFormatException e) {
			logUpdate(new StringBuilder().append("Cannot update: Version failed format check (").append(currentVersion).append(") for local artifact ").append(currentArtifactFile.getName()).append("!").toString());
			return false;
		}
		
		VersionNumber artifactoryVersion=null;
		
		try {
			artifactoryVersion=new VersionNumber((String)ldnStyleMetadata.get("version"));
		} catch(VersionNumber.VersionFormatException e) {
			logUpdate(new StringBuilder().append("Cannot update: Version failed format check (").append(artifactoryVersion).append(") for remote artifact ").append(currentArtifactFile.getName()).append("!").toString());
			return false;
		}
		
		// Versions are compared number by number: local 1.2 against remote 1.10 compares 2 with
		// 10, so it updates; 1.0 against 1 are equal, so it does not.
		if(currentVersion.compareTo(artifactoryVersion)<0) {
			File updateDir=FileUtils.getTmpDir();
			
			// The download keeps the local artifact's file name inside the temp directory.
			File newArtifactFile=new File(updateDir.getAbsolutePath()+"/"+currentArtifactFile.getName());
			
			log.info("New version available for {} downloading from {}.",currentArtifactFile.getName(),remoteSource);
			
			ReadableByteChannel rbc=Channels.newChannel(new URL(remoteSource).openStream());
			FileOutputStream fos=new FileOutputStream(newArtifactFile);
			// Copies the remote stream into the temp file starting at position 0.
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			fos.close();
			
			File newArtifactFileInTmp=new File(updateDir.getAbsolutePath()+"/"+currentArtifactFile.getName());
			
			FileInputStream fis=null;
			
			String md5=FileUtils.genMD5Hash(FileUtils.getContentsOfStream(fis=new FileInputStream(newArtifactFileInTmp)));
			
			fis.close();
			
			// On a mismatch the temp file is deleted and the local artifact is left untouched.
			if(((String)ldnStyleMetadata.get("md5")).equals(md5)) {
				// The verified file replaces the current artifact, overwriting it.
				Files.move(newArtifactFileInTmp.toPath(),currentArtifactFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
				
				logUpdate(new StringBuilder().append(currentArtifactFile.getName()).append(" successfully updated from version ").append(currentVersionString).append(" to version ").append((String)ldnStyleMetadata.get("version")).append("!").toString());
				logUpdate("");
				return true;
			} else {
				newArtifactFileInTmp.delete();
				
				logUpdate(new StringBuilder().append("Cannot update: MD5 Checksums do not match for ").append(currentArtifactFile.getName()).append("!").toString());
				logUpdate("");
			}
		} else {
			log.info("{} is up to date ({}).",currentArtifactFile.getName(),currentVersionString);
		}
		
		return false;
	}
	
	/**
	 * Splits java.class.path on ':' or ';' to cover both platform separators, and returns the
	 * canonical path of the first element whose file name matches, or null if none does.
	 */
	protected static String findJar(String jarName) throws IOException {
		String classPath=System.getProperty("java.class.path");
		String[] classPathElements=classPath.split("[:;]");
		
		File temp=null;
		
		for(String element : classPathElements) {
			if((temp=new File(element)).getName().equals(jarName)) {
				return temp.getCanonicalPath();
			}
		}
		
		return null;
	}
	
	public static void logUpdate(String message) {
		logUpdate(message,false);
	}
	
	/**
	 * With forceNoLog true the message goes only to the slf4j logger. Otherwise the update log
	 * file is also written, after being created on first use with a name built from the current
	 * time down to milliseconds.
	 */
	public static void logUpdate(String message,boolean forceNoLog) {
		if(!forceNoLog) {
			if(updateLog==null) {
				try {
					String dateStr=new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());
					
					updateLog=new PrintStream(new FileOutputStream(LOG_PATH+"updateLog_"+dateStr+".txt"));
					
					log.info("Logging to {}",LOG_PATH+"updateLog_"+dateStr+".txt");
				} catch(IOException ioE) {
					/*NOP*/
				}
			}
			
			updateLog.println(message);
		}
		
		log.info(":: {}",message);
	}
	
	private static URLConnection openUrlConnection(String urlStr) throws IOException {
		URL url=new URL(urlStr);
		URLConnection con=url.openConnection();
		
		return con;
	}
	
	/**
	 * Normalises the address: a trailing slash gets "repository.ldr" appended, any other address
	 * not ending in that name gets "/repository.ldr", e.g. "repo" becomes "repo/repository.ldr".
	 * The returned manifest's "url" holds the caller's address, not the manifest address.
	 */
	public static JSONObject fetchRepositoryManifest(String repoUrl) throws IOException {
		String fullRepoUrl=repoUrl;
		
		if(repoUrl.endsWith("/")) {
			repoUrl+="repository.ldr";
		} else if(!repoUrl.endsWith("repository.ldr")) {
			repoUrl+="/repository.ldr";
		}
		
		URLConnection urlCon=openUrlConnection(repoUrl);
		
		JSONObject res=FileUtils.getJSONObject(urlCon.getInputStream());
		
		res.put("url",fullRepoUrl);
		
		return res;
	}
	
	/**
	 * Rejects ids that would place the jar anywhere but directly in modPath, by comparing the
	 * canonical mod directory with the canonical parent of the target. For example "../x" or "a/b"
	 * resolve elsewhere and throw IOException.
	 */
	private static File modFileIn(String modPath,String modId) throws IOException {
		File mod=new File(modPath+"/"+modId+".jar");
		File base=new File(modPath+"/").getCanonicalFile();
		
		if(!base.equals(mod.getAbsoluteFile().getParentFile().getCanonicalFile())) {
			throw new IOException("Invalid mod id: "+modId);
		}
		
		return mod;
	}
	
	/**
	 * Downloads remoteSource/modId.jar into the world mod directory, overwriting any existing
	 * file. Any exception, including a rejected id, gives false.
	 */
	public static boolean installMod(String modId,String remoteSource) {
		try {
			File mod=modFileIn(State.getWorldModPath(),modId);
			
			log.info("Downloading world mod: {} from {}.",modId,remoteSource);
			
			URLConnection urlCon=openUrlConnection(remoteSource+"/"+modId+".jar");
			
			ReadableByteChannel rbc=Channels.newChannel(urlCon.getInputStream());
			FileOutputStream fos=new FileOutputStream(mod);
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			fos.close();

			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Same as installMod, but for the server mod directory.
	 */
	public static boolean installServerMod(String modId,String remoteSource) {
		try {
			File mod=modFileIn(State.getServerModPath(),modId);
			
			log.info("Downloading server mod: {} from {}.",modId,remoteSource);
			
			URLConnection urlCon=openUrlConnection(remoteSource+"/"+modId+".jar");
			
			ReadableByteChannel rbc=Channels.newChannel(urlCon.getInputStream());
			FileOutputStream fos=new FileOutputStream(mod);
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			fos.close();

			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the result of File.delete; an invalid id or a missing file gives false.
	 */
	public static boolean removeMod(String modId) {
		try {
			File mod=modFileIn(State.getWorldModPath(),modId);
			
			boolean deleted=mod.delete();
			
			log.info("Deletion of world mod: {} {}.",modId,deleted?"successful":"unsuccessful");

			return deleted;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Same as removeMod, but for the server mod directory.
	 */
	public static boolean removeServerMod(String modId) {
		try {
			File mod=modFileIn(State.getServerModPath(),modId);
			
			boolean deleted=mod.delete();
			
			log.info("Deletion of server mod: {} {}.",modId,deleted?"successful":"unsuccessful");

			return deleted;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns each world mod's mod.json with its id added from the file name; jars without a
	 * readable descriptor are left out.
	 */
	public static JSONArray listLocalMods() {
		JSONArray localMods=new JSONArray();
		
		File worldModDir=new File(State.getWorldModPath());
		
		for(File temp : worldModDir.listFiles(new JarFileFilter())) {
			try {
				JarFile modJar=new JarFile(temp);
				
				String modId=temp.getName().substring(0,temp.getName().length()-4);
				
				JSONObject modJson=FileUtils.getJSONObject(modJar.getInputStream(modJar.getEntry(modId.replace(".","/")+"/mod.json")));
				
				modJson.put("id",modId);
				
				localMods.put(modJson);
				
				modJar.close();
			} catch(Exception e) {
				//NOP;
			}
		}
		
		return localMods;
	}
	
	/**
	 * Same as listLocalMods, but reads server.mod.json from the server mod directory.
	 */
	public static JSONArray listLocalServerMods() {
		JSONArray localMods=new JSONArray();
		
		File serverModDir=new File(State.getServerModPath());
		
		for(File temp : serverModDir.listFiles(new JarFileFilter())) {
			try {
				JarFile modJar=new JarFile(temp);
				
				String modId=temp.getName().substring(0,temp.getName().length()-4);
				
				JSONObject modJson=FileUtils.getJSONObject(modJar.getInputStream(modJar.getEntry(modId.replace(".","/")+"/server.mod.json")));
				
				modJson.put("id",modId);
				
				localMods.put(modJson);
				
				modJar.close();
			} catch(Exception e) {
				//NOP;
			}
		}
		
		return localMods;
	}

	/**
	 * A dotted version such as 1.10.2, compared number by number; a missing part counts as 0.
	 */
	static class VersionNumber implements Comparable<VersionNumber> {
		/**
		 * Numeric parts in order, e.g. "1.10.2" gives 1, 10, 2.
		 */
		private final int[] parts;
		private final String text;

		VersionNumber(String text) throws VersionFormatException {
			// After trimming, only digit groups separated by single dots are accepted, e.g. "
			// 1.10.2 " passes while "1.x", "1..2", an empty string and null are rejected.
			if(text==null || !text.trim().matches("\\d+(\\.\\d+)*")) {
				throw new VersionFormatException();
			}

			String[] split=(this.text=text.trim()).split("\\.");

			parts=new int[split.length];

			for(int i=0;i<split.length;i++) {
				parts[i]=Integer.parseInt(split[i]);
			}
		}

		@Override
		public int compareTo(VersionNumber o) {
			// Runs to the longer length, padding the shorter version with zeros, so 1.2 and 1.2.0
			// compare equal.
			for(int i=0;i<Math.max(parts.length,o.parts.length);i++) {
				int a=i<parts.length?parts[i]:0;
				int b=i<o.parts.length?o.parts[i]:0;

				if(a!=b) {
					return Integer.compare(a,b);
				}
			}

			return 0;
		}

		/**
		 * Returns the trimmed text, so the original surrounding spaces are lost.
		 */
		public String toString() {
			return text;
		}

		/**
		 * Checked, so callers must handle malformed version strings explicitly.
		 */
		static class VersionFormatException extends Exception {}
	}

	/**
	 * A world's world.cfg properties and its etc directory.
	 */
	static class WorldConfig {
		private final Map properties;
		private final File etcDir;

		WorldConfig(Map properties,File etcDir) {
			this.properties=properties;
			this.etcDir=etcDir;
		}

		/**
		 * Returns null when world.cfg has no such key.
		 */
		String get(String key) {
			return (String)properties.get(key);
		}

		/**
		 * Resolves the name inside this world's etc directory.
		 */
		File getEtcFileFor(String fileName) {
			return new File(etcDir,fileName);
		}
	}
}
