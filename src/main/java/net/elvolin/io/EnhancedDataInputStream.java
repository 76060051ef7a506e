/*
 * Reads back strings and JSON written by EnhancedDataOutputStream. Large strings arrive as a chunk
 * count followed by that many writeUTF records, so they can exceed the 65535-byte limit of a
 * single readUTF.
 */
package net.elvolin.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnhancedDataInputStream extends DataInputStream
{
	public EnhancedDataInputStream(InputStream in)
	{
		super(in);
	}

	public final String readLargeUTF() throws IOException
	{
		StringBuilder utfStr =new StringBuilder();
		
		// The count is read unsigned, which matches the short written by writeLargeUTF for up to
		// 65535 chunks. A count of 0 gives an empty string, and the chunks are joined in the order
		// they were written.
		for(int i=0,chunkCnt=super.readUnsignedShort();i<chunkCnt;i++)
			utfStr.append(super.readUTF());
		
		return utfStr.toString();
	}
	
	public final JSONObject readJSONObject() throws IOException
	{
		return new JSONObject(readUTF());
	}
	
	public final JSONArray readJSONArray() throws IOException,JSONException
	{
		return new JSONArray(readUTF());
	}
	
	public final JSONObject readLargeJSONObject() throws IOException
	{
		return new JSONObject(readLargeUTF());
	}
	
	public final JSONArray readLargeJSONArray() throws IOException,JSONException
	{
		return new JSONArray(readLargeUTF());
	}
}
