/*
 * Contract for objects that serialize themselves to a byte array.
 */
package net.elvolin.io;

public interface ToBinary
{
	public byte [] toBytes();
}
