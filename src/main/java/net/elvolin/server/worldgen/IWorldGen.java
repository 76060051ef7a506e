package net.elvolin.server.worldgen;

import java.util.Map;

import net.elvolin.server.worldgen.ex.WorldConfigurationException;
import net.elvolin.server.worldgen.ex.WorldIdNotSetException;

import org.json.JSONObject;

/**
 * The Interface IWorldGen.
 */
public interface IWorldGen {

	/**
	 * Sets the configuration.
	 *
	 * @param configuration the configuration
	 */
	void setConfiguration(JSONObject configuration);
	
	/**
	 * Sets the world id.
	 *
	 * @param id the new world id
	 */
	void setWorldId(String id);
	
	/**
	 * Generate world.
	 */
	void generateWorld();
	
	/**
	 * Configure world.
	 */
	void configureWorld();
	
	/**
	 * initialize world
	 */
	void worldInit();
	
	/**
	 * init subsystem data
	 */
	void initSubsystemData(String jarClass);
	
	/**
	 * Gets the world configuration.
	 *
	 * @return the world configuration
	 */
	JSONObject getWorldConfiguration() throws WorldConfigurationException, WorldIdNotSetException;
	
	/**
	 * Gets the world id.
	 *
	 * @return the world id
	 */
	String getWorldId();
	
	/**
	 * Gets the etc path.
	 *
	 * @return the etc path
	 */
	String getEtcPath();
	
	/**
	 * Gets the subsystem config path.
	 *
	 * @return the subsystem config path
	 */
	String getSubsystemConfigPath();
	
	/**
	 * Gets the instance path.
	 *
	 * @param instanceId the instance id
	 * @param relativePath the relative path
	 * @return the instance path
	 */
	String getInstancePath(long instanceId, String relativePath);
	
	/**
	 * Gets the world config.
	 *
	 * @return the world config
	 */
	Map getWorldConfig();
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @return the world config property
	 */
	Object getWorldConfigProperty(String key);
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the world config property
	 */
	String getWorldConfigProperty(String key, String defaultValue);
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the world config property
	 */
	boolean getWorldConfigProperty(String key, boolean defaultValue);
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the world config property
	 */
	float getWorldConfigProperty(String key, float defaultValue);
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the world config property
	 */
	double getWorldConfigProperty(String key, double defaultValue);
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the world config property
	 */
	byte getWorldConfigProperty(String key, byte defaultValue);
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the world config property
	 */
	short getWorldConfigProperty(String key, short defaultValue);
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the world config property
	 */
	int getWorldConfigProperty(String key, int defaultValue);
	
	/**
	 * Gets the world config property.
	 *
	 * @param key the key
	 * @param defaultValue the default value
	 * @return the world config property
	 */
	long getWorldConfigProperty(String key, long defaultValue);
}
