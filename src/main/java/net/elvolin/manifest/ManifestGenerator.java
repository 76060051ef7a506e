/*
 * Builds a text manifest of client asset files and their MD5 hashes, kept in static state and
 * returned as bytes by getManifest. generateManifest must run before alterEntry or getManifest. It
 * sets the allowed extensions and creates the hash map, scans classpath directories and jars and
 * then server-mod and world-mod jars, and finally renders the text. Each entry maps a
 * slash-separated relative path to a hash, so a path found in two places keeps the hash found
 * last.
 */
package net.elvolin.manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import net.elvolin.Server;
import net.elvolin.server.mod.ServerMod;
import net.elvolin.state.State;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestGenerator
{	
	private static Logger 		logger			=LoggerFactory.getLogger(ManifestGenerator.class);
	
	/**
	 * The rendered manifest in the platform default charset, null until generateManifest first
	 * renders it.
	 */
	private static byte []		manifestBytes;
	
	private static String		manifestText;
	
	/**
	 * Extensions are compared with the file name text from its last dot on, dot included and
	 * case-sensitive.
	 */
	private static List			extensions;
	
	/**
	 * Maps relative path to hash. Because this is a HashMap, the order of the lines after the
	 * version line is unspecified.
	 */
	private static Map			entryHashes;
	
	public static void generateManifest()
	{
		logger.info("Generating Manifest...");
		
		extensions=new ArrayList(Arrays.asList(".js",".json",".png",".html",".css",".mp3",".ogg"));
		
		entryHashes=new HashMap();
		
		String addExt="";
		
		// add.manifest.extensions is a comma list whose values are trimmed and added once each, so
		// " .txt,.svg" adds .txt and .svg. Values need their leading dot to match anything.
		if((addExt=Server.getServerProperty("add.manifest.extensions",null))!=null)
		{
			for(String addExtVal : addExt.split(","))
			{
				if(!extensions.contains(addExtVal.trim()))
				{
					extensions.add(addExtVal.trim());
				}
			}
		}
		
		discoverAssets();
		
		rebuildManifest();
		
		logger.info("...Manifest Generation Complete.");
	}
	
	/**
	 * Adds or replaces one path's hash and re-renders the whole manifest. This relies on
	 * generateManifest having created the map.
	 */
	public static void alterEntry(String file,String hash)
	{
		entryHashes.put(file, hash);
		
		rebuildManifest();
	}
		
	/**
	 * Renders the version on the first line, then one "<hash>:<path>" line per entry, for example
	 * "<hash>:img/a.png".
	 */
	private static void rebuildManifest()
	{
		StringBuilder manBu=new StringBuilder();
		
		appendLine(manBu,State.instance().getVersion());
		
		for(String entry : (Set<String>)entryHashes.keySet())
		{
			appendLine(manBu,((String)entryHashes.get(entry)+":"+entry));
		}
		
		manifestText=manBu.toString();
		
		manifestBytes=manifestText.getBytes();
	}
	
	private static void discoverAssets()
	{
		// Splitting on either ':' or ';' handles both Unix and Windows path separators.
		String classpath=System.getProperty("java.class.path");
		
		logger.info("Asset discovery for manifest using classpath '{}'",classpath);
		
		for(String path : classpath.split("[:;]"))
		{
			File pathExam=new File(path);
			
			// Directory entries are made relative by cutting off the directory's absolute path
			// plus one separator character, so /app/classes/img/a.png becomes img/a.png.
			if(pathExam.isDirectory())
			{
				List<String> ignorables=new ArrayList<String>();
				
				// In standalone mode, the paths listed in a standaloneExports.json array go into
				// ignorables and are left out of the manifest. A failure while reading that file
				// is swallowed and scanning still goes ahead.
				if(Server.isStandalone())
				{
					try
					{
						File standaloneDatExam=new File(pathExam.getCanonicalPath()+File.separator+"standaloneExports.json");
						
						if(standaloneDatExam.exists())
						{
							FileUtils.JSONArrayToSimpleList(FileUtils.getJSONArray(new FileInputStream(standaloneDatExam)),ignorables);
						}
					}
					catch(Exception e)
					{
					}
				}
				
				try
				{
					scanDirectory(ignorables,pathExam,pathExam.getAbsolutePath().length()+1);
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				// Only .jar and .zip files are opened; other files and missing paths are skipped.
				// A file with no jar manifest makes scanJar throw, and that is caught here, so the
				// file adds nothing.
				if(pathExam.getName().endsWith(".jar")||pathExam.getName().endsWith(".zip"))
				{
					try
					{
						List<String> ignorables=new ArrayList<String>();
						JarFile jarFileExam=new JarFile(path);
						
						if(Server.isStandalone())
						{
							try
							{
								ZipEntry datEntry=null;
								
								if((datEntry=jarFileExam.getEntry("standaloneExports.json"))!=null)
								{
									FileUtils.JSONArrayToSimpleList(FileUtils.getJSONArray(jarFileExam.getInputStream(datEntry)),ignorables);
								}
							}
							catch(Exception e)
							{
							}
						}
						
						scanJar(ignorables,jarFileExam);
					}
					catch(Exception e)
					{
					}
				}
			}
		}
        
        // Each server mod jar is scanned in its own try block, so one unreadable jar does not stop
        // the rest.
        for(ServerMod serverMod : Server.getServerModCache().listServerMods())
        {
        	try
        	{
        		logger.info("Asset discovery for manifest using server mod path '{}'",serverMod.getServerModFilePath());
        		
        		List<String> ignorables=new ArrayList<String>();
        		JarFile jarFileExam=new JarFile(serverMod.getServerModFilePath());
        		
        		if(Server.isStandalone())
        		{
        			try
        			{
        				ZipEntry datEntry=null;
        				
        				if((datEntry=jarFileExam.getEntry("standaloneExports.json"))!=null)
        				{
        					FileUtils.JSONArrayToSimpleList(FileUtils.getJSONArray(jarFileExam.getInputStream(datEntry)),ignorables);
        				}
        			}
        			catch(Exception e)
        			{
        			}
        		}
        		
        		scanJar(ignorables,jarFileExam);
            }
            catch(Exception e)
            {
            }
        }
        
        // World mod jars are scanned the same way. The State world and its mod cache are used
        // outside any try, so they must be set up before generateManifest runs.
        for(Mod mod : State.instance().getWorld().getModCache().listMods())
        {
        	try
        	{
        		logger.info("Asset discovery for manifest using mod path '{}'",mod.getModFilePath());
        		
        		List<String> ignorables=new ArrayList<String>();
        		JarFile jarFileExam=new JarFile(mod.getModFilePath());
        		
        		if(Server.isStandalone())
        		{
        			try
        			{
        				ZipEntry datEntry=null;
        				
        				if((datEntry=jarFileExam.getEntry("standaloneExports.json"))!=null)
        				{
        					FileUtils.JSONArrayToSimpleList(FileUtils.getJSONArray(jarFileExam.getInputStream(datEntry)),ignorables);
        				}
        			}
        			catch(Exception e)
        			{
        			}
        		}
        		
        		scanJar(ignorables,jarFileExam);
            }
            catch(Exception e)
            {
            }
        }
	}
	
	/**
	 * Walks the tree depth-first. A file is hashed only when its extension is listed, the asset
	 * manager does not mark its relative path as server-side only, and the slash form of that path
	 * is not in ignorables.
	 */
	private static void scanDirectory(List ignorables,File fsEntry,int pathIdxAt) throws FileNotFoundException
	{
		if(fsEntry.isDirectory())
		{
			for(File child : fsEntry.listFiles())
				scanDirectory(ignorables,child,pathIdxAt);
		}
		else
		{
			String fileName=fsEntry.getName();
			
			// Files with no dot are skipped, and "a.tar.gz" yields the extension ".gz".
			if(fileName.lastIndexOf('.')>=0)
			{
				String extension=fileName.substring(fileName.lastIndexOf('.'));
				
				if(extensions.contains(extension))
				{
					if(!State.instance().getWorld().getAssetManager().isServerSideOnly(fsEntry.getAbsolutePath().substring(pathIdxAt))&&!ignorables.contains(fsEntry.getAbsolutePath().substring(pathIdxAt).replace('\\','/')))
					{
						// Keys use forward slashes so that directory entries and jar entry names
						// look the same on every platform.
						entryHashes.put(fsEntry.getAbsolutePath().substring(pathIdxAt).replace('\\','/'), FileUtils.genMD5Hash(FileUtils.getContentsOfStream(new FileInputStream(fsEntry))));
					}
				}
			}
		}
	}
	
	/**
	 * Hashes each jar entry whose name has a listed extension and is not in ignorables. The entry
	 * name itself becomes the manifest key.
	 */
	@SuppressWarnings("unchecked")
	private static void scanJar(List ignorables,JarFile jarFile) throws IOException
	{
		// Only jars whose manifest sets Elvolin-Asset-Provider to TRUE (any case) are scanned;
		// others add nothing.
		if("TRUE".equalsIgnoreCase(jarFile.getManifest().getMainAttributes().getValue("Elvolin-Asset-Provider")))
		{
			Enumeration jarEntries=jarFile.entries();
	        
	        while(jarEntries.hasMoreElements())
	        {
	        	JarEntry jarEntry=null;
	        	
	        	String fileName=(jarEntry=(JarEntry)jarEntries.nextElement()).getName().replace('\\','/');
	        	
	        	if(fileName.lastIndexOf('.')>=0)
				{
					String extension=fileName.substring(fileName.lastIndexOf('.'));
					
					if(extensions.contains(extension))
					{
						if(!ignorables.contains(fileName))
						{
							entryHashes.put(fileName,FileUtils.genMD5Hash(FileUtils.getContentsOfStream(jarFile.getInputStream(jarEntry))));
						}
					}
				}
	        }
		}
	}
	
	/**
	 * Lines end with the platform separator, so the manifest text differs between Windows and Unix
	 * hosts.
	 */
	private static void appendLine(StringBuilder stringBu,String lineStr)
	{
		stringBu.append(lineStr);
		stringBu.append(System.getProperty("line.separator"));
	}
	
	/**
	 * Returns the shared array itself rather than a copy; it is null before generateManifest has
	 * run.
	 */
	public static byte[] getManifest()
	{
		return manifestBytes;
	}
}
