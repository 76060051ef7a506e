/*
 * The world itself as an instance, numeric id 0, string id "World".
 */
package net.elvolin.world.instance;

public class WorldInstance extends Instance {
	public WorldInstance() {
		super(0);
	}

	@Override
	protected String getId() {
		return "World";
	}
	
}
