package net.elvolin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.item.Item;
import net.elvolin.state.recipe.Recipe;
import net.elvolin.state.recipe.RecipeItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the recipe listing served to the website at /csSupport/recipes: every recipe, sorted by
 * id, with its result and ingredients named from their item definitions.
 */
public class WebsiteRecipeManifestGenerator {
	/**
	 * One object per recipe: recipeId, craftType, type, level, result and ingredients (in recipe
	 * order, null for empty grid cells). Each item is its recipe JSON plus "name" and
	 * "description".
	 */
	public static JSONArray getRecipeManifest() {
		JSONArray manifest = new JSONArray();

		List<Recipe> recipes = new ArrayList<>(WorldGenerator.getRecipes().listRecipes());

		// Copied before sorting, so the recipe store's own collection keeps its order.
		Collections.sort(recipes);

		for(Recipe recipe : recipes) {
			JSONObject entry = new JSONObject();
			JSONArray ingredients = new JSONArray();

			entry.put("recipeId", recipe.getRecipeId());
			entry.put("craftType", recipe.getCraftType());
			entry.put("type", recipe.getRecipeType());
			entry.put("level", recipe.getLevel());
			entry.put("result", describe(recipe.getResult()));
			// The array is attached by reference before it is filled, so the later puts still
			// appear in the entry.
			entry.put("ingredients", ingredients);

			for(RecipeItem ingredient : recipe.listRecipe()) {
				// NULL holds the slot, so ingredient positions match the recipe's order.
				ingredients.put(ingredient == null ? JSONObject.NULL : describe(ingredient));
			}

			manifest.put(entry);
		}

		return manifest;
	}

	private static JSONObject describe(RecipeItem recipeItem) {
		// name and description are written into the object from toJSONObject and overwrite any
		// keys of the same name.
		JSONObject described = recipeItem.toJSONObject();

		Item item = WorldGenerator.getItemDefinitions().getItemDef(recipeItem.getItemId());

		described.put("name", item.getName());
		described.put("description", item.getDescription());

		return described;
	}
}
