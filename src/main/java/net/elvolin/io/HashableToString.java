/*
 * Supplies getMD5Hash by hashing whatever the subclass's toString returns, using
 * FileUtils.genMD5Hash.
 */
package net.elvolin.io;

import net.elvolin.util.FileUtils;

public abstract class HashableToString implements Hashable
{
	@Override
	public String getMD5Hash()
	{
		return FileUtils.genMD5Hash(toString());
	}
}
