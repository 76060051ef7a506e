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
	 * Splits the string into pieces of at most 65535 chars, writes the piece count as a short,
	 * then each piece with writeUTF. Example: 140000 chars gives chunks of 65535, 65535 and 8930,
	 * so the count is 3.
	 */
	public final void writeLargeUTF(String s) throws IOException
	{
		int startAt=0;
		List<String> chunks=new ArrayList<String>();
		
		// Strict less-than keeps the final remainder for the add below, so an exact multiple such
		// as 65535 chars makes one chunk, not an extra empty one.
		while(startAt+65535<s.length())
		{
			chunks.add(s.substring(startAt,startAt+65535));
			startAt=startAt+65535;
		}
		
		// Always adds a final chunk, so an empty string writes a count of 1 and one empty UTF
		// record.
		chunks.add(s.substring(startAt));
		
		// The reader takes this as unsigned, so more than 65535 chunks cannot be represented.
		super.writeShort(chunks.size());
		
		for(String chunk : chunks)
			super.writeUTF(chunk);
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
