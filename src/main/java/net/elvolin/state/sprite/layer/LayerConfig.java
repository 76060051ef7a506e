/*
 * Holds one sprite layer's chosen setting: either an option index or an image name, plus an
 * optional indexed palette. It is filled from JSON in the constructor and can be written back as
 * JSON, or as a binary record of image and palette.
 */
package net.elvolin.state.sprite.layer;

import java.io.IOException;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.util.palette.IndexedPalette;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerConfig implements JSONObjectSerializable, ToBinary {

	/**
	 * -1 means no index was given; toJSONObject writes the index only when it is 0 or more.
	 */
	private int	index=-1;

	private String			image;
	private IndexedPalette	palette;

	public LayerConfig(JSONObject json) {
		try {
			fromJSONObject(json);
		}catch(JSONException e) {

		}
	}

	public void setImage(String image) {
		this.image=image;
	}

	public int getIndex() {
		return index;
	}

	public String getImage() {
		return image;
	}

	public IndexedPalette getPalette() {
		return palette;
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// The index takes precedence: when that key is present, image is not read at all.
		if(json.has("index")) {
			this.index	=	json.getInt("index");
		}else
		if(json.has("image")) {
			this.image	=	json.getString("image");
		}

		if(json.has("palette") && !json.isNull("palette")) {
			palette=new IndexedPalette(json.getJSONArray("palette"));
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject	json	=	new JSONObject();

		if(this.index>=0) {
			json.put("index",index);
		}else
		if(image!=null) {
			json.put("image",image);
		}

		if(this.palette!=null) {
			json.put("palette",palette.toJSONArray());
		}

		return json;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray otb	=	new ObjectToByteArray();

		try {
			// A null image is written as an empty UTF string, and the flag that follows tells a
			// reader whether palette bytes come next.
			otb.writeUTF(image!=null ? image : "");

			otb.writeBoolean(palette!=null);

			if(palette!=null) {
				otb.write(palette.toBytes());
			}
		} catch (IOException e) {} finally {
			try { otb.close(); } catch(Exception loff) {}
		}

		return otb.toBytes();
	}
}
