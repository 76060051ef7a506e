/*
 * Mutable integer width-height pair with area and perimeter helpers, built from two values, a
 * binary stream, another Dimension, or JSON with keys w and h. add and sub change this instance in
 * place and return it for chaining.
 */
package net.elvolin.math;

import java.io.IOException;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dimension implements JSONObjectSerializable,ToBinary
{
	private Logger logger=LoggerFactory.getLogger(Dimension.class);
	
	public int				w;
	public int				h;

	public Dimension(int w,int h)
	{
		this.w=w;
		this.h=h;
	}
	
	/**
	 * Reads two signed 16-bit shorts, width first, so stream values lie in -32768..32767.
	 */
	public Dimension(EnhancedDataInputStream in) throws IOException
	{
		this(in.readShort(),in.readShort());
	}
	
	public Dimension(Dimension dim)
	{
		this(dim.getW(),dim.getH());
	}
	
	/**
	 * A JSON error is logged rather than thrown. Any field set before the error keeps its value,
	 * so JSON with w but no h leaves h at 0.
	 */
	public Dimension(JSONObject json)
	{
		try
		{
			fromJSONObject(json);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(),e);
		}
	}
	
	public String toString()
	{
		return "("+w+","+h+")";
	}
	
	public int getW()
	{
		return w;
	}
	
	public void setW(int newWidth)
	{
		w=newWidth;
	}
	
	public int getH()
	{
		return h;
	}
	
	public void setH(int newHeight)
	{
		h=newHeight;
	}
	
	public void addW(int addTo)
	{
		w+=addTo;
	}
	
	public void addH(int addTo)
	{
		h+=addTo;
	}
	
	public Dimension add(int addTo)
	{
	    addW(addTo);
	    addH(addTo);
	    
	    return this;
	}
	
	public void subW(int addTo)
    {
        w-=addTo;
    }
    
    public void subH(int addTo)
    {
        h-=addTo;
    }
    
    public Dimension sub(int addTo)
    {
        subW(addTo);
        subH(addTo);
        
        return this;
    }
	
	/**
	 * The int product overflows for large sides; for example, 50000 by 50000 does not fit.
	 */
	public int getArea()
	{
		return(w*h);
	}
	
	public int getPerimeter()
	{
		// Doubles each side with a left shift, so (3,4) gives 6+8=14.
		return((w<<1)+(h<<1));
	}

    @Override
    public byte[] toBytes()
    {
        return null;
    }

	@Override
	public void fromJSONObject(JSONObject json)
	{
		w=json.getInt("w");
		h=json.getInt("h");
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObj=new JSONObject();
		
		jsonObj.put("w", w);
		jsonObj.put("h", h);
		
		return jsonObj;
	}
}
