package net.elvolin.server.worldgen.defaults;

import net.elvolin.server.worldgen.BaseWorldGen;

/**
 * The default world generator. BaseWorldGen writes the world from DefaultWorldGen.json: world.cfg
 * and the etc files of this package, with a flat overworld that Terrain builds from its instance
 * definition on first load.
 */
public class DefaultWorldGen extends BaseWorldGen {
}
