/*
 * Merge entries count as duplicates when their itemId values match.
 */
package net.elvolin.server.merging;

public class ItemIdMergeStrategy extends SimpleIdMergeStrategy {

	@Override
	protected String getKey() {
		return	"itemId";
	}

}
