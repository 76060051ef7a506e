/*
 * Holds one crafting recipe loaded from a JSON definition: an id, a type, a craft type, an ordered
 * ingredient list and a result entry. matches decides whether a grid of item instances satisfies
 * the recipe, either slot by slot along a fixed arrangement or in any order. The two debit
 * overloads then apply the recipe's cost to a character's or a placeable item's crafting slots,
 * using the same pairing so that an accepted grid is debited slot for slot. Each paired item is
 * consumed, worn down through a queued game request, or replaced by its craftingTransform item.
 * The recipe can also be written back to JSON or to a binary form.
 */
package net.elvolin.state.recipe;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipe implements Comparable<Recipe>,JSONObjectSerializable,ToBinary {
	/**
	 * Values of the definition's "type" key, which choose how matches and debit pair grid slots
	 * with recipe items. Any other value falls through both switches: it never matches and debits
	 * nothing.
	 */
	public static final int TYPE_EXACT	= 0;
	public static final int TYPE_SUBSET	= 1;
	public static final int TYPE_FREEFORM	= 2;
	
	private String recipeId;
	private String craftType;
	private int recipeType;
	/**
	 * Ingredients in definition order. For non-freeform types, null entries stay as placeholders
	 * so that index i lines up with position i of the crafting arrangement. Freeform recipes hold
	 * only real items.
	 */
	private List<RecipeItem> recipeItems = new ArrayList<RecipeItem>();
	/**
	 * Read from the definition's "result" object. toJSONObject and toBytes dereference it, so it
	 * must be set before serializing.
	 */
	private RecipeItem result;

	/**
	 * Any JSONException from a missing or mistyped key is swallowed. For example, a definition
	 * without "recipe" fails on the first read, so every field keeps its default and recipeItems
	 * stays empty.
	 */
	public Recipe(JSONObject def) {		
		try {
			fromJSONObject(def);
		} catch (JSONException e) {
		}
	}

	@Override
	public int compareTo(Recipe o) {		
		// Orders recipes by the natural String order of their ids, so two recipes with equal ids
		// compare as 0 whatever their contents.
		return getRecipeId().compareTo(o.getRecipeId());
	}
	
	/**
	 * Applies the recipe's cost to the character's crafting slots and expects a grid that matches
	 * accepted. A filled slot paired with a consumed recipe item is removed or reduced. Otherwise
	 * it loses one durability if durable, otherwise it is swapped for its craftingTransform item
	 * if it has one. If none of these applies, it is left alone.
	 */
	public void debit(net.elvolin.state.character.Character playerCharacter) {
		ItemInstance[] playerCrafting = playerCharacter.getCraftingContents();
		
		switch(recipeType) {
			case(Recipe.TYPE_EXACT): {			
				// Recipe item i belongs to grid slot recipeArrangement[i]. Because matches rejects
				// a filled slot paired with a null placeholder, each filled slot reached here has
				// a recipe item.
				int[] recipeArrangement = getCraftingArrangementForRecipeSize(recipeItems.size());				
				
				for(int i=0;i<recipeArrangement.length;i++) {
					ItemInstance craftItem = playerCrafting[recipeArrangement[i]];
					
					if(craftItem != null) {				
						RecipeItem recipeItem = recipeItems.get(i);
						
						// Consumption is checked first, so a durable item in a consumed position
						// is removed rather than worn.
						if(recipeItem.isConsumed()) {
							consumeItem(playerCharacter,craftItem,recipeItem,recipeArrangement[i]);
						} else {
							if(craftItem.isDurable()) {
								reduceDurability(playerCharacter,craftItem,recipeItem,recipeArrangement[i]);
							} else {
								// Transform into an item
								if(craftItem.getItemDef().getProps().has("craftingTransform")) {
									transformCraftingItem(playerCharacter,craftItem,recipeItem,recipeArrangement[i]);
								}
							}
						}
					}
				}
				
				break;
			}
			case(Recipe.TYPE_SUBSET): {
				break;
			}
			case(Recipe.TYPE_FREEFORM): {
				// modified[j] holds the slot matched to recipe item j, and -1 means none yet. Each
				// filled slot pays for the first unmatched recipe item it satisfies, then stops.
				int[] modified = new int[recipeItems.size()];
				
				// Filling with -1 is required because 0 is a valid slot index.
				Arrays.fill(modified, -1);
								
				for(int i=0;i<playerCrafting.length;i++) {
					ItemInstance craftItem = playerCrafting[i];
					
					if(craftItem == null) {
						continue;
					}
					
					// Check to see if this item is part of the recipe
					for(int j=0;j<modified.length;j++) {
						RecipeItem recipeItem = recipeItems.get(j);
						
						if(!craftItem.getItemDef().getItemId().equals(recipeItem.getItemId())) {							
							continue;
						}
						
						// Make sure the stack is large enough for the recipe item
						if((craftItem.getItemDef().isStackable() || recipeItem.getStackSize() != 1) && craftItem.getStackSize() < recipeItem.getStackSize()) {
							continue;
						}
						
						// Skip a recipe item already matched to a slot
						if(modified[j] != -1) {
							continue;
						}

						// The stack check used the count from before this debit, and the inner
						// loop breaks after one match, so each slot is debited at most once.
						if(recipeItem.isConsumed()) {
							consumeItem(playerCharacter,craftItem,recipeItem,i);
						} else {
							if(craftItem.isDurable()) {
								reduceDurability(playerCharacter,craftItem,recipeItem,i);
							} else {
								// Transform into an item
								if(craftItem.getItemDef().getProps().has("craftingTransform")) {
									transformCraftingItem(playerCharacter,craftItem,recipeItem,i);
								}
							}
						}
						
						// Recording the slot marks recipe item j as paid, so a later slot with the
						// same id moves on to the next matching recipe item.
						modified[j] = i;
						
						break;
					}		
				}
				
				break;
			}
		}
	}
	
	/**
	 * Only a stackable item with something left over keeps its slot. A stack of 5 paying 2 leaves
	 * 3 in place, while a stack of 2 paying 2, or any non-stackable item, is cleared from the slot
	 * and deleted from the world's item cache.
	 */
	private static void consumeItem(net.elvolin.state.character.Character playerCharacter, ItemInstance craftItem, RecipeItem recipeItem, int index) {
		if(recipeItem.isConsumed()) {
			if(craftItem.getItemDef().isStackable() && (craftItem.getStackSize() - recipeItem.getStackSize()) > 0) {
				// We won't trigger anything, just reduce the quantity and move on
				craftItem.setStackSize(craftItem.getStackSize() - recipeItem.getStackSize());				
			} else {
				playerCharacter.setInventory(index,4,null);

				State.instance().getWorld().getItemCache().deleteItem(craftItem.getItemInstanceId());
			}
		}
	}
	
	/**
	 * Does not change durability itself. It builds a durability update request naming the
	 * character, the slot index, slot type 4 and a modify of -1, and hands it to the game. Any
	 * exception while building or submitting it is dropped, so debit continues with the remaining
	 * slots.
	 */
	private static void reduceDurability(net.elvolin.state.character.Character playerCharacter, ItemInstance craftItem, RecipeItem recipeItem, int index) {
		if(!recipeItem.isConsumed() && craftItem.isDurable()) {
			// Reduces the durability by one
			try {
				CommandProperties commandProperties = new CommandProperties();
				
				commandProperties.setCharacter("character", playerCharacter);
				
				commandProperties.setInt("modify",-1);
				commandProperties.setInt("slotIndex",index);
				commandProperties.setInt("slotType",4);				
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE",commandProperties);
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Takes the required count out of the slot, then asks the game to assign the item named by the
	 * craftingTransform prop to the character, in the amount the recipe required. A stackable
	 * stack of 3 paying 1 keeps 2 in the slot and assigns 1 transformed item. A stack of 1, or any
	 * non-stackable item, is cleared and deleted first.
	 */
	private static void transformCraftingItem(net.elvolin.state.character.Character playerCharacter, ItemInstance craftItem, RecipeItem recipeItem, int index) {
		if(!recipeItem.isConsumed() && craftItem.getItemDef().getProps().has("craftingTransform")) {			
			if(craftItem.getItemDef().isStackable()) {
				if((craftItem.getStackSize() - recipeItem.getStackSize()) <= 0) {
					// Need to remove the item from the slot
					playerCharacter.setInventory(index,4,null);
					
					State.instance().getWorld().getItemCache().deleteItem(craftItem.getItemInstanceId());
				} else {
					// Reduces the current stack size
					craftItem.setStackSize(craftItem.getStackSize() - recipeItem.getStackSize());
				}
			} else {
				playerCharacter.setInventory(index,4,null);
				
				State.instance().getWorld().getItemCache().deleteItem(craftItem.getItemInstanceId());				
			}
			
			
			// Create a new item with this transform
			try {	
				// The quest and dungeon values are read from the local reference after the
				// original has left the slot, and are copied into the request so the new item
				// carries the same ones.
				boolean questItem = craftItem.isQuestItem();
				boolean isDungeonItem = craftItem.isDungeonItem();
		
				String questDef = craftItem.getQuestDef();
				
				long dungeonInstanceId = craftItem.getDungeonInstanceId();				
				
				// Fire off a transfer from game to character
				CommandProperties commandProperties = new CommandProperties();
				
				commandProperties.setBoolean("isQuestItem", questItem);
				commandProperties.setString("questDef", questDef);
				commandProperties.setBoolean("isDungeonItem", isDungeonItem);
				commandProperties.setLong("dungeonInstanceId", dungeonInstanceId);
				
				commandProperties.setInt("amount", recipeItem.getStackSize());
				
				commandProperties.setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef(craftItem.getItemDef().getProps().getString("craftingTransform")));
				commandProperties.setCharacter("playerCharacter", playerCharacter);
								
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM",commandProperties);
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Follows the same pairing and per-item rules as the character overload, but reads the
	 * placeable item's crafting contents and sends every removal and request to that container.
	 */
	public void debit(PlaceableItemInstance placableItemInstance) {
		ItemInstance[] playerCrafting = placableItemInstance.getCraftingContents();
				
		switch(recipeType) {
		case(Recipe.TYPE_EXACT): {			
			int[] recipeArrangement = getCraftingArrangementForRecipeSize(recipeItems.size());
			
			for(int i=0;i<recipeArrangement.length;i++) {
				ItemInstance craftItem = playerCrafting[recipeArrangement[i]];
				
				if(craftItem != null) {				
					RecipeItem recipeItem = recipeItems.get(i);
					
					if(recipeItem.isConsumed()) {
						consumeItem(placableItemInstance,craftItem,recipeItem,recipeArrangement[i]);
					} else {
						if(craftItem.isDurable()) {
							reduceDurability(placableItemInstance,craftItem,recipeItem,recipeArrangement[i]);
						} else {
							// Transform into an item
							if(craftItem.getItemDef().getProps().has("craftingTransform")) {
								transformCraftingItem(placableItemInstance,craftItem,recipeItem,recipeArrangement[i]);
							}
						}
					}
				}
			}
			
			break;
		}
		case(Recipe.TYPE_SUBSET): {
			break;
		}
		case(Recipe.TYPE_FREEFORM): {
			// Uses the same greedy slot-to-ingredient pairing as the character overload, with -1
			// marking an ingredient not yet paid for.
			int[] modified = new int[recipeItems.size()];
			
			Arrays.fill(modified, -1);
							
			for(int i=0;i<playerCrafting.length;i++) {
				ItemInstance craftItem = playerCrafting[i];
				
				if(craftItem == null) {
					continue;
				}
				
				// Check to see if this item is part of the recipe
				for(int j=0;j<modified.length;j++) {
					RecipeItem recipeItem = recipeItems.get(j);
					
					if(!craftItem.getItemDef().getItemId().equals(recipeItem.getItemId())) {							
						continue;
					}
					
					// Make sure the stack is large enough for the recipe item
					if((craftItem.getItemDef().isStackable() || recipeItem.getStackSize() != 1) && craftItem.getStackSize() < recipeItem.getStackSize()) {
						continue;
					}
					
					// Skip a recipe item already matched to a slot
					if(modified[j] != -1) {
						continue;
					}

					if(recipeItem.isConsumed()) {
						consumeItem(placableItemInstance,craftItem,recipeItem,i);
					} else {
						if(craftItem.isDurable()) {
							reduceDurability(placableItemInstance,craftItem,recipeItem,i);
						} else {
							// Transform into an item
							if(craftItem.getItemDef().getProps().has("craftingTransform")) {
								transformCraftingItem(placableItemInstance,craftItem,recipeItem,i);
							}
						}
					}
					
					modified[j] = i;
					
					break;
				}		
			}
			
			break;
		}
		}
	}
	
	/**
	 * Applies the same rule as the character version: only a stackable item with a positive
	 * remainder stays, and anything else is cleared from the container's slot and deleted from the
	 * item cache.
	 */
	private static void consumeItem(PlaceableItemInstance placableItemInstance, ItemInstance craftItem, RecipeItem recipeItem, int index) {
		if(recipeItem.isConsumed()) {
			if(craftItem.getItemDef().isStackable() && (craftItem.getStackSize() - recipeItem.getStackSize()) > 0) {
				// We won't trigger anything, just reduce the quantity and move on
				craftItem.setStackSize(craftItem.getStackSize() - recipeItem.getStackSize());				
			} else {
				placableItemInstance.setInventory(index,4,null);

				State.instance().getWorld().getItemCache().deleteItem(craftItem.getItemInstanceId());
			}
		}
	}
	
	/**
	 * Sends the same durability request as the character version, except the target is passed
	 * under "container" instead of "character".
	 */
	private static void reduceDurability(PlaceableItemInstance placableItemInstance, ItemInstance craftItem, RecipeItem recipeItem, int index) {
		if(!recipeItem.isConsumed() && craftItem.isDurable()) {
			// Reduces the durability by one
			try {
				CommandProperties commandProperties = new CommandProperties();
				
				commandProperties.setPlaceableItemInstance("container", placableItemInstance);
				
				commandProperties.setInt("modify",-1);
				commandProperties.setInt("slotIndex",index);
				commandProperties.setInt("slotType",4);				
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE",commandProperties);
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Works like the character version, but the assign request carries asCrafting true, the slot
	 * index and the container as destination. The request therefore names the same slot index the
	 * original occupied.
	 */
	private static void transformCraftingItem(PlaceableItemInstance placableItemInstance, ItemInstance craftItem, RecipeItem recipeItem, int index) {
		if(!recipeItem.isConsumed() && craftItem.getItemDef().getProps().has("craftingTransform")) {			
			if(craftItem.getItemDef().isStackable()) {
				if((craftItem.getStackSize() - recipeItem.getStackSize()) <= 0) {
					// Need to remove the item from the slot
					placableItemInstance.setInventory(index,4,null);
					
					State.instance().getWorld().getItemCache().deleteItem(craftItem.getItemInstanceId());
				} else {
					// Reduces the current stack size
					craftItem.setStackSize(craftItem.getStackSize() - recipeItem.getStackSize());
				}
			} else {
				placableItemInstance.setInventory(index,4,null);
				
				State.instance().getWorld().getItemCache().deleteItem(craftItem.getItemInstanceId());				
			}
			
			
			// Create a new item with this transform
			try {	
				boolean questItem = craftItem.isQuestItem();
				boolean isDungeonItem = craftItem.isDungeonItem();
		
				String questDef = craftItem.getQuestDef();
				
				long dungeonInstanceId = craftItem.getDungeonInstanceId();				
				
				// Fire off a transfer from game to the placeable item
				CommandProperties commandProperties = new CommandProperties();
				
				commandProperties.setBoolean("asCrafting", true);
				commandProperties.setBoolean("isQuestItem", questItem);
				commandProperties.setString("questDef", questDef);
				commandProperties.setBoolean("isDungeonItem", isDungeonItem);
				commandProperties.setLong("dungeonInstanceId", dungeonInstanceId);
				
				commandProperties.setInt("amount", recipeItem.getStackSize());
				commandProperties.setInt("slotIndex", index);
				
				commandProperties.setItem("item", State.instance().getWorld().getItemDefinitions().getItemDef(craftItem.getItemDef().getProps().getString("craftingTransform")));
				commandProperties.setPlaceableItemInstance("destination", placableItemInstance);
								
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM",commandProperties);
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Returns the arrangement for this recipe's ingredient count, placeholders included, as used
	 * by matches and debit.
	 */
	public final int[] getCraftingArrangement() {
		return getCraftingArrangementForRecipeSize(recipeItems.size());
	}
	
	/**
	 * Picks the slot list by exact ingredient count: 9 gives CRAFTING_0_ARRANGEMENT, 16 gives
	 * CRAFTING_1_ARRANGEMENT, and any other count gives CRAFTING_2_ARRANGEMENT. The returned
	 * arrays are the shared static ones, so callers must not modify them.
	 */
	protected final static int[] getCraftingArrangementForRecipeSize(int recipeSize) {
		if(recipeSize == 9) {
			return net.elvolin.state.character.Character.CRAFTING_0_ARRANGEMENT;
		} else if(recipeSize == 16) {
			return net.elvolin.state.character.Character.CRAFTING_1_ARRANGEMENT;		
		}
		
		return net.elvolin.state.character.Character.CRAFTING_2_ARRANGEMENT;
	}
	
	/**
	 * Reports whether the grid contents satisfy this recipe at the given crafting level. Level 0
	 * never matches. For exact recipes, level n uses CRAFTING_ARRANGEMENTS[n - 1] as the set of
	 * usable slots.
	 */
	public boolean matches(ItemInstance[] items, int craftingLevel) {		
		if(craftingLevel == 0) {
			return false;
		}
		
		int[] recipeArrangement = getCraftingArrangementForRecipeSize(recipeItems.size());
		
		switch(recipeType) {
			case(Recipe.TYPE_EXACT): {							
				int[] characterArrangement = net.elvolin.state.character.Character.CRAFTING_ARRANGEMENTS[craftingLevel - 1];
				
				// A recipe whose arrangement has more slots than the level's arrangement cannot
				// match, for example a 16-slot recipe against a 9-slot level arrangement.
				if(recipeArrangement.length > characterArrangement.length) {
					return false;
				}
				
				// Every usable slot outside the recipe's arrangement must be empty.
				// Arrays.binarySearch requires recipeArrangement to be sorted ascending, and a
				// negative result means the slot is not in it.
				for(int i=0;i<characterArrangement.length;i++) {
					if(Arrays.binarySearch(recipeArrangement, characterArrangement[i]) < 0) {
						if(items[characterArrangement[i]] != null) {
							return false;
						}
					}
				}
				
				
				// Checks position by position: slot recipeArrangement[i] must hold recipe item i.
				// An empty slot is allowed only where the recipe has a null placeholder, and a
				// placeholder only where the slot is empty.
				for(int i=0;i<recipeArrangement.length;i++) {
					ItemInstance item = items[recipeArrangement[i]];
					RecipeItem recipeItem = recipeItems.get(i);
					
					if(item != null && recipeItem == null) {
						return false;
					}
					
					if(item == null && recipeItem != null) {
						return false;
					}
					
					if(item == null && recipeItem == null) {
						continue;
					}
					
					if(!item.getItemDef().getItemId().equals(recipeItem.getItemId())) {
						return false;
					}
					
					// A non-stackable item counts as one, so it only satisfies a recipe item
					// needing exactly 1. A stackable item needs at least the required count, so 4
					// held passes for 3 required.
					if(!item.getItemDef().isStackable()) {
						// It's not stackable, so we can only allow a stack size of 1
						if(recipeItem.getStackSize() != 1) {
							return false;
						}
					} else if(item.getStackSize() < recipeItem.getStackSize()) {
						// Item can be stacked and the quantity is less than the required size
						return false;
					}
				}
				
				return true;
			}
			case(Recipe.TYPE_SUBSET): {
				return false;
			}
			case(Recipe.TYPE_FREEFORM): {
				// Matches without regard to order: each filled slot is claimed by the first
				// unclaimed recipe item with the same id and enough stack, and empty slots are
				// counted.
				int blanks = 0;
				
				int[] modified = new int[recipeItems.size()];
				
				Arrays.fill(modified, -1);
				
				for(int i=0;i<items.length;i++) {
					ItemInstance item = items[i];
					
					if(item == null) {
						blanks++;
						
						continue;
					}
					
					// Check to see if this item is part of the recipe
					for(int j=0;j<modified.length;j++) {
						RecipeItem recipeItem = recipeItems.get(j);
						
						if(!item.getItemDef().getItemId().equals(recipeItem.getItemId())) {
							continue;
						}
						
						// Make sure the stack is large enough for the recipe item
						if((item.getItemDef().isStackable() || recipeItem.getStackSize() != 1) && item.getStackSize() < recipeItem.getStackSize()) {
							continue;
						}
						
						// Skip a recipe item already matched to a slot
						if(modified[j] != -1) {
							continue;
						}

						// Claims recipe item j for slot i. debit repeats this exact scan, so on an
						// unchanged grid it pairs the same slots with the same items.
						modified[j] = i;
												
						break;
					}			
				}
				
				// Ties the blank count to the ingredient count. With 3 recipe items exactly 22
				// slots must be empty, so a 25-slot grid holds exactly three items. An extra
				// filled slot that claimed nothing lowers blanks to 21 and fails here.
				if(blanks != (25 - modified.length)) {
					return false;
				}
				
				// Every recipe item must be claimed. For a recipe of A and B, a grid holding A and
				// C passes the blank count but leaves B at -1.
				for(int i=0;i<modified.length;i++) {
					if(modified[i] == -1) {
						return false;
					}
				}
				
				return true;
			}
		}
		
		// Reached only for a type other than the three constants.
		return false;
	}

	public String getRecipeId() {
		return recipeId;
	}

	public void setRecipeId(String id) {
		this.recipeId = id;
	}

	public int getRecipeType() {
		return recipeType;
	}

	public void setRecipeType(int recipeType) {
		this.recipeType = recipeType;
	}
	
	public String getCraftType() {
		return craftType;
	}

	public void setCraftType(String craftType) {
		this.craftType = craftType;
	}

	public RecipeItem getResult() {
		return result;
	}

	public void setResult(RecipeItem result) {
		this.result = result;
	}

	public List<RecipeItem> listRecipe() {
		return recipeItems;
	}

	/**
	 * Buckets the ingredient count, placeholders included: 9 or fewer gives 0, 10 to 16 gives 1,
	 * and anything larger gives 2. Freeform recipes drop their nulls when parsed, so only real
	 * items count for them.
	 */
	public int getLevel() {
		if(recipeItems.size() <= 9) {
			return 0;
		} else if(recipeItems.size() <= 16) {
			return 1;
		}
		
		return 2;
	}

	/**
	 * The "recipe" array is fetched before anything changes, so a definition lacking it throws
	 * with this recipe untouched. A failure on a later key leaves a partial update.
	 */
	@Override
	public void fromJSONObject(JSONObject def) {
		JSONArray arr = def.getJSONArray("recipe");
		
		recipeItems.clear();

		setRecipeId(def.getString("recipeId"));

		setRecipeType(def.getInt("type"));

		setResult(new RecipeItem(def.getJSONObject("result")));
		
		if(def.has("craftType")) {
			setCraftType(def.getString("craftType"));
		} else {
			// craftType defaults to GENERAL when absent, so toJSONObject always has a value to
			// write.
			setCraftType("GENERAL");
		}
		
		// The type is already set at this point, which lets the loop drop null entries for
		// freeform recipes and keep them as positional placeholders for the other types.
		for(int i=0;i<arr.length();i++) {
			if(arr.isNull(i)) {				
				if(getRecipeType() != TYPE_FREEFORM) {
					recipeItems.add(null);
				}
			} else {
				recipeItems.add(new RecipeItem(arr.getJSONObject(i)));		
			}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject recipe = new JSONObject();
		JSONArray arr = new JSONArray();
		
		recipe.put("recipeId", getRecipeId());
		
		recipe.put("type", getRecipeType());
		
		recipe.put("craftType", getCraftType());
		
		recipe.put("result", getResult().toJSONObject());
		
		// The array is attached before it is filled. The object holds that same array, so the
		// entries added below appear in the result.
		recipe.put("recipe", arr);
		
		for(RecipeItem recipeItem : recipeItems) {
			arr.put( recipeItem == null ? null : recipeItem.toJSONObject());
		}
		
		return recipe;
	}

	/**
	 * Binary layout: recipe id as UTF, type as a byte, craft type as UTF, then the result's bytes
	 * with no length prefix, the item count as a byte, and for each entry a presence flag followed
	 * by that item's bytes when present. A reader must know RecipeItem's layout to find where each
	 * entry ends. If any step throws, backing stays null and null is returned.
	 */
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream baos = null;
		EnhancedDataOutputStream edos = null;
		
		byte[] backing = null;
		
		try {
			baos = new ByteArrayOutputStream();
			edos = new EnhancedDataOutputStream(baos);
			
			edos.writeUTF(getRecipeId());
			edos.writeByte(getRecipeType());
			edos.writeUTF(getCraftType());
			
			edos.write(getResult().toBytes());
		
			edos.writeByte(recipeItems.size());
			
			for(RecipeItem recipeItem : recipeItems) {
				if(recipeItem == null) {
					edos.writeBoolean(false);
				} else {
					edos.writeBoolean(true);
					
					edos.write(recipeItem.toBytes());
				}
			}
			
			backing = baos.toByteArray();
		} catch (Exception e) {
		} finally {
			try {
				edos.close();
			} catch (Exception e) {
			}
		}
		
		return backing;
	}
}
