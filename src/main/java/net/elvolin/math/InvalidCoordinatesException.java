package net.elvolin.math;

/**
 * The message is built from the instance id and coordinate text on demand.
 */
public class InvalidCoordinatesException extends Exception
{
	private long instanceId;
	private String coordinates;
	
	public InvalidCoordinatesException(long instanceId,String coordinates)
	{
		this.coordinates=coordinates;
		this.instanceId=instanceId;
	}

	public String getMessage()
	{
		return "Coordinates '"+coordinates+"' for instance "+instanceId+" are invalid.";
	}
}
