package net.elvolin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provides utility methods to help with resources located on the current classpath.
 */
public class ClasspathResourceUtils {
	public static final byte[] BOM_UTF_8 = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	public static final byte[] BOM_UTF_16BE = new byte[] { (byte) 0xFE, (byte) 0xFF };
	public static final byte[] BOM_UTF_16LE = new byte[] { (byte) 0xFF, (byte) 0xFE };

	/**
	 * Captures the local name of the first element, dropping any namespace prefix, for example
	 * "<ns:root attr" gives "root".
	 */
	private static final Pattern rootElementPattern = Pattern.compile("[<.*>]?\\s*<(?:\\w*\\d*:)?((?:\\w)*)(?:\\s|>)");

	/**
	 * Checks whether the contents of a reader are of a certain type.
	 *
	 * @param reader The reader to a source which should be of the indicated type.
	 * @param type The expected name of the root element.
	 * @return True if the source is of the given type; false otherwise.
	 * @throws IOException If there is an error reading the source.
	 */
	public static boolean isContentOfType(Reader reader, String type) throws IOException {
		return type.equals(readRootElementName(reader));
	}


	/**
	 * Checks whether the contents of an input stream are of a certain type.
	 *
	 * @param is The stream to a source which should be of the indicated type.
	 * @param type The expected name of the root element.
	 * @return True if the source is of the given type; false otherwise.
	 * @throws IOException If there is an error reading the source.
	 */
	public static boolean isContentOfType(InputStream is, String type) throws IOException {
		return isContentOfType(new InputStreamReader(is),type);
	}

	/**
	 * Checks whether a resource is of a certain type.
	 *
	 * @param resourceName The resource to check.
	 * @param type The expected name of the root element.
	 * @return True if the resource is of the given type; false otherwise.
	 * @throws IOException If there is an error reading the resource.
	 */
	public static boolean isResourceOfType(String resourceName, String type) throws IOException {
		InputStream is;

		if ((is = FileUtils.resourceAsStream(resourceName))==null) {
			return false;
		}

		InputStream bais;

		int bom0;
		int bom1;
		int bom2;

		byte[] bomMatch;
		String encoding = "UTF-8";

		(bais = FileUtils.resourceAsStream(resourceName)).mark(8192);

		bom0 = bais.read() & 0xFF;
		bom1 = bais.read() & 0xFF;
		bom2 = -1;

		if (bom0 == -1 || bom1 == -1) {
			bomMatch = null;
		} else if (bom0 == 0xFE && bom1 == 0xFF) {
			bomMatch = BOM_UTF_16BE;
		} else if (bom0 == 0xFF && bom1 == 0xFE) {
			bomMatch = BOM_UTF_16LE;
		} else if (((bom2 = bais.read() & 0xFF) != -1 && bom0 == 0xEF && bom1 == 0xBB && bom2 == 0xBF)) {
			bomMatch = BOM_UTF_8;
		} else {
			bomMatch = null;
		}

		if (bomMatch != null) {
			if (bomMatch == BOM_UTF_16BE) {
				encoding = "UTF-16BE";
			} else if (bomMatch == BOM_UTF_16LE) {
				encoding = "UTF-16LE";
			}

			// The skip acts on the probe stream, which is closed right after, so the reader on is
			// still sees the mark bytes.
			bais.skip(bomMatch.length);
		}

		bais.close();

		Reader reader = new InputStreamReader(is,encoding);

		boolean result = type.equals(readRootElementName(reader));

		reader.close();

		return result;
	}

	/**
	 * @method readRootElementName
	 *
	 * @description Reads the root element's name from an XML input source.
	 *
	 * @param r The reader that returns the XML to inspect.
	 *
	 * @return The root element's name.
	 *
	 * @throws IOException If there is an error reading from the source.
	 */
	private static String readRootElementName(Reader r) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int count = 0;
		String rootElemName = null;

		while (rootElemName == null) {
			// A read of fewer than 20 chars, including end of stream (-1), ends the search with
			// null, even if a match would be possible.
			if ((count = r.read(buf)) < 20) {
				return null;
			}

			// Text is accumulated, so a tag split across reads is still matched on the next pass.
			sb.append(String.valueOf(buf,0,count));

			if (count > 0) {
				Matcher matcher = rootElementPattern.matcher(sb.toString());

				if (matcher.find()) {
					rootElemName = matcher.group(1);
				}
			} else {
				return null;
			}
		}

