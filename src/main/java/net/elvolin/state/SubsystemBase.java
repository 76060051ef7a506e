package net.elvolin.state;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.util.FileUtils;

import org.json.JSONObject;

/**
 * Base class for subsystem components that need to read/write JSON config files.
 */
public abstract class SubsystemBase {

    /**
     * Config names of the subsystem's default files; each is a dotted name that resolveConfigPath
     * turns into a path.
     */
    protected abstract String[] getDefaultConfigs();

    public abstract void saveState();
    public abstract JSONObject dumpState();
    public abstract String getNamespace();

    /**
     * Builds the namespaced relative path of a config file and lets the active
     * world generator prepare its subsystem data; failures there are ignored.
     */
    private String resolveConfigPath(String configName) {
        // Dots become folders, so namespace "core.items" with config "defs" gives
        // "core/items/defs.json".
        String relativePath = (this.getNamespace() + "/" + configName).replace(".", "/") + ".json";

        try {
            // Any exception from the world generator is swallowed, so the path is returned even if
            // preparing the data fails.
            WorldGenerator.getActiveWorldGen().initSubsystemData(relativePath);
        } catch(Exception ex) {
        }

        return relativePath;
    }

    /**
     * Reads a JSON config file from the active world's subsystem data folder.
     */
    protected JSONObject getConfigObject(String configName) {
        String relativePath = resolveConfigPath(configName);
        String targetFile   = WorldGenerator.getActiveWorldGen().getSubsystemConfigPath() + relativePath;

        return FileUtils.getJSONObject(targetFile);
    }

    /**
     * Writes a JSON config file to the active world's subsystem data folder.
     * In no-state mode the file is always written readable, otherwise as the world configures.
     */
    protected void saveConfigObject(String configName, JSONObject config) {
        // Builds the same relative path as resolveConfigPath, but without asking the world
        // generator to prepare the data.
        String relativePath = (this.getNamespace() + "/" + configName).replace(".", "/") + ".json";
        String targetFile   = WorldGenerator.getActiveWorldGen().getSubsystemConfigPath() + relativePath;

        FileUtils.writeJSON(
            targetFile,
            config,
            WorldGenerator.isNoState() ? true : State.instance().getWorld().isJsonWriteReadable()
        );
    }
}
