/*
 * Watches the item-removed metric and reports whether the removed item matches a configured item
 * id, or else a type with an optional subtype, or else a subtype alone. The constructor reads
 * these three optional props. satisfiesConditions picks the first non-null one in that order and
 * compares it against the "itemId" in the event's dataContext. Nothing is checked against existing
 * state, since satisfiesExistingConditions always returns false.
 */
package net.elvolin.state.achievement.general;

import java.util.ArrayList;
import java.util.Collection;

import net.elvolin.state.State;
import net.elvolin.state.achievement.BaseAchievement;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACHIEVEMENT(GENERAL/DESTROYITEM)
 * 
 * OVERVIEW:
 * 
 * 	This achievement monitors for when a player character destroys an item.
 * 
 * EVALUATION:
 * 
 * 	Metrics observed: CORE.METRIC.ITEM.REMOVED
 * 
 * 	Conditions:
 * 
 * 		1. Checks itemId/itemType/itemSubType removed against the right criteria.
 */
public class DestroyItemAchievement extends BaseAchievement {
	// The collection of metrics to be observed.
	private Collection observedMetrics;
	// Item ID required for achievement.
	private String itemId;
	// Item Type required for achievement.
	private String itemType;
	// Item SubType required for achievement.
	private String itemSubType;
	
	public DestroyItemAchievement(JSONObject def) {
		super(def);
		
		// A missing or non-string prop leaves the field null, which satisfiesConditions reads as
		// no constraint of that kind.
		try {
			this.itemId = this.getProps().getString("itemId");
		} catch(Exception e) {
			this.itemId = null;
		}
		
		try {
			this.itemType = this.getProps().getString("itemType");
		} catch(Exception e) {
			this.itemType = null;
		}
		
		try {
			this.itemSubType = this.getProps().getString("itemSubType");
		} catch(Exception e) {
			this.itemSubType = null;
		}
		
		observedMetrics = new ArrayList();
		
		observedMetrics.add("CORE.METRIC.ITEM.REMOVED");
	}
	
	@Override
	public boolean satisfiesExistingConditions(PlayerCharacter character) {
		return false;
	}

	@Override
	public boolean satisfiesConditions(String metric, Object dataRoot, Object dataContext, PlayerCharacter character) {
		String e = "CORE.METRIC.ITEM.REMOVED";
		
		Item itemDef;
		
		// Matching runs only when the metric matches and getAchievementAwarded returns -1 for this
		// achievement's id; any other value returns false straight away.
		if(e.equals(metric) && character.getCharacterStats().getAchievementAwarded(this.getId()) == -1) {
			try {
				String destroyedItemId = ((JSONObject)dataContext).getString("itemId");
				
				// An id takes precedence, so type and subtype are ignored when one is set: with
				// props {itemId:"a", itemType:"b"}, only "a" is compared.
				if(this.itemId != null) {
					return this.itemId.equals(destroyedItemId);
				} else if(this.itemType != null) {
					// Type and subtype come from the world's item definitions, looked up by the
					// removed item's id; when a subtype is configured, both must match.
					itemDef = State.instance().getWorld().getItemDefinitions().getItemDef(destroyedItemId);
					
					if(this.itemSubType != null) {
						return(this.itemType.equals(itemDef.getItemType()) && this.itemSubType.equals(itemDef.getItemSubType()));
					} else {
						return(this.itemType.equals(itemDef.getItemType()));
					}
				} else if(this.itemSubType != null) {
					itemDef = State.instance().getWorld().getItemDefinitions().getItemDef(destroyedItemId);

					return this.itemSubType.equals(itemDef.getItemSubType());
				}
			} catch(JSONException e2) {
				return false;
			}
			
			// Reached only when none of the three props is set, so such an achievement never
			// matches.
			return false;
		} else {
			return false;
		}
	}

	@Override
	public final Collection getMetricsObserved() {
		return observedMetrics;
	}
}
