/*
 * Base for steps that run after settlements load, each configured from its own JSON definition.
 */
package net.elvolin.world.biome.settlement.post;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.settlement.Settlements;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONObject;

public abstract class SettlementPostProcessor implements JSONObjectSerializable {	
	/**
	 * fromJSONObject runs here, before subclass field initializers, and its exceptions are
	 * swallowed; a subclass field initializer would overwrite the value read, and a bad definition
	 * leaves fields at their defaults.
	 */
	public SettlementPostProcessor(JSONObject jsonDefinition) {
		try {
			fromJSONObject(jsonDefinition);
		}
		catch(Exception e) {}
	}
	
	public abstract void process(Settlements settlements, Terrain terrain, PlaceableItemCache placeableItemCache);
}
