/*
 * Holds a named map marker with an icon and location, optionally linked to a quest and a progress
 * step, and writes it as JSON or a compact binary record. Markers built from fields are flagged
 * transient and those read from JSON are not, so callers can tell runtime markers from loaded
 * ones.
 */
package net.elvolin.state.quest.pointOfInterest;

import java.io.ByteArrayOutputStream;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.math.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterest implements JSONObjectSerializable, ToBinary {
	protected boolean isTransient;

	protected String id;

	protected String name;
	protected String icon;

	protected Point location;

	protected String questLink;
	protected String progressLink;

	public PointOfInterest(String id, String name, String icon, Point location, String questLink,
			String progressLink) {
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.location = location;
		this.questLink = questLink;
		this.progressLink = progressLink;

		this.isTransient = true;
	}

	public PointOfInterest(JSONObject obj) {
		try {
			fromJSONObject(obj);
		} catch (JSONException e) {
		}

		// Set after reading, so the marker counts as non-transient even when reading stopped early
		// on a missing key.
		this.isTransient = false;
	}

	public boolean isTransient() {
		return this.isTransient;
	}

	@Override
	public void fromJSONObject(JSONObject obj) {
		this.id = obj.getString("id");
		this.name = obj.getString("name");
		this.icon = obj.getString("icon");

		this.location = new Point(obj.getJSONObject("location"));

		// Both links are optional; when absent they stay null, and both writers use that null to
		// leave them out.
		if (obj.has("questLink")) { this.questLink = obj.getString("questLink"); }
		if (obj.has("progressLink")) { this.progressLink = obj.getString("progressLink"); }
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject doc;

		doc = new JSONObject();

		doc.put("id", this.id);
		doc.put("name", this.name);
		doc.put("icon", this.icon);

		doc.put("location", location.toJSONObject());

		if (questLink != null) { doc.put("questLink", this.questLink); }
		if (progressLink != null) { doc.put("progressLink", this.progressLink); }

		return doc;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream baos;
		EnhancedDataOutputStream edos;

		baos = new ByteArrayOutputStream();
		edos = new EnhancedDataOutputStream(baos);

		try {
			edos.writeUTF(id);

			edos.writeUTF(name);
			edos.writeUTF(icon);

			edos.write(location.toBytes());

			// Each optional link is preceded by a presence flag, so a reader must check the
			// boolean before reading a string; a marker with only a quest link writes id, name,
			// icon, location bytes, true, questLink, false.
			edos.writeBoolean((questLink != null));
			if (questLink != null) {
				edos.writeUTF(questLink);
			}

			edos.writeBoolean((progressLink != null));
			if (progressLink != null) {
				edos.writeUTF(progressLink);
			}
		} catch (Exception x) {
		} finally {
			try {
				edos.close();
			} catch (Exception x) {
			}
		}

		return baos.toByteArray();
	}
}
