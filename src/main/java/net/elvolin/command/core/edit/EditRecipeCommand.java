/*
 * Lets a GM add or replace a crafting recipe from a JSON string and replies to the sender alone
 * with one boolean that says whether it was stored.
 */
package net.elvolin.command.core.edit;

import java.io.IOException;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.gm.GmOnlyCommand;
import net.elvolin.state.State;
import net.elvolin.state.recipe.Recipe;

import org.json.JSONObject;

public class EditRecipeCommand extends GmOnlyCommand {
	@Override
	public String getCommandId() {
		return "CORE.COMMAND.EDIT.RECIPE";
	}

	@Override
	public String getName() {
		return "Add / Edit Crafting Recipe";
	}

	@Override
	public String getDescription() {
		return "Adds or edits and existing crafting recipe.";
	}

	@Override
	public int getCommandLength() {
		// Fixed at 1 because both branches write exactly one boolean.
		return 1;
	}

	@Override
	public void handleAsGm(CommandRequest request) throws IOException {
		Response res = this.initializeResponse();

		try {
			// Parsing, Recipe construction and setRecipe share one try, so a malformed string and
			// a rejected recipe both yield false.
			State.instance().getWorld().getRecipes().setRecipe(new Recipe(new JSONObject(request.getData().readUTF())));

			res.out.writeBoolean(true);
		} catch(Exception e) {
			res.out.writeBoolean(false);
		}

		request.getOrigin().sendMessage(res.bytes());
	}

	@Override
	public boolean hasClientSide() {
		return true;
	}
}
