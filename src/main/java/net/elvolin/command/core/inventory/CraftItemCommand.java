package net.elvolin.command.core.inventory;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.stats.ICharacterStats;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.recipe.Recipe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crafts the recipe that the player's crafting inventory contents match for a pattern group (the
 * recipe's craft type), as CRAFTING.PATTERN.QUERY finds it. The recipe's cost is taken from the
 * crafting slots and its stamina from the player, the result is given (bound to the quest of a
 * quest item among the contents) and counts as crafted. Payload from the client: UTF pattern
 * group. Answer: boolean crafted, false when nothing matches, the stamina is short or the result
 * has no room.
 */
public class CraftItemCommand extends Command {
	
	/**
	 * Body of the last answer built; getCommandLength returns its length.
	 */
	protected Response internalResponse;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.CRAFT.ITEM";
	}

	@Override
	public String getName() {
		return "Craft Item";
	}

	@Override
	public String getDescription() {
		return "Crafts the recipe that the player's crafting inventory contents match.";
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}

	@Override
	public int getCommandLength() {
		return internalResponse.length();
	}

	@Override
	public void handle(CommandRequest cr) throws IOException {
		String patternGroup = cr.getData().readUTF();
		
		PlayerCharacter character = cr.getOrigin().getAccount().getActiveCharacter();
		
		// Null when no recipe of this group matches the contents at the player's crafting level
		// for the group.
		Recipe recipe = State.instance().getWorld().getRecipes().getRecipe(
				character.getCraftingContents(),
				patternGroup,
				character.getCharacterStats().getCraftingLevel(patternGroup)
				);
		
		Item result = recipe != null ? State.instance().getWorld().getItemDefinitions().getItemDef(recipe.getResult().getItemId()) : null;
		
		// A result without a stamina cost reads -1.
		int stamina = recipe != null ? Math.max(0, recipe.getResult().getStamina()) : 0;
		
		// Every check runs before anything is taken, so an answer of false leaves the contents and
		// stamina as they were.
		boolean crafted = result != null
				&& character.getCharacterStats().getCurrentStamina() >= stamina
				&& character.canAssignItem(result, recipe.getResult().getStackSize());
		
		if(crafted) {
			// The quest is read before debit runs, while the ingredients are still in the crafting
			// slots. When several quest items are present, the last one found sets it.
			String questDef = null;
			
			for(ItemInstance ingredient : character.getCraftingContents()) {
				if(ingredient != null && ingredient.isQuestItem()) {
					questDef = ingredient.getQuestDef();
				}
			}
			
			recipe.debit(character);
			
			character.getCharacterStats().modifyStamina(-stamina, ICharacterStats.STAMINA_MODIFY_CAUSE_CRAFTING, recipe);
			
			try {
				CommandProperties props = new CommandProperties();
				
				props.setCharacter("playerCharacter", character);
				props.setItem("item", result);
				props.setInt("amount", recipe.getResult().getStackSize());
				props.setBoolean("isQuestItem", questDef != null);
				props.setString("questDef", questDef);
				props.setString("crafter", character.getName());
				
				// The result is given through a queued ASSIGN.ITEM request, so it arrives after
				// the cost and stamina have been taken.
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", props);
			} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
			}
			
			try {
				JSONObject metric = new JSONObject();
				
				metric.put("item", result.getItemId());
				metric.put("craftType", recipe.getCraftType());
				metric.put("stackSize", recipe.getResult().getStackSize());
				
				character.getMetricsManager().handleMetricUpdate("CORE.METRIC.ITEM.CRAFTED", metric);
			} catch(JSONException e) {
			}
		}
		
		// The answer is sent in every case, as false when nothing was crafted.
		internalResponse = this.initializeInternalResponse();
		
		internalResponse.out.writeBoolean(crafted);
		
		Response response;

		(response                     = this.initializeResponse()).out
		.write(internalResponse.bytes());

		// Only the requesting connection gets the answer.
		cr.getOrigin().sendMessage(response.bytes());
	}

}
