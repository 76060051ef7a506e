package net.elvolin.math;

/**
 * The message quotes the location text as given.
 */
public class InvalidLocationException extends Exception
{
	private String location;
	
	public InvalidLocationException(String location)
	{
		this.location=location;
	}

	public String getMessage()
	{
		return "Location '"+location+"' is invalid.";
	}
}
