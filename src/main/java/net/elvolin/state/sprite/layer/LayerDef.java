/*
 * Describes a sprite layer type read from JSON: its id, name, two flags and a list of LayerOption
 * choices, each built with this namespace. The namespace is stored before parsing because every
 * option needs it to look up its image. Output is JSON, or a binary record with an option count
 * ahead of the options' own bytes.
 */
package net.elvolin.state.sprite.layer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerDef implements JSONObjectSerializable, ToBinary {
	private String	id;
	private String	name;

	private String	namespace;

	private boolean	inherent;
	private boolean	baseLayer;

	/**
	 * Raw list of LayerOption objects, replaced by a fresh list on each parse.
	 */
	private List options;

	public LayerDef(String namespace, JSONObject json) {
		this.namespace=namespace;

		try {
			fromJSONObject(json);
		}catch(JSONException e) {

		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isInherent() {
		return inherent;
	}

	public boolean isBaseLayer() {
		return baseLayer;
	}

	public final List getOptions() {
		return options;
	}

	public final LayerOption getOption(int index) {
		return (LayerOption) options.get(index);
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		// Reset first so a second parse does not append to earlier options; id and name are
		// required, so a missing one throws and leaves the list empty.
		options=new ArrayList();

		id					=	json.getString	("id"			);
		name				=	json.getString	("name"			);
		if(json.has("isInherent")) {
			inherent		=	json.getBoolean	("isInherent"	);
		}
		if(json.has("isBaseLayer")) {
			baseLayer		=	json.getBoolean	("isBaseLayer"	);
		}

		if(json.has("options")) {
			for(int i=0;i<json.getJSONArray("options").length();i++) {
				options.add(new LayerOption(namespace,json.getJSONArray("options").getJSONObject(i)));
			}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject	json	=	new JSONObject();

		json.put("id"			,	id			);
		json.put("name"			,	name		);
		// Flags are written only when true; fromJSONObject treats an absent flag as false, so the
		// round trip keeps their values.
		if(isInherent ()) {
			json.put("isInherent"	,	isInherent	());
		}
		if(isBaseLayer()) {
			json.put("isBaseLayer"	,	isBaseLayer	());
		}

		if(options.size()>0) {
			JSONArray	opts	=	new JSONArray();
			json.put("options", opts);

			for(LayerOption option:(List<LayerOption>) options) {
				opts.put(option.toJSONObject());
			}
		}

		return json;
	}

	@Override
	public byte[] toBytes() {
		ObjectToByteArray otb	=	new ObjectToByteArray();

		try {
			otb.writeUTF(id);
			otb.writeUTF(name);

			otb.writeBoolean(isInherent());
			otb.writeBoolean(isBaseLayer());

			// The option count is written before the options so a reader knows how many records
			// follow.
			otb.write(options.size());

			for(LayerOption option:(List<LayerOption>) options) {
				otb.write(option.toBytes());
			}
		} catch (IOException e) {} finally {
			try { otb.close(); } catch(Exception loff) {}
		}

		return otb.toBytes();
	}
}
