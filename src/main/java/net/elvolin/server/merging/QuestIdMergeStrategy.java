/*
 * Merge entries count as duplicates when their questId values match.
 */
package net.elvolin.server.merging;

public class QuestIdMergeStrategy extends SimpleIdMergeStrategy {

	@Override
	protected String getKey() {
		return	"questId";
	}

}
