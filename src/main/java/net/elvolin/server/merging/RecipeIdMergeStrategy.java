/*
 * Merge entries count as duplicates when their recipeId values match.
 */
package net.elvolin.server.merging;

public class RecipeIdMergeStrategy extends SimpleIdMergeStrategy {

	@Override
	protected String getKey() {
		return	"recipeId";
	}

}
