package net.elvolin.server.merging;

/**
 * Merges objects by their vendorId value; matching entries are not added twice.
 */
public class VendorIdMergeStrategy extends SimpleIdMergeStrategy {

	@Override
	protected String getKey() {
		return	"vendorId";
	}

}
