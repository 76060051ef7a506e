/*
 * Builds a subsystem from an image string plus an id, name and description packed into a JSON
 * definition. It then records the image in the world manifest under "IMG" for that id, read back
 * through getImpl, so the image must be set first.
 */
package net.elvolin.state.subsystem.tui;

import net.elvolin.state.State;
import net.elvolin.state.subsystem.Subsystem;

import org.json.JSONException;
import org.json.JSONObject;

public class TUISubsystem extends Subsystem
{
	private String image;

	public TUISubsystem(String image, String id, String name, String description)
	{
		super(null);

		this.image = image;

		try
		{
			JSONObject def = new JSONObject();
			def.put("id", id);
			def.put("name", name);
			def.put("description", description);

			fromJSONObject(def);
		}
		catch (JSONException e) {}

		State.instance().getWorld().getManifest().setManifestEntry("IMG", id, getImpl());
	}

	public String getImpl()
	{
		return image;
	}
}
