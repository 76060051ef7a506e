/*
 * Holds a mutable Point location, which is null until setLocation is called.
 */
package net.elvolin.math;

public class Locatable
{
	private Point location;

	public Point getLocation()
	{
		return location;
	}

	public void setLocation(Point location)
	{
		this.location = location;
	}
}
