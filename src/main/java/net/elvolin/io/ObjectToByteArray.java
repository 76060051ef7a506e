/*
 * Sends everything written through the EnhancedDataOutputStream methods into an in-memory buffer,
 * and toBytes returns a copy of all bytes so far.
 */
package net.elvolin.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class ObjectToByteArray extends EnhancedDataOutputStream
{
	private ByteArrayOutputStream byteStream;
	
	private ObjectToByteArray(OutputStream out)
	{
		super(out);
		
		// The cast holds because the public constructor is the only caller and always passes a
		// ByteArrayOutputStream.
		this.byteStream=(ByteArrayOutputStream)out;
	}
	
	public ObjectToByteArray()
	{
		this(new ByteArrayOutputStream());
	}
	
	public byte[] toBytes()
	{
		return this.byteStream.toByteArray();
	}
}
