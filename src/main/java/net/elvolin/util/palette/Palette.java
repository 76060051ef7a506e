/*
 * Holds a list of palette colours with no empty slots and no repeats. It reads the list from a
 * JSON array and writes it as JSON or bytes, and it adds entries only through addIndex so that
 * duplicates are skipped.
 */
package net.elvolin.util.palette;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.elvolin.io.JSONArraySerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Palette implements JSONArraySerializable, ToBinary {

	private List indexes;

	public Palette() {
		this.indexes = new ArrayList();
	}

	/**
	 * fromJSONArray creates the list before reading, so a JSONException keeps the entries read
	 * before the bad element.
	 */
	public Palette(JSONArray a) {
		try {
			this.fromJSONArray(a);
		} catch (JSONException e) {}
	}

	/**
	 * List.contains tests with equals, so an entry equal to one already held is silently skipped.
	 */
	public void addIndex(PaletteIndex index) {
		if(this.indexes.contains(index))
			return;

		this.indexes.add(index);
	}

	public int size() {
		return this.indexes.size();
	}

	/**
	 * This is the live internal list, so changes made through it change this palette.
	 */
	public final Collection getPalette() {
		return (Collection)this.indexes;
	}

	public final PaletteIndex get(int i) {
		return (PaletteIndex)this.indexes.get(i);
	}

	@Override
	public void fromJSONArray(JSONArray a) {
		this.indexes = new ArrayList();
		JSONObject jsonObject = null;
		for(int i=0; i<a.length(); i++) {
			jsonObject = a.getJSONObject(i);
			// Going through addIndex collapses duplicates in the JSON, so size() can be smaller
			// than a.length().
			this.addIndex(new PaletteIndex(jsonObject));
		}
	}

	@Override
	public JSONArray toJSONArray() {
		JSONArray a = new JSONArray();

		for(Iterator i = this.indexes.iterator(); i.hasNext();) {
			a.put(((PaletteIndex)i.next()).toJSONObject());
		}

		return a;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray o2b = new ObjectToByteArray();

		try {
			// Bytes are the count followed by each colour's bytes back to back, with no per-entry
			// flag.
			o2b.write(this.size());
			for(Iterator i = this.indexes.iterator(); i.hasNext();) {
				o2b.write(((PaletteIndex)i.next()).toBytes());
			}
		} catch (IOException e) {} finally {
			try { o2b.close(); } catch (Exception e) {}
		}

		return o2b.toBytes();
	}
}
