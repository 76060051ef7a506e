/*
 * Represents one palette colour as an {r, g, b, a} component array, built from a component array,
 * a packed ARGB int or a JSON object. Each construction path also computes a packed
 * hue/saturation/brightness key, which drives both hashing and ordering, so sorted palettes run by
 * hue, then saturation, then brightness. Colours can be written out as an RRGGBB hex string, JSON
 * with keys r, g, b and a, or bytes.
 */
package net.elvolin.util.palette;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;

import org.json.JSONObject;

public class PaletteIndex implements Comparable, JSONObjectSerializable, ToBinary {

	private int[] components;
	/**
	 * Computed only when the components are set, so editing the array returned by getComponents
	 * leaves this key stale.
	 */
	private int hsbKey;
	
	public PaletteIndex(int[] components) {
		this.components = components;
		this.hsbKey = this.computeHsbKey();
	}

	public PaletteIndex(int argb) {
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8)  & 0xFF;
		int b = argb         & 0xFF;
		// The unsigned shift keeps alpha positive: 0x80FF0000 gives a=128, not -128.
		int a = argb >>> 24;
		
		this.components = new int[]{r,g,b,a};
		this.hsbKey = this.computeHsbKey();
	}

	public PaletteIndex(JSONObject j) {
		this.fromJSONObject(j);
	}

	public final int[] getComponents() {
		return this.components;
	}
	
	public int getAlphaColor() {
		return this.components[3] << 24 | this.components[0]  << 16 | this.components[1] << 8 | this.components[2];
	}

	public int getColor() {
		return this.components[0]  << 16 | this.components[1] << 8 | this.components[2];
	}


	private int computeHsbKey() {
		float[] hsb = new float[3];
		Color.RGBtoHSB(this.components[0], this.components[1], this.components[2], hsb);
		
		// Each HSB channel is scaled to 0..255, floored and packed with hue highest; pure red
		// (255,0,0) gives hsb (0,1,1), so the key is 0x00FFFF.
		return ((int)Math.floor(hsb[0]*255.0f) << 16) | ((int)Math.floor(hsb[1]*255.0f) << 8) | (int)Math.floor(hsb[2]*255.0f);
	}

	@Override
	public int hashCode() {
		// Equal component arrays always give equal RGB, so equal objects share a hash.
		return this.hsbKey;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof PaletteIndex) {
			return this.equals((PaletteIndex)obj);
		} 
		
		return false;
	}

	public boolean equals(PaletteIndex obj) {
		return Arrays.equals(this.components, obj.components);
	}
	
	@Override
	public int compareTo(Object o) {
		return this.compareTo((PaletteIndex)o);
	}
	public int compareTo(PaletteIndex p) {
		if(this.hsbKey>p.hsbKey) {
			return 1;
		} else if(this.hsbKey<p.hsbKey) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		
		// Each channel is padded to two digits, so 10 becomes "0A" and the result is six
		// characters.
		String n = Integer.toString(this.components[0], 16).toUpperCase();
		s.append(((n.length()==1)?"0":"")+n);
		n = Integer.toString(this.components[1], 16).toUpperCase();
		s.append(((n.length()==1)?"0":"")+n);
		n = Integer.toString(this.components[2], 16).toUpperCase();
		s.append(((n.length()==1)?"0":"")+n);
		
		return s.toString();
	}


	@Override
	public void fromJSONObject(JSONObject j) {
		this.components = new int[]{j.getInt("r"),j.getInt("g"),j.getInt("b"),j.getInt("a")};
		this.hsbKey = this.computeHsbKey();
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject j = new JSONObject();
		j.put("r", this.components[0]);
		j.put("g", this.components[1]);
		j.put("b", this.components[2]);
		j.put("a", this.components[3]);
		
		return j;
	}


	@Override
	public byte[] toBytes() {
		ObjectToByteArray o2b = new ObjectToByteArray();
		
		try {
			// Writes the components in the same r, g, b, a order used by the array.
			o2b.write(this.components[0]);
			o2b.write(this.components[1]);
			o2b.write(this.components[2]);
			o2b.write(this.components[3]);
		} catch (IOException e) {} finally {
			try { o2b.close(); } catch (Exception e) {}
		}

		return o2b.toBytes();
	}
}
