/*
 * Hashable source of a stats implementation name and a JSON stats definition.
 */
package net.elvolin.state.character.stats;

import net.elvolin.io.Hashable;

import org.json.JSONObject;

public interface ICharacterStatsSystem extends Hashable {
	public abstract String getCharacterStatsImpl();
	public abstract JSONObject getCharacterStatsDefinition();
}
