/*
 * Tracks the declared subsystems and which implementation is chosen for each, then builds the five
 * active parts. The constructor reads declared entries into a map keyed by id; setSubsystem
 * records implementation ids, which initSubsystems needs in order to build the environment,
 * character stats, tileset, icons and UI, in that order. Each missing or failing part is logged
 * and passed to the fatal error handler. Getters return null for any part not built, and
 * saveSubsystems needs the environment to exist.
 */
package net.elvolin.state.subsystem;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.JSONArraySerializable;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.SubsystemBase;
import net.elvolin.state.World;
import net.elvolin.state.character.stats.ICharacterStatsSystem;
import net.elvolin.state.mod.ModCache;
import net.elvolin.state.subsystem.tui.TUISubsystem;
import net.elvolin.world.environment.IEnvironment;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Subsystems implements JSONArraySerializable {
	private Logger	logger	=	LoggerFactory.getLogger(ModCache.class);

	/**
	 * Declared Subsystem entries keyed by id; an entry with the same id as an earlier one replaces
	 * it.
	 */
	private Map mods;
	/**
	 * Maps a subsystem id such as ENVIRONMENT to its implementation id: a class name for
	 * ENVIRONMENT and CHARACTER.STATS, and a string passed to TUISubsystem for the others.
	 */
	private Map implementations=new HashMap();

	private IEnvironment				environment;
	private ICharacterStatsSystem		characterStatsSystem;
	private TUISubsystem				tileset	;
	private TUISubsystem				icons	;
	private TUISubsystem				ui		;

	public Subsystems(JSONArray json) {
		try {
			// A null array is treated as empty so that mods is still created and listMods can
			// iterate it.
			if(json==null) {
				json=new JSONArray();
			}

			fromJSONArray(json);
		}catch(Exception e) {
			logger.error(e.getMessage(),e);
		}
	}

	public final Iterable listMods() {
		return mods.values();
	}

	@Override
	public void fromJSONArray(JSONArray json) {
		mods=new HashMap();

		for(int i=0;i<json.length();i++) {
			try {
				Subsystem	subsystem	=	new Subsystem(json.getJSONObject(i));

				mods.put(subsystem.getId(),subsystem);

				logger.info("Subsytem '({}) {}' loaded.",subsystem.getName(),subsystem.getId());
			}catch(Exception e) {
				logger.error("Subsystem '{}' failed to load.",json.getJSONObject(i).getString("id"));
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}
	}

	@Override
	public JSONArray toJSONArray() {
		return null;
	}

	public void setSubsystem(String subsystemID, String implementationID) {
		implementations.put(subsystemID,implementationID);
	}

	public String getSubsystemImplementation(String subsystemID) {
		return (String) implementations.get(subsystemID);
	}

	public void initSubsystems() {
		if(implementations.containsKey("ENVIRONMENT")) {
			try {
				// The value is loaded as a class name through World's class loader, created with
				// its no-argument constructor, then cast to IEnvironment.
				this.environment=(IEnvironment) World.class.getClassLoader().loadClass((String) implementations.get("ENVIRONMENT")).newInstance();

				// Registration with the game's update loop is skipped when WorldGenerator reports
				// no state.
				if(!WorldGenerator.isNoState()) {
					State.instance().getGame().registerUpdateable(environment);
				}
			}catch (Exception e) {
				logger.error("ENVIRONMENT subsystem encountered errors upon startup. Please check etc/mods.json to resolve issue.");
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}else {
			logger.error("No subsytem implementation specified for ENVIRONMENT. Please check etc/mods.json to ensure one has been specified.");
			// With no key there is no exception to pass, so the handler is called without one.
			State.instance().getFatalErrorHandler().handleFatalError();
		}

		if(implementations.containsKey("CHARACTER.STATS")) {
			try {
				this.characterStatsSystem=(ICharacterStatsSystem) World.class.getClassLoader().loadClass((String) implementations.get("CHARACTER.STATS")).newInstance();
			}catch (Exception e) {
				logger.error("CHARACTER.STATS subsystem encountered errors upon startup. Please check etc/mods.json to resolve issue.");
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}else {
			logger.error("No subsytem implementation specified for CHARACTER.STATS. Please check etc/mods.json to ensure one has been specified.");
			State.instance().getFatalErrorHandler().handleFatalError();
		}


		if(implementations.containsKey("TILESET")) {
			try {
				// Unlike the two parts above, the tileset, icons and UI parts are TUISubsystem
				// objects built from the implementation id plus a fixed id, name and description.
				this.tileset=new TUISubsystem((String) implementations.get("TILESET"),"TILESET","Tileset","The tileset configuration.");
			}catch (Exception e) {
				logger.error("TILESET subsystem encountered errors upon startup. Please check etc/mods.json to resolve issue.");
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}else {
			logger.error("No subsytem implementation specified for TILESET. Please check etc/mods.json to ensure one has been specified.");
			State.instance().getFatalErrorHandler().handleFatalError();
		}

		if(implementations.containsKey("ICONS")) {
			try {
				this.icons=new TUISubsystem((String) implementations.get("ICONS"),"ICONS","Icons","The icons configuration.");
			}catch (Exception e) {
				logger.error("ICONS subsystem encountered errors upon startup. Please check etc/mods.json to resolve issue.");
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}else {
			logger.error("No subsytem implementation specified for ICONS. Please check etc/mods.json to ensure one has been specified.");
			State.instance().getFatalErrorHandler().handleFatalError();
		}

		if(implementations.containsKey("UI")) {
			try {
				this.ui=new TUISubsystem((String) implementations.get("UI"),"UI","UI","The UI configuration.");
			}catch (Exception e) {
				logger.error("UI subsystem encountered errors upon startup. Please check etc/mods.json to resolve issue.");
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}else {
			logger.error("No subsytem implementation specified for UI. Please check etc/mods.json to ensure one has been specified.");
			State.instance().getFatalErrorHandler().handleFatalError();
		}
	}

	public final IEnvironment getEnvironment() {
		return environment;
	}

	public final ICharacterStatsSystem getCharacterStatsSystem() {
		return characterStatsSystem;
	}

	public final TUISubsystem getTileset() {
		return tileset;
	}

	public final TUISubsystem getIcons() {
		return icons;
	}

	public final TUISubsystem getUI() {
		return ui;
	}

	/**
	 * Saves only the environment's state; initSubsystems must have built it and its class must be
	 * a SubsystemBase, otherwise the cast or call throws.
	 */
	public void saveSubsystems() {
		((SubsystemBase) environment).saveState();
	}
}
