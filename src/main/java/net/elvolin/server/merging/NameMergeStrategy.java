/*
 * Merge entries count as duplicates when their name values match.
 */
package net.elvolin.server.merging;

public class NameMergeStrategy extends SimpleIdMergeStrategy {

	@Override
	protected String getKey() {
		return	"name";
	}

}
