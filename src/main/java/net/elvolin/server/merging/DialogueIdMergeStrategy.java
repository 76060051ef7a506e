/*
 * Merge entries count as duplicates when their dialogueId values match.
 */
package net.elvolin.server.merging;

public class DialogueIdMergeStrategy extends SimpleIdMergeStrategy {

	@Override
	protected String getKey() {
		return	"dialogueId";
	}

}
