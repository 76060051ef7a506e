package net.elvolin.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnhancedDataOutputStream extends DataOutputStream
{	
	public EnhancedDataOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * Splits the string into pieces of at most 65535 encoded bytes, writes the piece count as a short,
	 * then each piece with writeUTF. Example: 140000 ASCII chars gives chunks of 65535, 65535 and 8930,
	 * so the count is 3.
	 */
	public final void writeLargeUTF(String s) throws IOException
	{
		int startAt=0;
		List<String> chunks=new ArrayList<String>();
		
		// A chunk is cut only when the next char would exceed the limit, keeping the final remainder
		// for the add below, so an exact multiple such as 65535 ASCII chars makes one chunk, not an
		// extra empty one.
		int bytes=0;
		for(int i=0;i<s.length();i++)
		{
			int len=lengthOfChar(s.charAt(i));
			if(bytes+len>65535)
			{
				chunks.add(s.substring(startAt,i));
				startAt=i;
				bytes=0;
			}
			bytes+=len;
		}
		
		// Always adds a final chunk, so an empty string writes a count of 1 and one empty UTF
		// record.
		chunks.add(s.substring(startAt));
		
		// The reader takes this as unsigned, so more than 65535 chunks cannot be represented.
		super.writeShort(chunks.size());
		
		for(String chunk : chunks)
			super.writeUTF(chunk);
	}
	
	/**
	 * The bytes writeUTF uses for c in modified UTF-8: 1 for 0x01 to 0x7F, 2 up to 0x7FF and for
	 * char 0, else 3.
	 */
	public static int lengthOfChar(char c)
	{
		return (c>=0x0001 && c<=0x007F) ? 1 : (c<=0x07FF ? 2 : 3);
	}
	
	public final void writeJSONObject(JSONObject json) throws IOException
	{
		writeUTF(json.toString());
	}
	
	public final void writeJSONArray(JSONArray json) throws IOException
	{
		writeUTF(json.toString());
	}
	
	public final void writeLargeJSONObject(JSONObject json) throws IOException
	{
		writeLargeUTF(json.toString());
	}
	
	public final void writeLargeJSONArray(JSONArray json) throws IOException
	{
		writeLargeUTF(json.toString());
	}
}
