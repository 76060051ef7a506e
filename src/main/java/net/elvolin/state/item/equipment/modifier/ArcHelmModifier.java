/*
 * A character modifier that adds nothing of its own, passing stats, provider definition and
 * sliding flag straight to BaseModifier.
 */
package net.elvolin.state.item.equipment.modifier;

import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.character.stats.ICharacterStats;

import org.json.JSONObject;

public class ArcHelmModifier extends BaseModifier {

	public ArcHelmModifier(ICharacterStats characterStats,JSONObject providerDef,boolean sliding) {
		super(characterStats, providerDef, sliding);
	}

}
