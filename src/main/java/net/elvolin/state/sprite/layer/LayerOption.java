/*
 * Represents one selectable image for a sprite layer. Parsing reads name and image, then uses the
 * global State's world to fetch the image's props from the manifest and its palette from the asset
 * manager, both keyed by namespace and image, so the world must be loaded first. JSON output
 * includes the palette and any props; binary output holds only name and image.
 */
package net.elvolin.state.sprite.layer;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.util.palette.Palette;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerOption implements JSONObjectSerializable, ToBinary {
	private String name;
	private String image;

	private JSONObject props;

	private String	namespace;

	private Palette	palette;

	public LayerOption(String namespace, JSONObject json) {
		this.namespace=namespace;

		try {
			fromJSONObject(json);
		}catch(JSONException e) {

		}
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public final JSONObject getProps() {
		return props;
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		name	=	json.getString("name" );
		image	=	json.getString("image");

		// The key joins namespace and image with a dot, e.g. namespace core and image hair01 give
		// core.hair01.
		this.props=State.instance().getWorld().getManifest().getProps("IMG",namespace+"."+image);

		this.palette=State.instance().getWorld().getAssetManager().getSpriteLayerImage(namespace+"."+image).getPalette();
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject	json	=	new JSONObject();

		json.put("name" ,name );
		json.put("image",image);

		json.put("palette",palette.toJSONArray());

		if(props!=null) {
			json.put("props",props);
		}

		return json;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray otb	=	new ObjectToByteArray();

		try {
			otb.writeUTF(name );
			otb.writeUTF(image);
		} catch (Exception ioe) {} finally {
			try {
				otb.close();
			} catch (Exception e) {}
		}

		return otb.toBytes();
	}
}
