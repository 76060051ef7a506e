/*
 * Runs a crafting station as a powered consumer that also trades matter and information over
 * conduits. Each time the recipe is needed, the station asks the provider linked to its recipe
 * container for a recipe id. It keeps the recipe only if the craft type matches, and the arc cost
 * scales with the recipe's ingredient count. As a matter consumer it requests the ingredients its
 * empty arranged slots need and places arrivals into those slots. As a provider it crafts and
 * hands out the result when powered and the contents match. updateState reacts when the recipe
 * changes.
 */
package net.elvolin.state.item.arc.handler;

import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.arc.handler.information.IInformationProviderArcHandler;
import net.elvolin.state.item.arc.handler.matter.IMatterConsumerArcHandler;
import net.elvolin.state.item.arc.handler.matter.IMatterProviderArcHandler;
import net.elvolin.state.item.arc.handler.matter.MatterRequest;
import net.elvolin.state.item.arc.handler.matter.MatterResponse;
import net.elvolin.state.mail.Mail;
import net.elvolin.state.recipe.Recipe;
import net.elvolin.state.recipe.RecipeItem;

public class CraftingStationArcHandler extends ConsumerArcHandler implements IInformationProviderArcHandler, IMatterConsumerArcHandler, IMatterProviderArcHandler {
	public static final int		CONDUIT_CURRENT_RECIPE_COMPLETION_PERCENTAGE	= 0;
	public static final int		CONDUIT_CURRENT_RECIPE_COMPLETION				= 1;
	public static final int		CONDUIT_MAXIMUM_RECIPE_COMPLETION				= 2;
	public static final int		CONDUIT_CURRENT_ARCS_CONSUMED					= 3;
	
	/**
	 * Recipe seen at the last init or updateState, compared by reference to detect a change.
	 */
	private Recipe				currentRecipe									= null;
	
	@Override
	public void init(PlaceableItemInstance pii) {
		super.init(pii);
		
		this.currentRecipe = this.findRecipe();
	}
	
	@Override
	public void updateState() {
		/*
		 * If the recipe has changed, move the current crafting contents
		 * into Lost & Found mail and clear the crafting slots.
		 */
		Recipe recipe = findRecipe();
		
		// Reference comparison: a different Recipe object, or null against non-null, counts as a
		// change.
		if(recipe != currentRecipe) {
			currentRecipe = recipe;
			
			List<ItemDefAndStackSize> itemsRecovered = new ArrayList<ItemDefAndStackSize>();
			ItemInstance inventoryItem;
			
			// Each occupied slot of type 4 is both recorded for mail and queued for removal.
			for(int i=0;i<pii.getInventoryLength(4);i++) {
				if((inventoryItem = pii.getInventoryItem(i, 4)) != null) {
					boolean stacked = false;
					
					for(ItemDefAndStackSize itemsRecoverdItem:itemsRecovered) {
						// An item merges into an earlier entry of the same stackable definition
						// while the sum stays at or below 64: stacks of 40 and 20 become 60, while
						// 40 and 30 stay as two entries.
						if(
								inventoryItem.getItemDef().isStackable()
								&&
								inventoryItem.getItemDef()==itemsRecoverdItem.item
								&&
								inventoryItem.getStackSize()+itemsRecoverdItem.stackSize<=64
						) {
							stacked = true;
							
							itemsRecoverdItem.stackSize += inventoryItem.getStackSize();
							break;
						}
					}
					
					if(!stacked) {
						itemsRecovered.add(new ItemDefAndStackSize(inventoryItem.getItemDef(),inventoryItem.getStackSize()));
					}
					
					// Removal is queued as a game request with destroy set; if the command is
					// unsupported, the exception is ignored and the slot is left as it is.
					try {
						CommandProperties commandProperties = new CommandProperties();
						
						commandProperties.setPlaceableItemInstance(	"placeableItemInstance",	pii);
						commandProperties.setBoolean(				"destroy",					true);
						commandProperties.setInt(					"slotIndex",				i);
						commandProperties.setInt(					"slotType",					4);
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", commandProperties);
					} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
				}
			}
			
			// Only the item's placer is mailed; without a placer the recovered list is not sent
			// anywhere.
			if(itemsRecovered.size()>0 && pii.hasPlacer()) {
				PlayerCharacter pc = State.instance().findCharacter(pii.getPlacer());

				int itemIndex = 0;
				Mail lostAndFoundMail;
				// Attachments go nine to a mail: 20 recovered entries produce mails holding 9, 9
				// and 2.
				for(int i=0;i<itemsRecovered.size();i+=9) {
					itemIndex								= 0;
					lostAndFoundMail						= State.instance().getWorld().getMailCache().newLostAndFoundMail(pc);
					
					for(int j=i;j<itemsRecovered.size() && itemIndex<9;j++) {
						lostAndFoundMail.setAttachment(itemIndex++, itemsRecovered.get(j).toString());
					}
					
					State.instance().getWorld().getMailCache().sendMail(lostAndFoundMail);
				}
			}
		}
	}
	
