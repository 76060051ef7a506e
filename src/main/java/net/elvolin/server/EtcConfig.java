package net.elvolin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EtcConfig class reflects an entry in the server's etc
 * configuration.
 */
public class EtcConfig implements JSONObjectSerializable {
	/**
	 * The etc config content handling state that represents
	 * a file is being replaced.
	 */
	public static final int ETC_CONTENT_HANDLE_REPLACE = 0;
	/**
	 * The etc config content handling state that represents
	 * a file's contents are being appended to.
	 */
	public static final int ETC_CONTENT_HANDLE_APPEND = 1;
	
	/**
	 * The path to something in the etc directory.
	 */
	private String path;
	/**
	 * A list containing an entry for each file in
	 * the etc directory to load.
	 */
	private List   contents;
	/**
	 * Maps content names to their content handling state.
	 */
	private Map    contentHandling;
	
	/**
	 * Constructs a new EtcConfig instance.
	 * 
	 * @param obj A JSONObject representing the EtcConfig,
	 *            initializing the EtcConfig's fields in the
	 *            constructor.
	 */
	public EtcConfig(JSONObject obj) {
		// A parse failure is ignored and leaves fields unset. If it happens before contentHandling
		// is created, getContentHandling will throw on that null map.
		try {fromJSONObject(obj);}
		catch(JSONException e) {}
	}
	
	/**
	 * Returns a relative file path in the etc config.
	 * 
	 * @return The relative file path in the etc config.
	 */
	public String getPath() {
		return this.path;
	}
	
	/**
	 * Returns the contents in the etc config representing
	 * files and/or directories to load from etc.
	 * 
	 * @return The contents in the etc config representing
	 * files and/or directories to load from etc.
	 */
	public final Collection<String> getContents() {
		return this.contents;
	}
	
	public int getContentHandling(String content) {
		// Only names ending in ".json" can be set to append. Every other name, and every name
		// without a listed mode, is replaced.
		if(content.endsWith(".json") && this.contentHandling.containsKey(content)) {
			return (Integer)contentHandling.get(content);
		}
		
		return ETC_CONTENT_HANDLE_REPLACE;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject obj) {
		this.path = obj.getString("path");
		
		// Both collections are rebuilt on each call, so parsing again discards the previous
		// entries rather than merging with them.
		this.contents = new ArrayList();
		this.contentHandling = new HashMap();
		
		// A missing "contents" array throws here after path is set, which leaves contentHandling
		// empty but not null.
		for(int i=0;i<obj.getJSONArray("contents").length();i++) {
			this.contents.add(obj.getJSONArray("contents").getString(i));
		}
		
		// contentHandling is optional and may be null. Each key maps a content name to an integer
		// mode, 0 for replace and 1 for append.
		if(obj.has("contentHandling") && !obj.isNull("contentHandling")) {
			JSONArray handling = obj.getJSONObject("contentHandling").names();
			
			for(int i=0;i<handling.length();i++) {
				this.contentHandling.put(handling.getString(i),obj.getJSONObject("contentHandling").getInt(handling.getString(i)));
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		return null;
	}

	/**
	 * Any value other than append, including unknown ints, is reported as "Replacing", matching
	 * the default in getContentHandling.
	 */
	public static final String getContentHandlingString(int contentHandling) {
		switch(contentHandling) {
			case ETC_CONTENT_HANDLE_APPEND: return "Appending";
			case ETC_CONTENT_HANDLE_REPLACE: return "Replacing";
		}

		return "Replacing";
	}
}
