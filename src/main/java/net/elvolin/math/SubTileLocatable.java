package net.elvolin.math;

/**
 * A Locatable that also knows where it stands within its tile.
 */
public abstract class SubTileLocatable extends Locatable
{
	/**
	 * No constructor sets it, so it stays null until setSubTileLocation.
	 */
	private SubTileLocation subTileLocation;

	public SubTileLocation getSubTileLocation()
	{
		return subTileLocation;
	}

	public void setSubTileLocation(SubTileLocation subTileLocation)
	{
		this.subTileLocation=subTileLocation;
	}
}
