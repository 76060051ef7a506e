/*
 * Prices every item definition in a shared currency. Worths are cleared, seeded from the config's
 * fixed costs, and then derived for crafted results by walking their recipes, with nested recipes
 * priced first through recursion. A result that already has a worth returns it at once, so no
 * result is priced twice. Afterwards the items are sorted by id into groups, which are used only
 * to log how many are worthless, base, odd or crafted.
 */
package net.elvolin.state.item.worth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.state.State;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemDefinitions;
import net.elvolin.state.recipe.Recipe;
import net.elvolin.state.recipe.RecipeItem;
import net.elvolin.state.recipe.Recipes;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultItemWorthCalculator implements IItemWorthCalculator {
	private static Logger logger =
		LoggerFactory.getLogger(DefaultItemWorthCalculator.class);
	
	@Override
	public void calculateWorth(JSONObject config, ItemDefinitions itemDefs, Recipes recipes) {
		try {
			for(Item item : itemDefs.listItemDefinitions()) {
				item.setWorth(null);
			}
			
			// The costs object maps item ids to fixed whole-number prices; ids without a
			// definition are skipped, and if costs is missing no item is seeded.
			for(Iterator<String> itemIds = config.getJSONObject("costs").keys();itemIds.hasNext(); ) {
				String itemId = itemIds.next();
				
				Item   item   = itemDefs.getItemDef(itemId);
				
				if(item != null) {
					item.setWorth(State.instance().getWorld().newCurrencyInstance());
					item.getWorth().fromPrimitive( config.getJSONObject("costs").getLong(itemId) );
				}
			}
		} catch(Exception e) {
		}
	
		ItemIdComparator comparator = new ItemIdComparator();
		
		List<Recipe>     recipeBank = new ArrayList<Recipe>();
		
		recipeBank.addAll(recipes.listRecipes());
		
		// Each recipe is taken off the bank before it is priced, and the recursion removes nested
		// ones too, so the loop ends even if pricing a recipe fails.
		while(recipeBank.size() > 0) {
			calculateRecipeWorth(recipeBank.remove(0), recipeBank, config, itemDefs, recipes);
		}
		
		Set<Item>        worthlessItems    = new TreeSet<Item>(comparator);
		Set<Item>        baseItemsLeft     = new TreeSet<Item>(comparator);
		Set<Item>        oddItems          = new TreeSet<Item>(comparator);
		Set<Item>        recipiedItems     = new TreeSet<Item>(comparator);
		Set<Item>        allButRecipiedItems    = new TreeSet<Item>(comparator);
		
		Item             item;
		
		for(Iterator<Item> items = itemDefs.listItemDefinitions().iterator();items.hasNext();) {
			item = items.next();
			
			// Non-instanced items, NPC-only items and the play-hand action item are left out of
			// every group.
			if(item.isNonInstanced() || item.isNpcOnly() || "ACTION.PLAY.HAND".equals(item.getItemId())) {
				continue;
			}
			
			// The first matching check wins, so an item that is both crafted and used as an
			// ingredient counts as crafted.
			if(item.getWorth() == null) {
				worthlessItems.add(item);
			} else if(recipes.isItemMadeFromRecipe(item)) {
				recipiedItems.add(item);
			} else if(recipes.isItemUsedInRecipe(item)) {
				baseItemsLeft.add(item);
				
				allButRecipiedItems.add(item);
			} else {
				oddItems.add(item);
				
				allButRecipiedItems.add(item);
			}
		}
		
		logger.info("Item worth calculation complete");
		logger.info("Worthless items found: {}", worthlessItems.size());
		logger.info("Base      items found: {}", baseItemsLeft.size());
		logger.info("Odd       items found: {}", oddItems.size());
		logger.info("Recipied  items found: {}", recipiedItems.size());
	}
	
	/**
	 * Returns the result's worth per unit and prices the result if it has no worth yet. Each
	 * ingredient's worth is multiplied by its stack size, and by unconsumedModifier if it is not
	 * consumed, then summed. The sum is divided by the result's stack size and scaled by the type,
	 * discipline and tier modifiers. Example: A worth 10 in a stack of 2, plus unconsumed B worth
	 * 5 at modifier 0.5, gives 20 + 3 = 23; a result stack of 2 then gives round(11.5) = 12.
	 */
	private static long calculateRecipeWorth(Recipe recipe, List<Recipe> recipeBank, JSONObject config, ItemDefinitions itemDefs, Recipes recipes) {
		long worth = 0;
		
		Item result = itemDefs.getItemDef(recipe.getResult().getItemId());
		
		if(result.getWorth() != null) {
			worth = result.getWorth().toPrimitive();
			
			if(recipeBank.contains(recipe)) {
				recipeBank.remove(recipe);
			}
		} else {
			RecipeItem recipeItem;
			Item       item;
			long       itemWorth;
			
			for(Iterator<RecipeItem> items = recipe.listRecipe().iterator(); items.hasNext(); ) {
				if((recipeItem = items.next()) == null) {
					continue;
				}
				
				itemWorth = 0;
				
				item      = itemDefs.getItemDef(recipeItem.getItemId());
				
				// Crafted ingredients are priced by recursion, which also takes their recipe off
				// the bank once it is priced.
				if(recipes.isItemMadeFromRecipe(item)) {
					itemWorth =
		            calculateRecipeWorth(recipes.recipeForItem(item), recipeBank, config, itemDefs, recipes);
				} else {
					// An ingredient with no worth and no recipe is logged and counts as 0.
					try {
						itemWorth = item.getWorth().toPrimitive();
					} catch(Exception e) {
						logger.error("WTF: {}.",recipeItem.getItemId());
					}
				}
				
				if(recipeItem.getStackSize() > 1) {
					itemWorth *= recipeItem.getStackSize();
				}
				
				try {
					if(!recipeItem.isConsumed()) {
						itemWorth = Math.round(itemWorth *
						                       config.getDouble("unconsumedModifier"));
					}
				} catch(Exception e) {
				}
				
				worth += itemWorth;
			}
			
			if(recipe.getResult().getStackSize() > 1) {
				worth = Math.round((double)worth / (double)recipe.getResult().getStackSize());
			}
			
			try {
				// Only the first type key equal to the result's type applies, and a result with no
				// type gets no type modifier.
				for(Iterator<String> types = config.getJSONObject("itemTypeModifiers").keys(); types.hasNext(); ) {
					String type = types.next();
					
					if(result.getItemType() == null) {
						break;
					} else if(result.getItemType().equals(type)) {
						worth = Math.round(worth * config.getJSONObject("itemTypeModifiers").getDouble(type));
						
						break;
					}
				}
			} catch(Exception e) {
			}
			
			try {
				worth = Math.round(worth * config.getJSONObject("craftingDisciplineModifiers").getDouble(recipe.getCraftType()));
			} catch(Exception e) {
			}
			
			try {
				// The tier modifier is chosen by slot count, null slots included: 9, 16 and 25
				// take the first, second and third entries, and any other count takes none.
				switch(recipe.listRecipe().size()) {
					case 9 : worth = Math.round(worth * config.getJSONArray("craftingTierModifiers").getDouble(0)); break;
					case 16: worth = Math.round(worth * config.getJSONArray("craftingTierModifiers").getDouble(1)); break;
					case 25: worth = Math.round(worth * config.getJSONArray("craftingTierModifiers").getDouble(2)); break;
				}
			} catch(Exception e) {
			}
			
			try {
				// The currency class is loaded by the name set for the CURRENCY subsystem; if that
				// fails, the result keeps no worth, but the computed value is still returned.
				result.setWorth((ICurrency)net.elvolin.state.character.Character.class.getClassLoader().loadClass(
				                              State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY"))
				                                                          .newInstance());
				
				result.getWorth().fromPrimitive(worth);
			
				if(recipeBank.contains(recipe)) {
					recipeBank.remove(recipe);
				}
			} catch(Exception e) {
			}
		}
		
		return worth;
	}
}
