package net.elvolin.state.character.storyarc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elvolin.io.JSONArraySerializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * StoryArcs is a collection of story arcs.
 *
 *
 */
public class StoryArcs implements JSONArraySerializable {
	private List arcs;

	/**
	 * Constructor
	 */
	public StoryArcs(JSONArray array) {
		// A malformed array is swallowed here. In that case arcs may stay null or be only partly
		// filled, holding whichever arcs parsed before the failure.
		try {
			fromJSONArray(array);
		} catch(JSONException e) {

		}
	}

	/**
	 * Gets a StoryArc by id.
	 */
	public StoryArc getStoryArc(String id) {
		for(Iterator i=arcs.iterator();i.hasNext();) {
			StoryArc arc;

			// The first arc with a matching id wins, so duplicate ids after it are unreachable.
			// Comparing a null id returns null and does not throw.
			if((arc=(StoryArc)i.next()).getId().equals(id)) {
				return(arc);
			}
		}

		return(null);
	}

	/**
	 * Lists the ids of known StoryArcs.
	 */
	public List listStoryArcs() {
		List arcs;

		arcs=new ArrayList();

		for(Iterator i=this.arcs.iterator();i.hasNext();) {
			arcs.add(((StoryArc)i.next()).getId());
		}

		return(arcs);
	}

	/**
	 * Populates the story arcs from their JSONArray representation.
	 */
	public void fromJSONArray(JSONArray array) {
		// Each call replaces the previous arcs instead of appending to them.
		arcs=new ArrayList();

		for(int i=0;i<array.length();i++) {
			arcs.add(new StoryArc(array.getJSONObject(i)));
		}
	}

	/**
	 * Returns the JSONArray representation of the story arcs.
	 */
	public JSONArray toJSONArray() {
		JSONArray arcs;

		arcs=new JSONArray();

		for(Iterator i=this.arcs.iterator();i.hasNext();) {
			arcs.put(((StoryArc)i.next()).toJSONObject());
		}

		return(arcs);
	}
}