		return rootElemName;
	}

	/**
	 * Lists the module descriptor resources found on the classpath.
	 *
	 * @return The matching resource paths as a <code>List</code>.
	 */
	public static List listModules() {
		return listResources("*/module.json");
	}

	public static List listResources() {
		return listResources("/*.json");
	}

	/**
	 * Lists the classpath resources matching a wildcard pattern, searching
	 * directories recursively. This is basically a brute-force implementation.
	 * Works for regular files and also JARs.
	 *
	 * @param regex The wildcard pattern to which the expected resources should
	 * match; a value without '*' is returned as is.
	 * @return A list containing the matching classpath resource paths.
	 */
	public static List listResources(String regex) {
		ResourceFilter resourceFilter;
		List result = new ArrayList();

		// Backslashes are normalised to '/'. Without a '*', the input is returned as the single
		// result with no lookup.
		if ( (regex=regex.replace('\\', '/')).indexOf('*')>=0 ) {
			resourceFilter = new ResourceFilter(regex);

			try {
		        Enumeration<URL> dirURLs = ClasspathResourceUtils.class.getClassLoader().getResources(resourceFilter.basePath);

		        while(dirURLs.hasMoreElements()) {
			        collectFromUrl(dirURLs.nextElement(),result,resourceFilter);
		        }

				// A root base path also scans each JAR found through its META-INF/ entry, by
				// cutting the URL back to the part before "!" plus "!/".
				if ("/".equals(resourceFilter.basePath)) {
			        Enumeration<URL> rootDirURLs = ClasspathResourceUtils.class.getClassLoader().getResources("META-INF/");

			        while(rootDirURLs.hasMoreElements()) {
				        collectFromUrl(new URL(rootDirURLs.nextElement().toString().split("!")[0]+"!/"),result,resourceFilter);
			        }
				}
		    } catch (IOException e) {}
		} else {
			result.add(regex);
		}

		return result;
	}

	private static void collectFromUrl(URL resource, List result, ResourceFilter resourceFilter) throws IOException {
		if ("jar".equals(resource.getProtocol()) || "zip".equals(resource.getProtocol())) {
			URL jarUrl = new URL(URLDecoder.decode(resource.getFile(),"UTF-8"));

	        String jarPath = jarUrl.getFile().substring(0, jarUrl.getFile().indexOf('!'));

	        // Entry paths start after "!/", so 2 is added to the index of '!'.
	        int startIndex = jarUrl.getFile().indexOf('!') + 2;

	        String path = jarUrl.getFile().substring(startIndex);

	        ZipFile jar = new ZipFile(new File(jarPath));

	        try {
		        Enumeration<? extends ZipEntry> entries = jar.entries();

		        ZipEntry entry;

		        while(entries.hasMoreElements()) {
		            if (!(entry=entries.nextElement()).isDirectory() && entry.getName().startsWith(path)) {
	            		String itemStr,rest;

	            		if ((rest=(itemStr=entry.getName().substring(path.length())).matches(resourceFilter.fileRegex) ? itemStr : null)!=null) {
	                    	result.add(path+rest);
	            		}
		            }
		        }
	        } finally {
	        	try {
					jar.close();
				} catch (Exception e) {}
	        }
		} else if ("file".equals(resource.getProtocol())) {
			File baseFile = new File(URLDecoder.decode(resource.getFile(),"UTF-8"));
			File dirFile = new File(URLDecoder.decode(resource.getFile(),"UTF-8"));

			// Walks up one parent per base path segment so that rootLen marks the classpath root.
			// Relative paths are then cut from that length.
			for (int i = resourceFilter.basePathSegments.length-1; i >= 0; i--) {
				baseFile = baseFile.getParentFile();
			}

			int resourceRootLen = baseFile.getCanonicalPath().length();

			collectFromDirectory(dirFile,resourceRootLen,result,resourceFilter);
		}
	}

	private static void collectFromDirectory(File dir, int rootLen, List result, ResourceFilter resourceFilter) throws IOException {
		String itemStr,rest;

		if (dir.isDirectory()) {
			for (File item : dir.listFiles()) {
				if (item.isDirectory()) {
					collectFromDirectory(item,rootLen,result,resourceFilter);
				} else {
					// The match runs on the path after the base path and its '/', but the result
					// keeps the path relative to the classpath root.
					if ((rest=(itemStr=item.getCanonicalPath().substring(rootLen).replace('\\', '/')).substring(resourceFilter.basePath.length()+1).matches(resourceFilter.fileRegex) ? itemStr : null)!=null) {
						result.add(rest);
					}
				}
			}
		}
	}
}