	/**
	 * Sums the stack sizes of all non-null recipe entries; gives 0 when no recipe is found.
	 */
	protected double getTotalRecipeItemCount() {
		Recipe recipe = findRecipe();
		
		double totalRecipeItemCount = 0.0;
		
		if(recipe!=null) {
			for(RecipeItem recipeItem:recipe.listRecipe()) {
				if(recipeItem!=null) {
					totalRecipeItemCount += recipeItem.getStackSize();
				}
			}
		}
		
		return totalRecipeItemCount;
	}
	
	/**
	 * Counts stacks by size and unstackable items as one, without checking that they belong to the
	 * recipe.
	 */
	protected double getCurrentRecipeItemCount() {
		Recipe recipe = findRecipe();
		
		double currentRecipeItemCount = 0.0;
		
		if(recipe!=null) {
			ItemInstance inventoryItem;
			
			for(int i=0;i<pii.getInventoryLength(4);i++) {
				if((inventoryItem = pii.getInventoryItem(i, 4)) != null) {
					if(inventoryItem.getItemDef().isStackable()) {
						currentRecipeItemCount += inventoryItem.getStackSize();
					} else {
						currentRecipeItemCount += 1;
					}
					
				}
			}
			
		}
		
		return currentRecipeItemCount;
	}
	
	@Override
	protected double getArcsConsumed() {
		// Each required item costs 20 arcs, so a recipe of 3 + 2 + 4 items needs 180, and no
		// recipe needs 0.
		return getTotalRecipeItemCount()*20;
	}
	
	/**
	 * Asks the information provider linked to the recipe container slot
	 * for the recipe id and looks up the recipe, if it fits this station's craft type.
	 * 
	 * @return		The recipe, or null.
	 */
	private Recipe findRecipe() {
		Recipe recipe = null;
		
		ItemInstance recipeContainer =  pii.getInventoryItem(
				0,
				12
		);
		
		PlaceableItemInstance recipeDataStore = null;
		String recipeUUID;
		
		// The container's active sibling for 13 is queried for family 3 at the container's sibling
		// index, and the answer is cast to the recipe id string.
		if(
				recipeContainer!=null
				&&
				(recipeDataStore = recipeContainer.getActiveSiblingLocation(13)) != null
				&&
				(recipeUUID = (String)((IInformationProviderArcHandler)recipeDataStore.getArcHandler()).informationRequest(
						recipeContainer.indexOfSibling(13),
						3
				)) != null
		) {
			recipe = State.instance().getWorld().getRecipes().getRecipe(recipeUUID);
			
			try {
				// A missing recipe, a craft type that differs from the station's definition, or a
				// failure to read craftType all yield null.
				if(recipe == null || !recipe.getCraftType().equals(pii.getItemDef().getProps().getString("craftType"))) {
					recipe = null;
				}
			} catch (Exception e) {
				recipe = null;
			}
		}
		
		return recipe;
	}

