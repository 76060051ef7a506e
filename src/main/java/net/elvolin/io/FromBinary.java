/*
 * Contract for objects that restore their state from a byte array.
 */
package net.elvolin.io;

public interface FromBinary
{
	public void fromBytes(byte [] bytes);
}
