package net.elvolin.util;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

	private static final Logger log = LoggerFactory.getLogger(FileUtils.class);
	
	/**
	 * A single shared SimpleDateFormat, which is not thread-safe, so fromDate/toDate synchronize
	 * on it. There is no zone marker, so text is read in the local zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
	/*
	 * all relative paths are read and written to/from this path
	 */
	private static String basePath = "./dat/";

	/**
	 * set the base path that will be used for reading from and writing to the
	 * file system.  This will be "./dat/" if this method is not invoked before
	 * any file operations take place
	 * 
	 * @param basePath - the base path
	 */
	public static void setBaseFilePath(String basePath) {
		// Paths are joined by plain string concatenation, so basePath must end with a separator.
		FileUtils.basePath = basePath;
	}
	
	static {
		// Uses the JVM's zone at class load; later changes to the default zone have no effect
		// here.
		dateFormat.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * returns the actual path of the file for the given <code>path</code>
	 * based on the base path set in {@link #setBaseFilePath(String) setBaseFilePath}
	 * 
	 * @param path - a path string relative to the base path
	 */
	public static String getActualPath(String path) {
		return getActualPath(path, false);
	}

	/**
	 * Gets the actual path of the file. The second parameter tells whether
	 * <code>path</code> is an absolute path or one relative to the
	 * base path set in {@link #setBaseFilePath(String) setBaseFilePath}.
	 *
	 * @param path     Name of the file to use.
	 * @param absolute <code>true</code> means <code>path</code> is an absolute path, <code>false</code> that it is relative to the base path.
	 */
	public static String getActualPath(String path, boolean absolute) {
		return absolute ? path : basePath + path;
	}

	/**
	 * Determines if the file for the given <code>path</code> exists.
	 *
	 * @param path Name of the file to use, relative to the base path.
	 */
	public static boolean fileExists(String path) {
		return fileExists(path, false);
	}

	/**
	 * Determines if the file for the given <code>path</code> exists. The second
	 * parameter tells whether <code>path</code> is an absolute path or one
	 * relative to the base configured via {@link #setBaseFilePath(String) setBaseFilePath}
	 *
	 * @param path     Name of the file to use.
	 * @param absolute <code>true</code> means <code>path</code> is an absolute path, <code>false</code> that it is relative to the base path.
	 */
	public static boolean fileExists(String path, boolean absolute) {
		return new File(getActualPath(path, absolute)).exists();
	}

	/**
	 * Returns the contents of a directory as a <code>File[]</code>.
	 *
	 * @param path Gets the contents from this named location on the filesystem.
	 */
	public static File[] listFilesIn(String path) {
		return listFilesIn(path, false);
	}

	/**
	 * Returns the contents of a directory as a <code>File[]</code>. The second
	 * parameter tells whether <code>path</code> is an absolute path or one
	 * relative to the base configured via {@link #setBaseFilePath(String) setBaseFilePath}
	 *
	 * @param path     Gets the contents from this named location on the filesystem.
	 * @param absolute <code>true</code> means <code>path</code> is an absolute path, <code>false</code> that it is relative to the base path.
	 */
	public static File[] listFilesIn(String path, boolean absolute) {
		File file = new File(getActualPath(path, absolute));
		// A missing path or a non-directory gives an empty array rather than null.
		if ((file).exists() && file.isDirectory()) return (file).listFiles();
		return new File[0];
	}

	/**
	 * Returns the contents of a directory as a <code>File[]</code>.
	 *
	 * @param path       Gets the contents from this named location on the filesystem.
	 * @param ffilter    A filter to determine whether files are returned or not.
	 */
	public static File[] listFilesIn(String path, FileFilter ffilter) {
		return listFilesIn(path, ffilter, false);
	}

	/**
	 * Returns the contents of a directory as a <code>File[]</code>. The third
	 * parameter tells whether <code>path</code> is an absolute path or one
	 * relative to the base configured via {@link #setBaseFilePath(String) setBaseFilePath}
	 *
	 * @param path       Gets the contents from this named location on the filesystem.
	 * @param ffilter    A filter to determine whether files are returned or not.
	 * @param absolute   <code>true</code> means <code>path</code> is an absolute path, <code>false</code> that it is relative to the base path.
	 */
	public static File[] listFilesIn(String path, FileFilter ffilter, boolean absolute) {
		File file = new File(getActualPath(path, absolute));
		if ((file).exists() && file.isDirectory()) return file.listFiles(ffilter);
		return new File[0];
	}

	/**
	 * Returns the contents of a directory as a <code>File[]</code>.
	 *
	 * @param path   Gets the contents from this named location on the filesystem.
	 * @param filter A filter to determine whether files are returned or not.
	 */
	public static File[] listFilesIn(String path, FilenameFilter filter) {
		return listFilesIn(path, filter, false);
	}

	/**
	 * Returns the contents of a directory as a <code>File[]</code>. The third
	 * parameter tells whether <code>path</code> is an absolute path or one
	 * relative to the base configured via {@link #setBaseFilePath(String) setBaseFilePath}
	 *
	 * @param path       Gets the contents from this named location on the filesystem.
	 * @param filter     A filter to determine whether files are returned or not.
	 * @param absolute   <code>true</code> means <code>path</code> is an absolute path, <code>false</code> that it is relative to the base path.
	 */
	public static File[] listFilesIn(String path, FilenameFilter filter, boolean absolute) {
		File file = new File(getActualPath(path, absolute));
		if ((file).exists() && file.isDirectory()) return file.listFiles(filter);
		return new File[0];
	}

	/**
	 * Copies a file from one location to another.
	 *
	 * @param src  Source file location.
	 * @param dest Destination file location.
	 * @throws IOException
	 */
	public static void copyFile(File src, File dest) throws IOException {

		FileChannel srcChannel = null;
		FileChannel destChannel = null;

		try {
			if (src.isDirectory()) {
				dest.mkdirs();
				for (File f : src.listFiles()) {
					// Children are rebuilt from the destination's canonical path, so a symlinked
					// destination resolves before recursion.
					copyFile(f, new File(dest.getCanonicalPath() + '/' + f.getName()));
				}
			} else {
				if (!dest.exists()) dest.createNewFile();

				srcChannel = new FileInputStream(src).getChannel();
				destChannel = new FileOutputStream(dest).getChannel();
				// Copies from position 0 in one transferFrom call for the whole source size; the
				// destination stream truncates any old content first.
				destChannel.transferFrom(srcChannel, 0, srcChannel.size());
			}
		} finally {
			// Channels are closed even on failure; if the first close throws, the second is not
			// closed.
			if (srcChannel != null) srcChannel.close();
			if (destChannel != null) destChannel.close();
		}
	}

	/**
	 * Reads a file and returns a string with the contents of it. The second
	 * parameter tells whether <code>path</code> is an absolute path or one
	 * relative to the base configured via {@link #setBaseFilePath(String) setBaseFilePath}
	 *
	 * @param path     Name of the file to use.
	 * @param absolute <code>true</code> means <code>path</code> is an absolute path, <code>false</code> that it is relative to the base path.
	 */
	public static String readFile(String path, boolean absolute) throws IOException {
		FileInputStream in = new FileInputStream(new File(absolute ? path : getActualPath(path)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream is not closed if a read throws. Content is decoded as UTF-8.
		byte[] buffer = new byte[2156];
		int amountRead = 0;

		while ((amountRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, amountRead);
		}

		in.close();

		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * Returns a <code>List</code> of all the lines in a line-feed separated
	 * value file. The format should be;
	 * <p>
	 * <code>
	 * line 1
	 * line 2
	 * ...
	 * line n
	 * </code>
	 */
	public static List getLTSeparatedValues(String resource) {
		return getLTSeparatedValues(resource, false);
	}

	/**
	 * Returns a <code>List</code> of all the lines in a line-feed separated
	 * value file. The format should be;
	 * <p>
	 * <code>
	 * line 1
	 * line 2
	 * ...
	 * line n
	 * </code>
	 */
	public static List getLTSeparatedValues(String path, boolean absolute) {
		ArrayList list = new ArrayList();
		
		try {
			// Any read failure, a missing file included, yields an empty list.
			String text = readFile(path, absolute);
			
			// Splits on any run of CR/LF, so blank lines disappear, but a leading newline gives an
			// empty first element.
			if(text != null) list = new ArrayList(Arrays.asList(text.split("[\r\n]+")));
		} catch(Exception e) {
			// no need to log, just return empty list;
		}
		

		return list;
	}

	/**
	 * Returns a <code>List</code> of all the contents in a line-feed separated
	 * value <code>String</code>. The format should be;
	 * <p>
	 * <code>
	 * line 1
	 * line 2
	 * ...
	 * line n
	 * </code>
	 */
	public static List getLTSeparatedValuesFromString(String text) {
		ArrayList list = new ArrayList();

		if(text != null) list = new ArrayList(Arrays.asList(text.split("[\r\n]+")));

		return list;
	}
	
	/**
	 * get resource as stream
	 * 
	 * @param path
	 *            - the name of the resource
	 * @return the stream, or null if the resource could not be found
	 */
	public static InputStream resourceAsStream(String path) {
		log.debug("Attempting to load resource '{}' as stream.", path);
		InputStream is = FileUtils.class.getClassLoader()
				.getResourceAsStream(path);
		
		if(is == null) {
			log.error("Load resource '{}' as stream failed.", path);
		}
		
		return is;
	}
	
	/**
	 * creates a {@link JSONObject} or {@link JSONArray} from a JSON input stream,
	 * depending on the first character of the content. Comments are removed first.
	 * 
	 * @see #getJSONObject(InputStream)
	 * @see #getJSONArray(InputStream)
	 * 
	 * @return the parsed object, or null if the content is neither an object nor an array
	 */
	public static Object getJSON(InputStream is) {
		try {
			// Decodes UTF-8, as readFile does. Only a leading '{' or '[' is recognised, so
			// leading whitespace returns null.
			String json = sanitizeJson(new String(getContentsOfStream(is), "UTF-8"));

			if (json.startsWith("{"))
				return new JSONObject(json);
			else if (json.startsWith("["))
				return new JSONArray(json);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}
	
	/**
	 * creates {@link JSONObject} from input stream
	 */
	public static JSONObject getJSONObject(InputStream is) {
		JSONObject rtn = null;
		
		try {
			String json = new String(getContentsOfStream(is), "UTF-8");
			rtn = new JSONObject(sanitizeJson(json));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return rtn;
	}

	/**
	 * creates {@link JSONArray} from input stream
	 */
	public static JSONArray getJSONArray(InputStream is) {
		JSONArray rtn = null;
		
		try {
			String json = new String(getContentsOfStream(is), "UTF-8");
			rtn = new JSONArray(sanitizeJson(json));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return rtn;
	}
	
	/**
	 * creates {@link JSONObject} from JSON file
	 */
	public static JSONObject getJSONObject(String path) {
		return getJSONObject(path, false);
	}

	/**
	 * creates {@link JSONObject} from JSON file. The second parameter tells
	 * whether <code>path</code> is an absolute path or one relative to the
	 * base configured via {@link #setBaseFilePath(String) setBaseFilePath}
	 *
	 * @param path     Name of the file to use.
	 * @param absolute <code>true</code> means <code>path</code> is an absolute path, <code>false</code> that it is relative to the base path.
	 */
	public static JSONObject getJSONObject(String path, boolean absolute) {
		JSONObject jo = null;
		
		try {
			String json = readFile(path, absolute);
			
			if(json != null) jo = new JSONObject(sanitizeJson(json));
		} catch(Exception e) {
			// no need to log, just return null jo
		}

		return jo;
	}

	/**
	 * creates {@link JSONArray} from JSON file
	 */
	public static JSONArray getJSONArray(String path) {
		return getJSONArray(path, false);
	}

	/**
	 * creates {@link JSONArray} from JSON file. The second parameter tells
	 * whether <code>path</code> is an absolute path or one relative to the
	 * base configured via {@link #setBaseFilePath(String) setBaseFilePath}
	 *
	 * @param path     Name of the file to use.
	 * @param absolute <code>true</code> means <code>path</code> is an absolute path, <code>false</code> that it is relative to the base path.
	 */
	public static JSONArray getJSONArray(String path, boolean absolute) {
		JSONArray ja = null;

		try {
			String json = readFile(path, absolute);
			
			if(json != null) ja = new JSONArray(sanitizeJson(json));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return ja;
	}
	
	/**
	 * converts JSON text with C-style comments to pure JSON
	 */
	private static String sanitizeJson(String json) {
		boolean inString = false;
		boolean inBlockComment = false;
		boolean endBlockComment = false;
		int startBlockComment = 0;
		int endBlockCommentPos = 0;

		// A double quote toggles string state without regard to escaping, so an escaped quote
		// inside a string flips the state and can hide or expose comment markers.
		for (int i = 0; i < json.length(); i++) {
			if (json.charAt(i) == '"') inString = !inString;
			// Comment markers are only looked for outside strings and when a following character
			// exists, so a lone trailing '/' is never taken as a marker.
			if (i < json.length() - 1 && !inString) {
				if (!inBlockComment && json.charAt(i) == '/' && json.charAt(i + 1) == '*') {
					inBlockComment = true;
					startBlockComment = i;
				}

				if (inBlockComment && json.charAt(i) == '*' && json.charAt(i + 1) == '/') {
					endBlockComment = true;
					endBlockCommentPos = i + 2;
				}
			}

			if (inBlockComment && endBlockComment) {
				inString = inBlockComment = endBlockComment = false;
				i = startBlockComment;
				String rhs = json.substring(endBlockCommentPos);
				json = json.substring(0, startBlockComment);
				json += rhs;
			}
		}

		// the scan state of the block comment pass carries over into the line comment pass
		boolean inLineComment = inBlockComment;
		boolean endLineComment = endBlockComment;
		int startLineComment = startBlockComment;
		int endLineCommentPos = endBlockCommentPos;

		for (int i = 0; i < json.length(); i++) {
			if (json.charAt(i) == '"') inString = !inString;
			if (i < json.length() - 1 && !inString) {
				if (!inLineComment && json.charAt(i) == '/' && json.charAt(i + 1) == '/') {
					inLineComment = true;
					startLineComment = i;
				}

				// A line comment ends only at '\n'; one on the last line with no newline is never
				// removed.
				if (inLineComment && json.charAt(i) == '\n') {
					endLineComment = true;
					endLineCommentPos = i + 1;
				}
			}

			if (inLineComment && endLineComment) {
				inString = inLineComment = endLineComment = false;
				i = startLineComment;
				String rhs = json.substring(endLineCommentPos);
				json = json.substring(0, startLineComment);
				json += rhs;
			}
		}
		
		/*
		 * not strictly JSON ... but behold the following:
		 *	
		 * {"someName":{"nestedName":"nestedValue"}} 
		 * someCharacters={"someName":{"nestedName":"nestedValue"}}
		 * 
		 * "someCharacters=" is removed
		 */
		if(json.indexOf('=') >= 0 && (json.indexOf('{') >= 0 || json.indexOf('[') >= 0) && (json.indexOf('{') < 0 || json.indexOf('=') < json.indexOf('{')) && (json.indexOf('[') < 0 || json.indexOf('=') < json.indexOf('['))) {
			json = json.substring(json.indexOf('=') + 1);
		}


		/*
		 * a trailing semicolon, as in js object notation, is removed
		 */
		if (json.endsWith(";")) json = json.substring(0, json.length() - 1);
		
		// Unescapes "\/" to "/" after comments are gone, so "\/" cannot be mistaken for a comment
		// marker.
		return json.replace("\\/", "/");
	}

	/**
	 * returns a string array in <i>ascending</i> order based on the JSON array
	 * contents returned from the provided resource
	 */
	public static String[] getSortedStringArray(String resource){
		String[] array = null;
		
		try {
			// A missing or invalid file makes ja null; the resulting exception is logged and null
			// is returned.
			JSONArray ja = getJSONArray(resource);
			
			array = new String[ja.length()];
			
			for(int i = 0; i < array.length; i++) {
				array[i] = ja.getString(i);
			}
			
			Arrays.sort(array);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return array;
	}

	public static long lastModified(String path) {
		return lastModified(path, false);
	}

	public static long lastModified(String path, boolean absolute) {
		File file = new File(absolute ? path : getActualPath(path));

		// A missing file gives 0, the same value File.lastModified returns on error.
		if (file.exists()) return file.lastModified();

		return 0;
	}

	/**
	 * Writes a <code>String</code> to disk.
	 * <i>Note:</i> If <code>absolute</code> is not set to <code>true</code>, the path is relative to the base path.
	 *
	 * @param path     The filename to save into
	 * @param text     A <code>String</code> containing the contents of the file
	 * @param absolute If true, the path to save is the actual one, not relative to the base path
	 * @throws IOException
	 */
	public static void writeFile(String path, String text, boolean absolute) throws IOException {
		// Encodes the text as UTF-8, matching readFile.
		writeFile(path, text.getBytes("UTF-8"), absolute);
	}

	/**
	 * Writes a array of <code>byte</code> to disk. <i>Note:</i> If <code>absolute</code> is not set to <code>true</code>, the path is relative to the base path.
	 *
	 * @param path       The filename to save into
	 * @param bytes      The array of bytes to save
	 * @param absolute If true, the path to save is the actual one, not relative to the base path
	 * @throws IOException
	 */
	public static void writeFile(String path, byte[] bytes, boolean absolute) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(absolute ? path : getActualPath(path)));
		out.write(bytes);
		out.close();
	}

	/**
	 * Writes a <code>InputStream</code> to disk. <i>Note:</i> The path is relative to the base path.
	 *
	 * @param path   The file name to save into
	 * @param is     An <code>InputStream</code> with the contents of the file
	 * @throws IOException
	 */
	public static void writeFile(String path, InputStream is) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(getActualPath(path)));
		out.write(getContentsOfStream(is));
		out.close();
	}

	/**
	 * Converts a {@link java.util.Date} object to a <code>String</code>.
	 *
	 * @param date The {@link java.util.Date} object to convert.
	 * @return a <code>String</code> representing the supplied date.
	 */
	public static String fromDate(Date date) {
		synchronized (dateFormat) { return dateFormat.format(date); }
	}

	/**
	 * Converts a <code>String</code> to a {@link java.util.Date} object.
	 *
	 * @param dateString A <code>String</code> to convert to a {@link java.util.Date} object.
	 * @return a {@link java.util.Date} object, or null if it could not be parsed.
	 */
	public static Date toDate(String dateString) {
		try {
			synchronized (dateFormat) { return dateFormat.parse(dateString); }
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public static boolean writeJSON(String path, Object jsObject, boolean pretty) {
		return writeJSON(path, jsObject, pretty, false);
	}

	public static boolean writeJSON(String path, Object jsObject, boolean pretty, boolean absolute) {
		try {
			if (jsObject instanceof JSONArray) {
				if (pretty)
					writeFile(path, ((JSONArray) jsObject).toString(4), absolute);
				else
					writeFile(path, ((JSONArray) jsObject).toString(), absolute);
			} else if (jsObject instanceof JSONObject) {
				if (pretty)
					writeFile(path, ((JSONObject) jsObject).toString(4), absolute);
				else
					writeFile(path, ((JSONObject) jsObject).toString(), absolute);
			}

			// Returns true even when jsObject is neither an array nor an object, in which case
			// nothing is written.
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Writes all the contents of a <code>List</code> to disk as a line-feed separated value <code>String</code>. The format will become to;
	 * <p>
	 * line 1
	 * line 2
	 * ...
	 * line n
	 *
	 * @param path Name of the file to use. <i>Note:</i> The path is relative to the base path.
	 * @param list List of values to save.
	 */
	public static boolean writeLTSeparatedValues(String path, List list) {
		return writeLTSeparatedValues(path, list, false);
	}

	/**
	 * Writes all the contents of a <code>List</code> to disk as a line-feed separated value <code>String</code>. The format will become to;
	 * <p>
	 * line 1
	 * line 2
	 * ...
	 * line n
	 * <p>
	 * <i>Note:</i> If <code>absolute</code> is not set to <code>true</code>, the path is relative to the base path.
	 *
	 * @param path     Name of the file to use.
	 * @param list     List of values to save.
	 * @param absolute If true, the path to save is the actual one, not relative to the base path
	 */
	public static boolean writeLTSeparatedValues(String path, List list, boolean absolute) {
		try {
			StringBuilder sb = new StringBuilder();

			for (String val : (List<String>) list) {
				sb.append(val);
				sb.append(System.getProperty("line.separator"));
			}

			// Drops the final separator so the file does not end with a newline; an empty list
			// writes an empty file.
			if (sb.length() > 0) sb.setLength(sb.length() - System.getProperty("line.separator").length());

			writeFile(path, sb.toString(), absolute);
			
			return true;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Writes all the contents of a <code>Map</code> to disk as a line-feed separated value <code>String</code>. The format will become to;
	 * <p>
	 * key=value
	 * ...
	 *
	 * @param fName Name of the file to use. <i>Note:</i> The path is relative to the base path.
	 * @param map   <code>Map</code> of values to save.
	 */
	public static boolean writeLTESeparatedValues(String fName, Map map) {
		return writeLTESeparatedValues(fName, map, false);
	}

	/**
	 * Writes all the contents of a <code>Map</code> to disk as a line-feed separated value <code>String</code>. The format will become to;
	 * <p>
	 * key=value
	 * ...
	 *
	 * @param path     Name of the file to use.
	 * @param map      <code>Map</code> of values to save.
	 * @param absolute If true, the path to save is the actual one, not relative to the base path
	 */
	public static boolean writeLTESeparatedValues(String path, Map map, boolean absolute) {
		try {
			writeFile(path, getLTESeparatedValues(map), absolute);
			
			return true;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Returns all the contents of a <code>Map</code> as a <code>String</code>. The format will become to;
	 * <p>
	 * key=value
	 * ...
	 *
	 * @param map <code>Map</code> of values to save.
	 */
	public static String getLTESeparatedValues(Map map) {
		StringBuilder sb = new StringBuilder();

		for (String key : (Set<String>) map.keySet()) {
			sb.append(key);
			sb.append("=");
			// The cast fails with ClassCastException on a non-String value; a null value is
			// written as "null".
			sb.append((String) map.get(key));
			sb.append(System.getProperty("line.separator"));
		}

		// Removes the trailing separator; the order of lines follows the map's iteration order.
		if (sb.length() > 0) sb.setLength(sb.length() - System.getProperty("line.separator").length());

		return sb.toString();
	}

	/**
	 * Creates a <code>Map</code> from a file of values in line-feed separated value format. The format should be;
	 * <p>
	 * key=value
	 * ...
	 *
	 * @param path Name of the file to use.
	 */
	public static Map getLTEQSeparatedMap(String path) {
		return getLTEQSeparatedMap(path, false);
	}

	/**
	 * Creates a <code>Map</code> from a file of values in line-feed separated value format. The format should be;
	 * <p>
	 * key=value
	 * ...
	 *
	 * @param resource Name of the file to use.
	 * @param absolute If true, the path to read is the actual one, not relative to the base path
	 */
	public static Map getLTEQSeparatedMap(String resource, boolean absolute) {
		List list = getLTSeparatedValues(resource, absolute);
		Map map = new HashMap();

		for (String prop : (List<String>) list) {
			String[] split;

			// Only lines with exactly one '=' are kept; "a=b=c" and "a=" are dropped. Keys and
			// values are trimmed, and a later duplicate key overwrites an earlier one.
			if ((split = prop.split("=")).length == 2) map.put(split[0].trim(), split[1].trim());
		}

		return map;
	}

	/**
	 * Creates a <code>Map</code> from a line-feed separated value <code>String</code>. The format should be;
	 * <p>
	 * key=value
	 * ...
	 */
	public static Map getLTEQSeparatedMapFromString(String str) {
		List list = getLTSeparatedValuesFromString(str);
		Map map = new HashMap();

		for (String prop : (List<String>) list) {
			String[] split;

			// Same rule as the file variant: exactly one '=' per line, trimmed, and the last
			// duplicate wins.
			if ((split = prop.split("=")).length == 2) map.put(split[0].trim(), split[1].trim());
		}

		return map;
	}
	
	/**
	 * Gets the contents of a <code>InputStream</code> and returns
	 * it as a <code>String</code>.
	 *
	 * @param is The <code>InputStream</code> to use.
	 * @return The contents of the <code>InputStream</code>.
	 */
	@SneakyThrows
	public static String getContentsOfStreamAsString(InputStream is) {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		byte[] byteBytes = new byte[8192];
		int length;

		while ((length = is.read(byteBytes)) > 0) bytestream.write(byteBytes, 0, length);

		try {
			is.close();
		} catch (IOException e) {
			// we dont care if this fails
		}

		return new String(bytestream.toByteArray(), "UTF-8");
	}
	
	/**
	 * Gets the contents of a <code>InputStream</code> and returns
	 * it as a <code>byte[]</code>.
	 *
	 * @param is The <code>InputStream</code> to use.
	 * @return The contents of the <code>InputStream</code>.
	 */
	@SneakyThrows
	public static byte[] getContentsOfStream(InputStream is) {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		byte[] byteBytes = new byte[8192];
		int length;

		// The stream is consumed and closed; an IOException from read escapes unchecked through
		// SneakyThrows.
		while ((length = is.read(byteBytes)) > 0) {
			bytestream.write(byteBytes, 0, length);
		}

		try {
			is.close();
		} catch(IOException e) {
			// we don't care if this fails ...
		}
		
		return bytestream.toByteArray();
	}
	
	/**
	 * Converts a JAR resource entry name to a relative path.
	 * 
	 * Example
	 * com.mypackage.class.php => com/mypackage/class.php
	 * com.mypackage.asset.js => com/mypackage/asset.js
	 * 
	 * @param resource the JAR resource entry name
	 * @return a relative path based on the JAR resource entry name
	 */
	public static String resourceToPath(String resource){
		String rtn = resource;
		// With no dot, lastIndexOf is -1 and the whole name counts as the extension, so the name
		// is returned unchanged.
		String extExtract = resource.substring(resource.lastIndexOf(".") + 1);
		
		// Hides the extension's dot behind '|' so that only the package dots become '/'. For
		// "com.mypackage.asset.js": "com.mypackage.asset|js", then "com/mypackage/asset|js", then
		// "com/mypackage/asset.js".
		rtn = rtn.replace("." + extExtract, "|" + extExtract);
		
		rtn = rtn.replaceAll("\\.", "/");
		
		rtn = rtn.replace("|" + extExtract, "." + extExtract);
		
		return rtn;
	}

	/**
	 * Returns the given path prefixed with the base path configured via
	 * {@link #setBaseFilePath(String) setBaseFilePath}.
	 * 
	 * @return the base path followed by <code>path</code>
	 */
	public static String file(String path) {
		return basePath + path;
	}
	
	/**
	 * generates an MD5 hash string for the given string
	 */
	public static String genMD5Hash(String content) {
		return genMD5Hash(content.getBytes());
	}
	
	/**
	 * generates an MD5 hash string for the given JSONObject<br/>
	 * <i>NOTE:</i> The hash generated here is only for quick identification of
	 * changes.
	 */
	public static String genMD5Hash(JSONObject json) {
		return genMD5Hash(json.toString());
	}
	
	/**
	 * generates an MD5 hash string for the given JSONArray<br/>
	 * <i>NOTE:</i> The hash generated here is only for quick identification of
	 * changes
	 */
	public static String genMD5Hash(JSONArray json) {
		return genMD5Hash(json.toString());
	}
	
	/**
	 * generates an MD5 hash string for the given byte array
	 */
	public static String genMD5Hash(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		try {
			// If the digest cannot be created, the exception is dropped and an empty string is
			// returned.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytes);
			for (int i = 0; i < thedigest.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
				// each byte gives two digits with a leading zero. For 0x0A: 0x10A gives "10a",
				// which becomes "0a".
				sb.append(Integer.toString((thedigest[i] & 0xFF) + 0x100, 16).substring(1));
			}
		} catch (Exception e) {
		}
		
		return sb.toString();
	}

	/**
	 * deletes the specified file on disk. <i>Note:</i> The path is relative
	 * to the base path.
	 *
	 * @param path The resource to delete
	 */
	public static boolean delete(String path) {
		return delete(path, false);
	}

	/**
	 * deletes the specified file on disk.<i>Note:</i> If <code>absolute</code> is not set to <code>true</code>, the path is relative to the base path.
	 *
	 * @param path     The resource to delete
	 * @param absolute If true, the path specified is the actual one, not relative to the base path
	 */
	public static boolean delete(String path, boolean absolute) {
		// Deletes only files or empty directories; use removeRecursive for whole trees.
		return new File(absolute ? path : basePath + path).delete();
	}

	public static void removeRecursive(File dir) throws IOException {
		Files.walkFileTree(Paths.get(dir.getCanonicalPath()), new RecursiveDeleteVisitor());
	}
	
	/**
	 * copies the contents of a file to another location; the source file is
	 * left in place and failures are ignored
	 * 
	 * @param src  Source file location.
	 * @param dest Destination file location.
	 */
	public static void moveFile(File src, File dest) {
		FileChannel srcChannel = null;
		FileChannel destChannel = null;

		try {
			srcChannel = new FileInputStream(src).getChannel();
			destChannel = new FileOutputStream(dest).getChannel();
			// Failures are swallowed and the source is never removed, so the caller cannot tell
			// whether anything was copied.
			destChannel.transferFrom(srcChannel, 0, srcChannel.size());
		} catch (Exception e) {
			
		} finally {
			if (srcChannel != null) try {
				srcChannel.close();
			} catch (IOException e) {
			}
			
			if (destChannel != null) try {
				destChannel.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * create a simple {@link Map} representaion of the given JSONObject.<br/>
	 * <i>NOTE:</i> all values in the rtn map are strings
	 */
    @SuppressWarnings("rawtypes")
	public static Map JSONObjectToSimpleMap(JSONObject json) {
    	return JSONObjectToSimpleMap(json, new HashMap());
    }

	/**
	 * create a simple {@link Map} representaion of the given JSONObject.<br/>
	 * <i>NOTE:</i> all values in the rtn map are strings<br/>
	 * <i>NOTE2</i> only string properties of the JSONObject make it into map
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map JSONObjectToSimpleMap(JSONObject json, Map map) {
		Map rtn = map != null ? map : new HashMap();

		Iterator keys = json.keys();
		
		while(keys.hasNext()) {
			String key = (String)keys.next();
			
			try {
				// Only values that getString accepts are copied; the others are skipped silently.
				rtn.put(key, json.getString(key));
			} catch(Exception e) {
				
			}
		}
		
		return rtn;
	}
    
	/**
	 * Simple function to translate data in an array of json objects into a simple HashMap
	 * obeject.
	 * 
	 * @param keyName the key within the inner JSONObject to use as the map key
	 * @param valName the key within the inner JSONObject to use as the map val
	 * @param json the JSONArray to source data from
	 * @param map the destination Map object to put the data
	 */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Map JSONArrayToSimpleMap(String keyName, String valName, JSONArray json, Map map) {
        Map rtn = map != null ? map : new HashMap();  
        
        for(int i = 0; i < json.length(); i++) {
        	try{
               // Elements that are not objects, or that lack either key, are skipped; a duplicate
               // key overwrites the earlier entry.
               rtn.put(json.getJSONObject(i).getString(keyName), json.getJSONObject(i).getString(valName));
        	} catch(Exception e) {
        		
        	}
        }
          
       return rtn;
    }
    
	/**
	 * create a simple {@link List} representaion of the given JSONArray.<br/>
	 * <i>NOTE:</i> all values in the rtn list are strings
	 */
    @SuppressWarnings("rawtypes")
	public static List JSONArrayToSimpleList(JSONArray json) {
    	return JSONArrayToSimpleList(json, new ArrayList());
    }
    
	/**
	 * create a simple {@link List} representaion of the given JSONArray.<br/>
	 * <i>NOTE:</i> all values in the rtn list are strings
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List JSONArrayToSimpleList(JSONArray json, List list) {
		List rtn = list != null ? list : new ArrayList();

		for(int i = 0; i < json.length(); i++) {
			try {
				rtn.add(json.getString(i));
			} catch(Exception e) {
				
			}
		}
		
		return rtn;
	}
	
	/**
	 * adds the given jar to the system class loader by reflectively invoking
	 * {@link URLClassLoader}'s addURL
	 * 
	 * @param jar
	 * @throws IOException
	 */
	public static void loadJar(String jar) throws IOException {
		ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
		boolean urlLoader = sysLoader instanceof URLClassLoader;
		URL url = new File(jar).toURI().toURL();
		
		 try {
		        // addURL is protected, so it is called by reflection. Since Java 9 the system class
		        // loader is not a URLClassLoader; its own append method is used instead, which needs
		        // java.base/jdk.internal.loader opened to this code (the server jar's manifest does).
		        Method method = urlLoader ? URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class}) : sysLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", new Class[]{String.class});
		        method.setAccessible(true);
		        method.invoke(sysLoader, urlLoader ? url : new File(jar).getPath());
		    } catch (Throwable t) {
		        // Any reflective failure becomes an IOException, and the cause is not attached.
		        throw new IOException("Error, could not add URL to system classloader");
		    }
	}
	
	public static String getVersion(String resource) {
	    try {
			Map artifactInformation = 
					getLTEQSeparatedMapFromString(
							getContentsOfStreamAsString(
									FileUtils.resourceAsStream(resource + "artifact.ldn")));
			
			// Reads "version" from the key=value file "artifact.ldn" under the resource prefix;
			// the result is null when the key is absent.
			return (String)artifactInformation.get("version");
		} catch (Exception e) {
			// reading the stream may throw an undeclared IOException; anything else propagates
			if (!(e instanceof IOException)) throw e;
		}
	    
	    return null;
	}

	public static String getArtifactURL(String resource) {
	    try {
			Map artifactInformation = 
					getLTEQSeparatedMapFromString(
							getContentsOfStreamAsString(
									FileUtils.resourceAsStream(resource + "artifact.ldn")));
			
			return (String)artifactInformation.get("artifact");
		} catch (Exception e) {
			// reading the stream may throw an undeclared IOException; anything else propagates
			if (!(e instanceof IOException)) throw e;
		}
	    
	    return null;
	}
	
    public static File  getTmpDir() {
    	// Because the base path ends with "/", the default path becomes "./dat//.tmp"; the extra
    	// separator is harmless.
    	File tmpDir = new File(getActualPath("/.tmp"));
    	
    	if(!tmpDir.exists()) tmpDir.mkdirs();
    	
    	return tmpDir;
    }
    
    /**
     * traverses the provided JSONObject across the given namespace and return
     * the Object at the top of the namespace.
     */
    public static Object getNamespacedProperty(String[] namespace, JSONObject json) {
    	if(json != null) {
    		for(int i = 0; i < (namespace.length - 1); i++) {
    			// Missing intermediate keys are skipped instead of failing, so the last name is
    			// then looked up in the deepest object reached.
    			if(json.has(namespace[i])) json = json.getJSONObject(namespace[i]);
    		}
    		
    		if(json.has(namespace[namespace.length-1])) {
    			return json.get(namespace[namespace.length-1]);
    		}
    	}

    	return null;
    }
    
    /**
     * traverses the provided JSONObject across the given dot separated namespace
     * and return the Object at the top of the namespace.
     */
    public static Object getNamespacedProperty(String namespace, JSONObject json) {
		// For "a.b.c" it first looks for the whole "a.b.c" key, then "a" followed by "b.c", so
		// keys that contain dots are found before nested paths.
		search: while(json != null) {
			if(json.has(namespace)) {
				return json.get(namespace);
			} else {
				int indexOf = namespace.indexOf(".");
				
				if(indexOf < 0) {
					break;
				}
				
				indexOf = namespace.indexOf(".");

				// Tries each dotted prefix, shortest first, as a key; the first one present is
				// entered and the rest of the name is searched again from the top of the outer
				// loop.
				for(int keyIndexOf = 0; keyIndexOf >= 0 && indexOf >= 0; keyIndexOf = indexOf + 1, indexOf = namespace.indexOf(".",keyIndexOf)) {
					String key = namespace.substring(0, indexOf);
					String nextNamespace = namespace.substring(indexOf+1,namespace.length());
					
					if(json.has(key)) {
						// getJSONObject throws when the matched key holds something other than an
						// object; this method does not catch it.
						json = json.getJSONObject(key);
						namespace = nextNamespace;
						continue search;
					}
				}

				break;
			}
		}
    	
    	return null;
    }
	
    public static JSONObject setNamespacedProperty(String namespace, Object value, JSONObject json) {
    	return setNamespacedProperty(namespace.split("\\."), value, json);
    }
    
    public static JSONObject setNamespacedProperty(String namespace, Object value) {
    	return setNamespacedProperty(namespace.split("\\."), value, null);
    }

    public static JSONObject setNamespacedProperty(String[] namespace, Object value) {
    	return setNamespacedProperty(namespace, value, null);
    }
    
    public static JSONObject setNamespacedProperty(String[] namespace, Object value, JSONObject json) {
    	if(json == null) json = new JSONObject();
    	
    	JSONObject rtn = json;
    	
		for(int i = 0; i < (namespace.length - 1); i++) {
			// Missing intermediate objects are created; an existing non-object value at a step
			// makes getJSONObject throw.
			if(!json.has(namespace[i])) json.put(namespace[i], new JSONObject());
			json = json.getJSONObject(namespace[i]);
		}
		
		// Overwrites any existing value at the final key. The root object is returned, not the
		// innermost one.
		json.put(namespace[namespace.length-1], value);

    	return rtn;
    }

	/**
	 * represent a {@link BufferedImage} as a "data:" URL
	 * 
	 * @param image
	 * @return the data URL, or null if <code>image</code> is null
	 * @throws IOException
	 */
	public static String imageToDataURL(BufferedImage image) throws IOException {
		if(image == null) return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Always encodes as PNG, to match the media type in the prefix.
		ImageIO.write(image, "png", baos);
		
		return new StringBuilder()
				.append("data:image/png;base64,")
				.append(DatatypeConverter.printBase64Binary(baos.toByteArray())).toString();
	}
	
	public static void saveJar(String name, String outDir) throws IOException {
		// Passes true as includeDir, so these short forms always include the directory itself.
		saveJar(name, outDir, getActualPath(""), true);
	}
	
	public static void saveJar(String name, String outDir, String jarOut) throws IOException {
		saveJar(name, outDir, jarOut, true);
	}
	
	public static void saveJar(String name, String outDir, boolean includeDir) throws IOException {
		saveJar(name, outDir, getActualPath(""), includeDir);
	}
	
	public static void saveJar(String name, String outDir, String jarOut, boolean includeDir) throws IOException {
		File toCompress = new File(outDir);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		JarOutputStream target = 
				new JarOutputStream(
						new FileOutputStream(jarOut + "/" + name + ".jar"), manifest);

	    String prefix = null;
	    
	    if(includeDir) {
	    	// Entry names are made relative to the parent, so the archive's top entry is the
	    	// directory itself; a path with no parent makes getParentFile null.
	    	addFileToJar(toCompress, target, toCompress.getParentFile().getPath().replace("\\", "/"));
	    } else {
	    	// Children are stored relative to the directory, so the directory name does not appear
	    	// in the archive.
	    	prefix = toCompress.getPath().replace("\\", "/");
		    for(File childFile : toCompress.listFiles())
			addFileToJar(childFile, target, prefix);
	    }

	    target.close();
	}

	private static void addFileToJar(File source, JarOutputStream target, String prefix) throws IOException {
		BufferedInputStream in = null;

		byte[] buffer = new byte[1024];

		try {
			if (source.isDirectory()) {
				String name = source.getPath().replace("\\", "/");

				// An empty path would give an empty entry name, so no directory entry is written
				// for it.
				if (!name.isEmpty()) {
					if (!name.endsWith("/")) name += "/";
					// The prefix is stripped only when it starts the name; the '/' that followed
					// the prefix is dropped as well.
					if(name.indexOf(prefix) == 0) name = name.substring(prefix.length()).replaceFirst("^/", "");
					JarEntry entry = new JarEntry(name);
					entry.setTime(source.lastModified());
					target.putNextEntry(entry);
					target.closeEntry();
				}

				for (File nestedFile : source.listFiles()) addFileToJar(nestedFile, target, prefix);

				return;
			}

			String name = source.getPath().replace("\\", "/");
			if(name.indexOf(prefix) == 0) name = name.substring(prefix.length()).replaceFirst("^/", "");
			JarEntry entry = new JarEntry(name);
			entry.setTime(source.lastModified());
			// The entry is opened before the file is read; a read failure leaves it open, and the
			// archive stream is not closed here.
			target.putNextEntry(entry);
			in = new BufferedInputStream(new FileInputStream(source));

			int count;

			while ((count = in.read(buffer)) != -1) {
				target.write(buffer, 0, count);
			}

			target.closeEntry();
		} finally {
			if (in != null) in.close();
		}
	}
	
	public static void saveArchive(String name, String outDir) throws IOException {
		saveArchive(name, outDir, getActualPath(""), true);
	}
	
	public static void saveArchive(String name, String outDir, String jarOut) throws IOException {
		saveArchive(name, outDir, jarOut, true);
	}
	
	public static void saveArchive(String name, String outDir, boolean includeDir) throws IOException {
		saveArchive(name, outDir, getActualPath(""), includeDir);
	}
	
	public static void saveArchive(String name, String outDir, String jarOut, boolean includeDir) throws IOException {
		File toCompress = new File(outDir);

		ZipOutputStream target = 
				new ZipOutputStream(
						new FileOutputStream(jarOut + "/" + name + ".lug"));

	    // This value is always replaced before use in the non-includeDir branch and ignored in the
	    // other.
	    String prefix = toCompress.getPath().replace("\\", "/");
	    
	    if(includeDir) {
	    	addFileToArchive(toCompress, target, toCompress.getParentFile().getPath().replace("\\", "/"));
	    } else {
	    	prefix = toCompress.getPath().replace("\\", "/");
		    for(File childFile : toCompress.listFiles())
			addFileToArchive(childFile, target, prefix);
	    }

	    target.close();
	}
	
	public static void addFileToArchive(File source, ZipOutputStream target, String prefix) throws IOException {

	    BufferedInputStream in = null;
	    
	    byte[] buffer = new byte[1024];
	    
	    try {
		    	if(source.isDirectory()) {
		    	String name = source.getPath().replace("\\", "/");

			    	if(!name.isEmpty()) {
			    		if(!name.endsWith("/")) name += "/";
			    		if(name.indexOf(prefix) == 0) name = name.substring(prefix.length());
					ZipEntry entry = new ZipEntry(name);
					entry.setTime(source.lastModified());
					target.putNextEntry(entry);
					target.closeEntry();
			    }
			    
			    for(File nestedFile : source.listFiles())
				addFileToArchive(nestedFile, target, prefix);
			
			return;
		}

		String name = source.getPath().replace("\\", "/");
		if(name.indexOf(prefix) == 0) name = name.substring(prefix.length());
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(source.lastModified());
		target.putNextEntry(entry);
		in = new BufferedInputStream(new FileInputStream(source));

	    
	    int count;

	    while((count = in.read(buffer)) != -1)
	    	target.write(buffer, 0, count);

	    target.closeEntry();
	    
	    } finally {
	    	if(in != null) in.close();
	    }
	}
	
	public static void extractArchive(String from, String to) throws IOException {
		extractArchive(from, to, false);
	}

	/**
	 * Resolves an archive entry name against dir and rejects any name whose canonical path falls
	 * outside it, so entries like "../x" cannot escape; the separator suffix keeps "/a/datx" from
	 * passing as inside "/a/dat".
	 */
	private static File resolveArchiveEntry(File dir, String entryName) throws IOException {
		String base = dir.getCanonicalPath();
		File target = new File(base, entryName);
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target directory: " + entryName);
		}
		return target;
	}

	public static void extractArchive(String from, String to, boolean absolute) throws IOException {
		byte[] buffer = new byte[2048];

		// The destination is always taken relative to the base path; the absolute flag applies
		// only to a file-system source.
		File tempDir = new File(FileUtils.getActualPath(to));
		
		tempDir.mkdirs();
		
		URL url = null;
		
		// a source that is not a valid URL is read from the file system
		try{
			url = new URL(from);
		} catch(Exception e) {
			
		}
		
	    // A URL source is streamed directly, anything else is opened as a file; the zip stream is
	    // closed once extraction ends.
	    ZipInputStream zis = new ZipInputStream(
	    		(url == null) ? 
	    				new FileInputStream(new File(FileUtils.getActualPath(from, absolute))) : 
	    					url.openStream());

        FileOutputStream fos = null;
        
	    ZipEntry ze;
	    
	    try {
	    while ((ze = zis.getNextEntry()) != null) {
			// Every entry is checked before anything is written; an entry that escapes the target
			// directory aborts the whole extraction with an IOException.
			File entryFile = resolveArchiveEntry(tempDir, ze.getName());
			if (ze.isDirectory()) {
				entryFile.mkdirs();
			} else {
				try {
					// Entry files are written as reached; missing parent directories are
					// created first.
					entryFile.getParentFile().mkdirs();
					fos = new FileOutputStream(entryFile);
		            int len;
			        // The loop reads until the current entry ends, because getNextEntry bounds
			        // each read to one entry.
			        while ((len = zis.read(buffer)) > 0) {
			        	fos.write(buffer, 0, len);
			        }
				} finally {
		           if (fos != null) fos.close();
		        }

			}
	    }
	    } finally {
	    	zis.close();
	    }
	}

	/**
	 * Deletes every file of a tree, then each directory once it is empty.
	 */
	public static class RecursiveDeleteVisitor extends SimpleFileVisitor<Path> {
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			Files.delete(file);
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
			if (e != null) {
				throw e;
			}

			Files.delete(dir);
			return FileVisitResult.CONTINUE;
		}
	}
}