	@Override
	public MatterRequest requestForMatterInitiated(int channel) {
		MatterRequest matterRequest = null;
		Recipe recipe;
		int[] arrangement = (recipe = findRecipe()) != null ? recipe.getCraftingArrangement() : null;
		ArrayList<ItemDefAndStackSize> itemsRequested = new ArrayList<ItemDefAndStackSize>();
		
		if(recipe != null) {
			int index = 0;
			
			for(RecipeItem recipeItem:recipe.listRecipe()) {
				if((recipeItem != null)) {
					boolean stacked = false;
					if(pii.getInventoryItem(arrangement[index], 4) != null) {
						/*
						 * Slot already filled.
						 */
					} else {
						// One request per item id, using the stack size of the first entry whose
						// slot is empty; later entries with the same id add nothing.
						for(ItemDefAndStackSize item:itemsRequested) {
							if(item.item.getItemId().equals(recipeItem.getItemId())) {
								stacked = true;
								break;
							}
						}
						
						if(!stacked) {
							itemsRequested.add(
									new ItemDefAndStackSize(
											State.instance().getWorld().getItemDefinitions().getItemDef(recipeItem.getItemId()),
											recipeItem.getStackSize()
									)
							);
						}
					}
				}
				
				// Advanced for every entry, null ones included, so it stays aligned with
				// arrangement.
				index++;
			}
			
		}
		
		// An empty list yields null, meaning nothing is requested.
		if(itemsRequested.size()>0) {
			matterRequest = new MatterRequest(pii);
			
			matterRequest.restrictToItemsRequested(itemsRequested);
		}
		
		return matterRequest;
	}

	@Override
	public boolean matterRequestFulfilled(int channel, MatterResponse matterResponse) {
		if(matterResponse != null) {
			if(matterResponse.getSourceSlotType() == -1) {
				Recipe recipe;
				int[] arrangement = (recipe = findRecipe()).getCraftingArrangement();
				
				// A crafted result has no source slot; its definition comes with the response.
				ItemDefAndStackSize finalItem = new ItemDefAndStackSize(
							matterResponse.getItemResponse(),
							matterResponse.getStackSizeResponse()
				);
				
				RecipeItem									recipeItem		= null;
				ItemInstance								arrangementItem	= null;
				
				// Picks the first recipe entry with the arriving item's id whose slot is empty, or
				// is stackable and stays within the recipe's stack size after adding: needing 4
				// and holding 1, an arrival of 3 fits, an arrival of 4 does not.
				for(int i=0;i<recipe.listRecipe().size();i++) {
					if((recipeItem = recipe.listRecipe().get(i)) != null) {
						if(
								finalItem.item.getItemId().equals(recipeItem.getItemId())
								&&
								(
										(arrangementItem = pii.getInventoryItem(arrangement[i], 4)) == null
										||
										(
												arrangementItem.getItemDef().isStackable()
												&&
												recipeItem.getStackSize()>=finalItem.stackSize+arrangementItem.getStackSize()
										)
								)
						) {
							// The crafted item is assigned straight into the chosen slot as
							// crafting output, not moved from another inventory.
							try {
								CommandProperties cp = new CommandProperties();
										
								cp.setPlaceableItemInstance	("destination",							pii);
								cp.setItem(					"item",									matterResponse.getItemResponse());
								cp.setInt(					"amount",								matterResponse.getStackSizeResponse());
								cp.setBoolean(				"asCrafting",							true);
								cp.setInt(					"slotIndex",							arrangement[i]);
								
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", cp);
							} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
								// In this branch only the first qualifying slot gets an assign
								// request.
								break;
							}
							
							// Returns after the first qualifying slot, so one response fills at
							// most one slot.
							return true;
						}
					}
				}
			} else {
				Recipe recipe;
				int[] arrangement = (recipe = findRecipe()).getCraftingArrangement();
				
				// The definition is read from the item still sitting in the responder's source
				// slot.
				ItemDefAndStackSize finalItem = new ItemDefAndStackSize(
							matterResponse.getRespondingItem().getInventoryItem(matterResponse.getSourceSlotIndex(), matterResponse.getSourceSlotType()).getItemDef(),
							matterResponse.getStackSizeResponse()
				);
				
				RecipeItem									recipeItem		= null;
				ItemInstance								arrangementItem	= null;
				
				for(int i=0;i<recipe.listRecipe().size();i++) {
					if((recipeItem = recipe.listRecipe().get(i)) != null) {
						if(
								finalItem.item.getItemId().equals(recipeItem.getItemId())
								&&
								(
										(arrangementItem = pii.getInventoryItem(arrangement[i], 4)) == null
										||
										(
												arrangementItem.getItemDef().isStackable()
												&&
												recipeItem.getStackSize()>=finalItem.stackSize+arrangementItem.getStackSize()
										)
								)
						) {
							// Queues a move of the responded amount from the responder's source
							// slot into the chosen slot.
							try {
								CommandProperties moveRequest = new CommandProperties();
								
								moveRequest.setPlaceableItemInstance(	"sourcePlaceableItemInstance",		matterResponse.getRespondingItem());
								moveRequest.setPlaceableItemInstance(	"destinationPlaceableItemInstance",	pii);
								moveRequest.setInt(						"destinationSlotType",				4);
								moveRequest.setInt(						"destinationSlotIndex",				arrangement[i]);
								moveRequest.setInt(						"sourceSlotType",					matterResponse.getSourceSlotType());
								moveRequest.setInt(						"sourceSlotIndex",					matterResponse.getSourceSlotIndex());
								moveRequest.setInt(						"amountToMove",						matterResponse.getStackSizeResponse());
								
								State.instance().getGame().addIncomingRequest("CORE.COMMAND.MOVE.INVENTORY.ITEM", moveRequest);
							} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
							
							return true;
						}
					}
				}
			}
			
			// Any non-null response counts as fulfilled, even when no slot matched; only a null
			// response returns false.
			return true;
		}
		
