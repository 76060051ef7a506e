/*
 * Contract for objects that report an MD5 hash string of themselves.
 */
package net.elvolin.io;

public interface Hashable
{
	public String getMD5Hash();
}
