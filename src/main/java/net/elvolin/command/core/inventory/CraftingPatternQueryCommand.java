/*
 * Answers a client query by matching the active character's crafting contents against the world's
 * recipes for one pattern group, at that character's crafting level in the group. The reply
 * carries a found flag. When a recipe matches, it also carries the recipe id, the result item id,
 * stack size and stamina, all wrapped in an outer response sent back to the requesting origin.
 */
package net.elvolin.command.core.inventory;

import java.io.IOException;

import net.elvolin.command.Command;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.recipe.Recipe;
import net.elvolin.state.recipe.RecipeItem;

public class CraftingPatternQueryCommand extends Command {
	
	/**
	 * Payload of the last handle call. getCommandLength reads it, so it is null until handle has
	 * run once.
	 */
	protected Response internalResponse;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.CRAFTING.PATTERN.QUERY";
	}

	@Override
	public String getName() {
		return "Crafting Pattern Query";
	}

	@Override
	public String getDescription() {
		return "Returns the pattern (if any) for the player's crafting inventory contents.";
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
		
		Recipe recipe;
		// Null when no recipe matches or when the matched recipe has no result; either way only
		// the false flag is sent.
		RecipeItem result = ((recipe = State.instance().getWorld().getRecipes().getRecipe(
				cr.getOrigin().getAccount().getActiveCharacter().getCraftingContents(),
				patternGroup,
				cr.getOrigin().getAccount().getActiveCharacter().getCharacterStats().getCraftingLevel(patternGroup)
				)) != null) ? recipe.getResult() : null;
		
		// The payload is built completely before the outer response is initialized and its bytes
		// copied in.
		internalResponse = this.initializeInternalResponse();
		
		if(result != null) {
			internalResponse.out.writeBoolean(true);
			internalResponse.out.writeUTF(recipe.getRecipeId());
			internalResponse.out.writeUTF(result.getItemId());
			internalResponse.out.write(result.getStackSize());
			internalResponse.out.writeInt(result.getStamina());
		} else {
			internalResponse.out.writeBoolean(false);
		}
		
		Response response;

		(response                     = this.initializeResponse()).out
		.write(internalResponse.bytes());

		cr.getOrigin().sendMessage(response.bytes());
	}

}
