/*
 * Contract for classes that build a new instance from a template under a given id; the cache loads
 * them by class name.
 */
package net.elvolin.world.instance.spawner;

import net.elvolin.world.instance.TransientInstance;
import net.elvolin.world.instance.TransientInstanceCache;
import net.elvolin.world.instance.spawner.ex.InstanceSpawnException;

public interface IInstanceSpawner {
	public TransientInstance spawnInstance(TransientInstanceCache cache, long id, String template) throws InstanceSpawnException;
}