		return false;
	}
	
	@Override
	public MatterResponse matterRequested(int channel, MatterRequest matterRequest) {
		MatterResponse matterResponse		= null;
		Recipe recipe;
		Item result;
		
		if(
				(recipe = findRecipe()) != null
				&&
				(result = State.instance().getWorld().getItemDefinitions().getItemDef(recipe.getResult().getItemId())) != null
		) {
			
			for(ItemDefAndStackSize requested:matterRequest.getItemsRequested()) {
				
				// Requests for anything other than this recipe's result are skipped, unless the
				// request is the ITEMS_ALL wildcard.
				if(requested.item != MatterRequest.ITEMS_ALL.item && requested.item != result) {
					continue;
				}
				
				// The crafting level comes from the placer's stats for the recipe's craft type, or
				// is 3 when there is no placer.
				if(pii.isPowered() && recipe.matches(pii.getCraftingContents(), pii.hasPlacer()?State.instance().findCharacter(pii.getPlacer()).getCharacterStats().getCraftingLevel(recipe.getCraftType()):3)) {
					// Ingredients are debited before the response is built, and the station is
					// then unpowered, so each power-up allows one craft.
					recipe.debit(pii);
					
					matterResponse			= new MatterResponse(matterRequest, pii, result, recipe.getResult().getStackSize());
					
					pii.setPowered(false);
					
					break;
				}
			}
			
		}
		
		return matterResponse;
	}
	
	@Override
	public Object informationRequest(int positionInParent, int... informationOutputFamilies) {
		for(int informationOutputFamily:informationOutputFamilies) {
			if(1 == informationOutputFamily) {
				switch(positionInParent) {
					case CONDUIT_CURRENT_RECIPE_COMPLETION_PERCENTAGE:
						// Completion fraction, e.g. 3 of 6 items gives 0.5; with no recipe both
						// counts are 0 and the division gives NaN.
						return getCurrentRecipeItemCount()/getTotalRecipeItemCount();
					case CONDUIT_CURRENT_RECIPE_COMPLETION:
						return getCurrentRecipeItemCount();
					case CONDUIT_MAXIMUM_RECIPE_COMPLETION:
						return getTotalRecipeItemCount();
					case CONDUIT_CURRENT_ARCS_CONSUMED:
						return getArcsConsumed();
				}
			}
		}
		return null;
	}
	
	@Override
	public boolean conformsToInformationContract(int positionInParent, int... informationOutputFamilies) {
		// Any family 1 in the list conforms, whatever the position.
		for(int informationOutputFamily:informationOutputFamilies) {
			if(1 == informationOutputFamily) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void updateInformationValue(Object informationValue) {
		// nothing to do.  we are the source of the value.
	}
	
	@Override
	public Object getInformationValue() {
		return null;
	}
}
