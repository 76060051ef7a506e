/*
 * Builds a switch's impassable grid from its item definition. The dimensions give the cell count
 * w*h, and the impassable array of the current state fills those cells in row order of the JSON
 * array.
 */
package net.elvolin.state.item.manifestation;

import java.util.Arrays;

import net.elvolin.math.Dimension;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArcSwitchManifestationHandler implements IManifestationHandler {
	@Override
	public int[] getImpassable(PlaceableItemInstance placeableItemInstance) {
		Dimension dims = new Dimension(placeableItemInstance.getItemDef().getProps().getJSONObject("dimensions"));
		
		JSONObject stateObj = placeableItemInstance.getItemDef().getProps().getJSONObject("states").getJSONObject(placeableItemInstance.getCurrentState());
		
		JSONArray  impArray = stateObj.getJSONArray("impassable");
		
		int       [] imp    = new    int[dims.getW()*dims.getH()];
		
		Arrays.fill(imp, 0);
		
		// The JSON array must hold at least w*h entries, because a shorter one makes getInt throw.
		// Extra entries are ignored; for example, a 2x1 item reads only indices 0 and 1.
		for(int i=0;i<imp.length;i++) {
			imp[i]=impArray.getInt(i);
		}
		
		return imp;
	}
}
