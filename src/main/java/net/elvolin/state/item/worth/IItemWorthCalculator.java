/*
 * Contract for filling in item worths from a JSON config, the item definitions and their recipes.
 */
package net.elvolin.state.item.worth;

import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.state.recipe.Recipes;

import org.json.JSONObject;

public abstract interface IItemWorthCalculator {
	public abstract void calculateWorth(JSONObject config, ItemDefinitions itemDefs, Recipes recipes);
}
