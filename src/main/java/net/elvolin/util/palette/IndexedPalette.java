/*
 * Holds an ordered list of palette colours in which any slot may be empty (null), keeping each
 * colour's position. It reads that list from a JSON array and writes it back either as JSON, with
 * null in empty slots, or as bytes. Empty slots survive both forms, so slot positions stay stable
 * across a round trip.
 */
package net.elvolin.util.palette;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexedPalette implements JSONArraySerializable, ToBinary {

	private List indexes;
	
	public IndexedPalette() {
		this.indexes = new ArrayList();
	}

	public IndexedPalette(JSONArray a) {
		try {
			this.fromJSONArray(a);
		} catch (JSONException e) {}
	}
	
	/**
	 * Indexes past the end give null instead of an error, the same as an empty slot; a negative
	 * index still goes to List.get.
	 */
	public final PaletteIndex indexAt(int i) {
		if(i>=this.indexes.size()) {
			return null;
		}
		
		return (PaletteIndex)this.indexes.get(i);
	}
	
	public int size() {
		return this.indexes.size();
	}
	
	@Override
	public void fromJSONArray(JSONArray a) {
		// The list is replaced, not appended to, so reading twice keeps only the second array.
		this.indexes = new ArrayList();
		JSONObject jsonObject = null;
		for(int i=0; i<a.length(); i++) {
			if(a.isNull(i)) {
				this.indexes.add(null);
			} else {
				jsonObject = a.getJSONObject(i);
				// A colour missing a channel keeps its place as null, so it leaves that colour as it is.
				try {
					this.indexes.add(new PaletteIndex(jsonObject));
				} catch (JSONException e) {
					this.indexes.add(null);
				}
			}
		}
	}
	
	@Override
	public JSONArray toJSONArray() {
		JSONArray a = new JSONArray();
		
		PaletteIndex i = null;
		for(Iterator im = this.indexes.iterator(); im.hasNext();) {
			if((i=(PaletteIndex)im.next())==null) {
				a.put((Object)null);
			} else {
				a.put(i.toJSONObject());
			}
		}
		
		return a;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray o2b = new ObjectToByteArray();
		
		try {
			// The layout is the slot count, then for each slot a boolean flag: false alone for an
			// empty slot, or true followed by that colour's own bytes.
			o2b.write(this.indexes.size());
			PaletteIndex i = null;
			for(Iterator im = this.indexes.iterator(); im.hasNext();) {
				if((i=(PaletteIndex)im.next())==null) {
					o2b.writeBoolean(false);
				} else {
					o2b.writeBoolean(true);
					o2b.write(i.toBytes());
				}
			}
		} catch (IOException e) {} finally {
			try { o2b.close(); } catch (Exception e) {}
		}

		return o2b.toBytes();
	}
}
