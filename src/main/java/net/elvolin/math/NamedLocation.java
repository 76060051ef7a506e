/*
 * A Location tagged with an id and an optional name and description, round-tripped through JSON
 * where a null name or description is left out. equals accepts a String or a NamedLocation, which
 * are compared with the id, or a Location, which is compared with the stored location; any other
 * argument gives false.
 */
package net.elvolin.math;

import net.elvolin.io.JSONObjectSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedLocation implements JSONObjectSerializable
{
    private Location location;
    private String id;
    private String name;
    private String description;
    
    /**
     * Only the id is set here. A location must be set before toJSONObject or toString, since both
     * dereference it.
     */
    public NamedLocation(String id)
    {
        this.id=id;
    }
    
    public NamedLocation(Location location,String id)
    {
        this(location,id,null,null);
    }
    
    public NamedLocation(Location location,String id,String name)
    {
        this(location,id,name,null);
    }
    
    public NamedLocation(Location location,String id,String name,String description)
    {
        setLocation(location);
        setId(id);
        setName(name);
        setDescription(description);
    }
    
    /**
     * Bad JSON is passed on to the caller as a JSONException.
     */
    public NamedLocation(JSONObject json)
    {
        // Bad JSON is passed to the caller as a JSONException.
        fromJSONObject(json);
    }
    
    public void setId(String id)
    {
        this.id=id;
    }
    
    public String getId()
    {
        return id;
    }
    
    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location=location;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name=name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description=description;
    }

    @Override
    public String toString()
    {
        // A JSONException while building the JSON yields "{}".
        try
        {
            return toJSONObject().toString();
        }
        catch(JSONException e)
        {
        }
        
        return"{}";
    }

    @Override
    public void fromJSONObject(JSONObject json)
    {
        // Location(JSONObject) swallows its own JSON errors, so a malformed location object gives
        // a Location with a null point. A missing location or id key still throws.
        setLocation(new Location(json.getJSONObject("location")));
        
        id=json.getString("id");
        
        // An absent or JSON-null name or description leaves the current field value unchanged.
        if(json.has("name")&&!json.isNull("name"))
            setName(json.getString("name"));
        
        if(json.has("description")&&!json.isNull("description"))
            setDescription(json.getString("description"));
    }

    @Override
    public JSONObject toJSONObject()
    {
        JSONObject jsonObj=new JSONObject();
        
        jsonObj.put("location",location.toJSONObject());
        
        jsonObj.put("id",id);
        
        if(name!=null)
            jsonObj.put("name",name);
        
        if(description!=null)
            jsonObj.put("description",description);
        
        return jsonObj;
    }
    
    public boolean equals(Object other)
    {
        if(other!=null)
        {
            if(other instanceof String)
            {
                return equals((String)other);
            }
            else if(other instanceof Location)
            {
                return equals((Location)other);
            }
            else if(other instanceof NamedLocation)
            {
                return equals((NamedLocation)other);
            }
        }
        
        return false;
    }
    
    /**
     * Two NamedLocations are equal when their ids match, whatever their locations or names.
     */
    public boolean equals(NamedLocation other)
    {
        return equals(other.getId());
    }
    
    /**
     * Delegates to Location's overload with the stored location, which compares both the instance
     * id and the point.
     */
    public boolean equals(Location other)
    {
        return other.equals(getLocation());
    }
    
    public boolean equals(String other)
    {
        // A case-sensitive match of the id against the given text; a null argument gives false.
        return id.equals(other);
    }
}
