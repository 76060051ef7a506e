/*
 * Boots the game server and holds its server-wide configuration as static state. main reads the
 * server properties, either from a Base64 JSON argument in standalone mode or from server.cfg,
 * fills the logging template from them and reconfigures logging. It then probes the auth server to
 * decide offline mode, optionally updates artifacts and loads the server mods before handing off
 * to start. start initializes State, collects the property definitions from built-ins and mods,
 * and runs Jetty on two connectors until it stops. The getServerProperty overloads need
 * serverProperties loaded first, and the untyped one also needs enumerateRegisteredProperties to
 * have run.
 */
package net.elvolin;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.LogManager;

import javax.xml.bind.DatatypeConverter;

import net.elvolin.asset.AssetServer;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.server.PropertyDefinition;
import net.elvolin.server.mod.ServerMod;
import net.elvolin.server.mod.ServerModCache;
import net.elvolin.server.worldgen.IWorldGen;
import net.elvolin.state.State;
import net.elvolin.state.mod.Mod;
import net.elvolin.state.mod.ModCache;
import net.elvolin.util.ArtifactUpdater;
import net.elvolin.util.CallService;
import net.elvolin.util.ExitFatalErrorHandler;
import net.elvolin.util.FileUtils;
import net.elvolin.util.IFatalErrorHandler;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static members, so every caller shares one set of flags, properties and registered
 * definitions for the whole process.
 */
public class Server {

    /**
     * Null until main has applied the logging configuration, which is why the string and untyped
     * property getters check it before logging.
     */
    static Logger                                logger;
    
    /**
     * Set to true only in main, when the first argument is exactly "standalone".
     */
    private static boolean                       standalone                = false;
    /**
     * Package-visible so code in this package, such as the auth response delegate, can change it;
     * checkAuthServer sets it to true before probing.
     */
    static boolean                               offline                   = false;

    /**
     * Becomes true only after Jetty has started and the save command was queued, just before start
     * blocks in join.
     */
    private static boolean                       started                   = false;

    /**
     * Stays null unless main reaches the mod cache step; while null, enumerateRegisteredProperties
     * collects only the built-in definitions.
     */
    private static ServerModCache                serverModCache            = null;

    /**
     * Raw map of supplied property values keyed by property name. It stays null until main loads
     * it, and every getter calls into it unguarded, so no property may be read before that point.
     */
    @SuppressWarnings("rawtypes")
    private static Map                           serverProperties;

    /**
     * Sorted sets of definitions, rebuilt by enumerateRegisteredProperties and null before its
     * first call.
     */
    @SuppressWarnings("rawtypes")
    private static SortedSet                     registeredServerProperties;
    @SuppressWarnings("rawtypes")
    private static SortedSet                     registeredWorldProperties;

    /**
     * Built-in server property definitions with their defaults. The untyped getter falls back to
     * these defaults when a key is not supplied. The "version" default is computed once, when the
     * class initializes.
     */
    private static final PropertyDefinition[]    serverPropertyDefinitions = new PropertyDefinition[] { new PropertyDefinition("save.interval", "Save Interval", "The interval (in minutes) at which the server persists its state.", "30"), new PropertyDefinition("name.filter", "PC Name Filter", "A regular expression that describes a valid PC name.", "[0-9A-Za-z]{3,}"), new PropertyDefinition("name.filter.error", "PC Name Filter Error Message", "The error message that displays when an invalid PC name is entered.",
            "Name must consist of alpha numeric characters and must also be longer than 2 characters."), new PropertyDefinition("add.manifest.extensions", "Additional Manifest Extensions", "Additional file extensions ('.js, .json, .png, .html, .css, .mp3, .ogg' are the defaults) to include in the server side manifest.", ""), new PropertyDefinition("default.world.gen", "Default World Generator", "Default world generator to use when creating a new world / campaign.", "net.elvolin.server.worldgen.defaults.DefaultWorldGen"), new PropertyDefinition("party.leader.timeout", "Party Leader Timeout",
            "The amount of time (in milliseconds) to wait for a party leader to return after disconnecting before choosing a new party leader.", "300000"), new PropertyDefinition("server.name", "Server Name", "The display name of the server.", "No Server Name"), new PropertyDefinition("version", "Server Version", "", FileUtils.getVersion("net/elvolin/state/")), new PropertyDefinition("world", "World", "The id of the world (./dat/{world.id}) to load on startup.", "default"), new PropertyDefinition("host",
            "Host Address", "The network interface for the server to bind to.", "localhost"), new PropertyDefinition("allow.guests", "Allow Guest Accounts", "Set to false to disable access to this server for guest accounts.", "true"), new PropertyDefinition("ws.port", "Websocket Server Port", "The port used by the websocket server.", "41975"), new PropertyDefinition("cs.port", "Content Server Port", "The port used by the content server.", "41976"), new PropertyDefinition("list.publicly",
            "List as Public Server", "Whether or not to publicly list this server.", "false"), new PropertyDefinition("server.connect.password", "Server Connection Password", "Password required for players to connect to server. If blank or missing, no password needed for connection.", ""), new PropertyDefinition("external.host.address", "External Host Address", "The external host address, if different from the local host address. If blank or missing, the value of State.instance().getHostName() is used.", ""), new PropertyDefinition("offline.supported",
            "Support Offline Play", "Whether or not to support offline play on this server.", "false"), new PropertyDefinition("allow.offline.clients", "Allow Offline Clients", "Whether or not to allow offline clients to connect to this server.", "false"), new PropertyDefinition("server.logging.level", "Server Logging Level", "Set logging level for the server process. (ERROR,WARN,INFO,DEBUG,TRACE)", "INFO"), new PropertyDefinition("client.logging.level", "Client Logging Level", "Set logging level for client process. (ERROR,WARN,INFO,DEBUG,TRACE)", "WARN"),
		new PropertyDefinition("npc.long.update.mode.enabled", "NPC Long Update Mode", "Enable / disable the NPC long update mode (NPCs that are far away from players update less frequently.", "true"),
		new PropertyDefinition("archive.on.world.creation", "Archive Name for World", "Archive name for world to be created with world generation. Leave null, empty, or remove to disable.", "null"),
		new PropertyDefinition("populate.world.from.archive", "Populate World From Supplied Archive", "Create world from archive. Can be file relative to dat directory or url. Leave null, empty, or remove to disable.", "null")
    };

    /**
     * Built-in world property definitions. In this class they are only gathered into
     * registeredWorldProperties; none of the getters here read them.
     */
    private static final PropertyDefinition[]    worldPropertyDefinitions  = new PropertyDefinition[] { new PropertyDefinition("name.provider", "Name Provider", "A class that implements net.elvolin.state.name.INameProvider, to provide names for things.", "net.elvolin.state.name.NameProvider"), new PropertyDefinition("death.touch.sound.effect", "Deathtouch Sound Effect", "The sound effect ot play when a gm uses the death touch command.", "LIGHTNING"), new PropertyDefinition("death.touch.announcements", "Deathtouch Announcements", "A | delimitted string of phrases that are uttered when a gm uses the death touch command.", "Take that, ya filthy animal!|From hell's heart I stab at thee!|I have come for your pixels!|The dark ones call for a feast of flesh!"), new PropertyDefinition("item.death.penalty", "Item Durability Death Penalty", "The amount of damage (as a decimal percentage) that an equipped durable item takes when a player dies. This cannot cause an affected item to reach 0 durability by death alone.", "0.1"), new PropertyDefinition("vendor.markup",
            "Vendor Markup Amount", "The amount of currency (as a decimal percentage) that vendors mark up items for sale.", "1.25"), new PropertyDefinition("vendor.repair.discount", "Vendor Repair Discount", "The amount of currency (as a decimal percentage) that it would cost to completely repair an item.", "0.9"), new PropertyDefinition("vendor.max.buyback", "Maximum Vendor Buyback", "The amount of items allowed in the buyback queue. ", "10"), new PropertyDefinition("name",
            "World Name", "", "No World Name"), new PropertyDefinition("asset.manager", "Asset Manager", "The asset manager that the server uses.", "net.elvolin.asset.manager.FileSystemAssetManager"), new PropertyDefinition("default.console.cmd", "Default Console Command", "The console command to use if none is provided.", "ooc"), new PropertyDefinition("default.access.handler", "Default Access Handler", "The access handler to use if no key is provided.", "net.elvolin.state.item.access.OwnerOnlyAccessHandler"),
            new PropertyDefinition("json.write.readable", "JSON Write Readable", "Set to false to compact the JSON written to a file.", "true"), new PropertyDefinition("ping.interval", "Ping Interval", "The interval in which a client will send a server ping request.", "6000"), new PropertyDefinition("dungeon.timeout.interval", "Dungeon Timeout Interval", "The interval in which an unoccupied dungeon will reset.", "900000"),
            new PropertyDefinition("seed", "Seed", "The seed value used in semi-random calculations. Can be either a long integer or string value.", "ELVOLIN"),
            new PropertyDefinition("chunk.size", "Chunk Size", "The dimension (width and height) of a world 'chunk' in tiles.", "8"),
            new PropertyDefinition("auto.merge.mods", "Enable Auto-Merging Of Mods", "Enables automatic merging of ~/etc assets contained in server mods and mods for this world.", "true"),
            new PropertyDefinition("auto.overwrite.mods", "Enable Auto-Overwriting Of Mods", "Enables automatic overwriting of ~/etc assets contained in server mods and mods for this world.", "false"),
            new PropertyDefinition("world.gen", "World Generator", "The world generator used to create and configure this world.", "net.elvolin.server.worldgen.procedural.ProceduralWorldGen"),
            new PropertyDefinition("arc.pulse.reset.frequency", "Arc Pulse Reset Frequency", "The frequency at which arc pulses 'reset' (integer value measured in server-side frames).", "4"),
            new PropertyDefinition("faction.kill.npc.reward", "Faction Kill NPC Reward", "The amount of faction reputation to reward in the event of a favorable kill.", "5"),
            new PropertyDefinition("faction.kill.npc.penalty", "Faction Kill NPC Penalty", "The amount of faction reputation to reward in the event of an unfavorable kill.", "-10"),
            new PropertyDefinition("environment.snow.accumulation.bailout", "Snow Accumulation Bailout", "The number of times a biome will search for a suitable point for snow to accumulate.", "16"),
            new PropertyDefinition("environment.snow.accumulation.interval", "Snow Accumulation Interval", "The time interval at which snow will accumulate, or dissipate.", "5000"),
			new PropertyDefinition("account.whitelist.external.check.interval", "Account Whitelist External Check Interval", "The time interval (in milliseconds) at which the account whitelist is checked for external updates. Set to -1 to disable.", "15000"),
			new PropertyDefinition("account.blacklist.external.check.interval", "Account Blacklist External Check Interval", "The time interval (in milliseconds) at which the account blacklist is checked for external updates. Set to -1 to disable.", "15000"),
			new PropertyDefinition("account.whitelist.denied.message", "Account Whitelist Denied Message", "The message to display to the client when access has been denied due to the account not being on the whitelist.", "Account is not on the server's whitelist or is on the server's blacklist."),
			new PropertyDefinition("account.blacklist.denied.message", "Account Blacklist Denied Message", "The message to display to the client when access has been denied due to the account being on the blacklist.", "Account is not on the server's whitelist or is on the server's blacklist."),
			new PropertyDefinition("harvester.pulse.multiplier", "Harvester Pulse Multiplier", "The multiplier (applied to the Planter / Harvester's working area) that determines the arc pulse magnitude required to power a Planter / Harvester.", "3.0"),
			new PropertyDefinition("worldgen.placeable.item.density.modifier", "Placeable Item Density Modifier", "The modifier by which item placement for worlds greater than 1024 will be modified by. Must be a value greater than or equal to 0. If value is 0, this feature is disabled.", "1.6"),
			new PropertyDefinition("minimap.show.ruins", "Show Ruins On Map", "If set to true, the map will show the entrance locations to all ruins.", "false"),
			new PropertyDefinition("minimap.show.caverns", "Show Caverns On Map", "If set to true, the map will show the entrance locations to all caverns.", "false")
    };

    // maps the server's logging level names to java.util.logging level names
    private static Map                           logLevelMap               = new HashMap();
    /**
     * Keys whose source (supplied or default) has already been logged, so each key is logged at
     * most once. A key read before the logger exists is still recorded here and is not logged
     * later.
     */
    private static List                          loggedProperties          = new ArrayList();

    /**
     * Receives the responses to the launcher progress calls made by sendStartupProgressUpdate.
     */
    private static CallService.ICallServiceResponseDelegate startupProgressDelegate = new NoOpResponseDelegate();

    public static void main(String[] args) {
        // Set before any HTTPS call, including the auth server probe, so the JDK HTTPS client
        // negotiates TLSv1.2.
        System.setProperty("https.protocols", "TLSv1.2");

        // Keys are the level names accepted in the logging properties and are case-sensitive, so
        // "info" is not a valid value.
        logLevelMap.put("ERROR", "SEVERE");
        logLevelMap.put("WARN", "WARNING");
        logLevelMap.put("INFO", "INFO");
        logLevelMap.put("DEBUG", "FINE");
        logLevelMap.put("TRACE", "FINEST");

        // if there's no render context, tell java to start up in headless mode
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance()) {
            System.setProperty("java.awt.headless", "true");
        }

        try {
            // True only on the standalone path; passed on to State.initState through start.
            boolean serializedArgsPresent = false;

            // Classpath logging template whose {SERVER_LOG_LEVEL}, {CLIENT_LOG_LEVEL} and
            // {LOG_DIR} placeholders are filled in below.
            String logCfgContent = FileUtils.getContentsOfStreamAsString(Server.class.getResourceAsStream("/logging.properties"));
            IFatalErrorHandler fatalHandler = new ExitFatalErrorHandler();

            // In standalone mode args[1] must be Base64 of a JSON object with string keys
            // serverProps, logDir and appDir. If any is missing or malformed, the outer catch
            // reports the exception and main returns without starting.
            if (args.length > 0 && "standalone".equals(args[0])) {
                // Decodes with the platform default charset; a missing args[1] throws and ends up
                // in the outer catch.
                String argsStr = new String(DatatypeConverter.parseBase64Binary(args[1]));
                JSONObject argsJSON = new JSONObject(argsStr);

                standalone = true;
                serializedArgsPresent = true;

                // The supplied properties come only from the argument, so server.cfg is not read
                // on this path.
                serverProperties = FileUtils.getLTEQSeparatedMapFromString(argsJSON.getString("serverProps"));

                // Must run before the replacements below: String.replace throws on a null
                // replacement, and removing an invalid key makes the lookup fall back to a default
                // that is in logLevelMap.
                validateLogLevels();

                // The levels are translated through logLevelMap, so for example a
                // server.logging.level of DEBUG writes FINE into the template.
                logCfgContent = logCfgContent.replace("{SERVER_LOG_LEVEL}", (String) logLevelMap.get(getServerProperty("server.logging.level", "INFO")));
                logCfgContent = logCfgContent.replace("{CLIENT_LOG_LEVEL}", (String) logLevelMap.get(getServerProperty("client.logging.level", "WARN")));
                logCfgContent = logCfgContent.replace("{LOG_DIR}", argsJSON.getString("logDir"));

                // Set here, before the mod cache and State initialization later in the startup
                // sequence.
                FileUtils.setBaseFilePath(argsJSON.getString("appDir"));
            }

            // Null here on every non-standalone run, so properties come from server.cfg and are
            // validated the same way as the standalone ones.
            if (serverProperties == null) {
                serverProperties = FileUtils.getLTEQSeparatedMap("server.cfg");
                validateLogLevels();
            }

            // On the standalone path the placeholders are already gone and these checks are
            // skipped; on a server.cfg run they fill in the levels, for example WARN becomes
            // WARNING.
            if (logCfgContent.indexOf("{SERVER_LOG_LEVEL}") >= 0) {
                logCfgContent = logCfgContent.replace("{SERVER_LOG_LEVEL}", (String) logLevelMap.get(getServerProperty("server.logging.level", "INFO")));
            }
            if (logCfgContent.indexOf("{CLIENT_LOG_LEVEL}") >= 0) {
                logCfgContent = logCfgContent.replace("{CLIENT_LOG_LEVEL}", (String) logLevelMap.get(getServerProperty("client.logging.level", "WARN")));
            }

            // Without a supplied log directory, logs go to ./logs/. The directory is created here,
            // just before the configuration that refers to it is applied.
            if (logCfgContent.indexOf("{LOG_DIR}") >= 0) {
                logCfgContent = logCfgContent.replace("{LOG_DIR}", "./logs/");
                new File("./logs/").mkdirs();
            }

            try {
                // Applies the filled-in template to java.util.logging. Any failure is swallowed,
                // and startup continues with the logging setup already in place.
                LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(logCfgContent.getBytes()));
            } catch (Exception ex) {

            }

            // Obtained only after the configuration is applied. From here on the property getters
            // log the source of each key.
            logger = LoggerFactory.getLogger(Server.class);

            // A true result means the auth server did not answer successfully; whether startup
            // continues then depends on offline.supported.
            if(checkAuthServer()) {
                logger.error("Auth server is unreachable. Attempting to come up in offline mode...");

                if(getServerProperty("offline.supported", false)) {
                    logger.error("...offline mode is supported per 'offline.supported' server configuration property. Continuing!");
                }
                else {
                    logger.error("...offline mode is not supported per 'offline.supported' server configuration property. Exiting!");

                    // Control passes to the fatal handler here. What happens next depends on that
                    // handler.
                    fatalHandler.handleFatalError();
                }
            }

            // no need to check for updates if we're running in standalone mode,
            // offline, or we've been asked not to
            if (!isStandalone() && !"true".equals(System.getProperty("no.update")) && !isOffline()) {
                ArtifactUpdater.init();
                ArtifactUpdater.update();
            }

            // Created and initialized before start, so enumerateRegisteredProperties can include
            // the definitions registered by server mods.
            serverModCache = new ServerModCache();

            serverModCache.init();

            // In the normal case this call blocks in Jetty's join until the server stops.
            start(fatalHandler, serializedArgsPresent);
        } catch (Exception ex) {
            // If the failure came before logging was configured, the stack trace goes to stderr
            // instead.
            if (logger != null) {
                logger.error("Server failed to start.", ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    /**
     * An invalid level, for example "VERBOSE" or lowercase "debug", is reported on stderr. The key
     * is then removed so later lookups return "INFO" for the server and "WARN" for the client.
     */
    private static void validateLogLevels() {
        if (!logLevelMap.containsKey(getServerProperty("server.logging.level", "INFO"))) {
            System.err.println(getServerProperty("server.logging.level", "INFO") + " is not a valid value for server.logging.level");
            serverProperties.remove("server.logging.level");
        }

        if (!logLevelMap.containsKey(getServerProperty("client.logging.level", "WARN"))) {
            System.err.println(getServerProperty("client.logging.level", "WARN") + " is not a valid value for client.logging.level");
            serverProperties.remove("client.logging.level");
        }
    }

    // assumes offline until the auth server responds
    private static boolean checkAuthServer() {
        // Offline stays true unless the response delegate clears it; an exception from the call is
        // ignored and leaves it true.
        offline = true;

        try {
            // Host and port can be overridden with the elvolin.auth.host and
            // elvolin.auth.https.port system properties; the port defaults to 443.
            CallService.callSecureService(System.getProperty("elvolin.auth.host", "auth.server.example"), Integer.getInteger("elvolin.auth.https.port", 443), "servers", null, new ServerStatusDelegate());
        } catch (Exception ex) {
        }       

        return isOffline();
    }

    @SuppressWarnings("unchecked")
    public static void enumerateRegisteredProperties() {
        // Fresh sets on every call, so repeated calls do not keep definitions from mods that were
        // removed. TreeSet orders entries by PropertyDefinition's natural ordering.
        registeredServerProperties = new TreeSet();
        registeredWorldProperties = new TreeSet();

        // Built-ins are added first. TreeSet.add leaves an existing element that compares equal in
        // place, so a mod definition that compares equal to a built-in one is dropped.
        registeredServerProperties.addAll(Arrays.asList(serverPropertyDefinitions));
        registeredWorldProperties.addAll(Arrays.asList(worldPropertyDefinitions));

        if (serverModCache != null) {
            Iterator<ServerMod> itor = serverModCache.listServerMods().iterator();
            ServerMod serverMod = null;

            while (itor.hasNext()) {
                serverMod = itor.next();

                for (PropertyDefinition serverPropDef : serverMod.listRegisteredServerProperties()) {
                    registeredServerProperties.add(serverPropDef);
                }

                for (PropertyDefinition propDef : serverMod.listRegisteredWorldProperties()) {
                    registeredWorldProperties.add(propDef);
                }
            }

            // World mods are read through State, so this method needs the world initialized. start
            // calls it after State.initState and the world's postInit.
            Iterator<Mod> worldItor = State.instance().getWorld().getModCache().listMods().iterator();
            Mod worldMod = null;

            while (worldItor.hasNext()) {
                worldMod = worldItor.next();

                // Mods can register definitions in both sets, so a world mod can also add
                // server-level properties.
                for (PropertyDefinition serverPropDef : worldMod.listRegisteredServerProperties()) {
                    registeredServerProperties.add(serverPropDef);
                }

                for (PropertyDefinition propDef : worldMod.listRegisteredWorldProperties()) {
                    registeredWorldProperties.add(propDef);
                }
            }
        }
    }

    @SuppressWarnings("rawtypes")
    public static final Iterable<PropertyDefinition> listRegisteredServerProperties() {
        // Returns the live set, not a copy, and null before enumerateRegisteredProperties has run.
        return registeredServerProperties;
    }

    @SuppressWarnings("rawtypes")
    public static final Iterable<PropertyDefinition> listRegisteredWorldProperties() {
        return registeredWorldProperties;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Iterable listExtendedWorldPropertiesForWorld(String worldGenClz, String worldName) {
        // Holds only the world properties registered by the given world's mods; the built-in world
        // definitions are not included.
        SortedSet<PropertyDefinition> extendedPropset = new TreeSet<PropertyDefinition>();

        // A null world name gives an empty set.
        if (worldName != null) {
            ModCache modCache = null;

            try {
                // The generator class is loaded by name and created with its no-argument
                // constructor. Its etc path, which depends on the world id just set, locates that
                // world's mods.json.
                IWorldGen worldGen = (IWorldGen) Server.class.getClassLoader().loadClass(worldGenClz).newInstance();

                worldGen.setWorldId(worldName);

                // Any failure while loading the generator class or reading the mod list is
                // swallowed. modCache then stays null and the result is empty.
                modCache = new ModCache(FileUtils.getJSONArray(worldGen.getEtcPath() + "mods.json"));
            } catch (Exception ex) {

            }

            if (modCache != null) {
                Iterator<Mod> itor = modCache.listMods().iterator();
                Mod worldMod = null;

                while (itor.hasNext()) {
                    worldMod = itor.next();

                    for (PropertyDefinition propDef : worldMod.listRegisteredWorldProperties()) {
                        extendedPropset.add(propDef);
                    }
                }
            }
        }

        // Empty when no world is named, the mods cannot be loaded, or no mod registers world
        // properties.
        return extendedPropset;
    }

    public static ServerModCache getServerModCache() {
        return serverModCache;
    }

    public static boolean isLocal() {
        if (!State.instance().getHostName().equals("127.0.0.1") && !State.instance().getHostName().equals("localhost"))
            return false;

        return true;
    }

    public static boolean isFreeToPlay() {
        // free.to.play.token has no built-in definition, so a missing key falls back to "" and the
        // result is false. Any non-empty supplied token makes it true.
        if (!getServerProperty("free.to.play.token", "").equals(""))
            return true;

        return false;
    }

    public static boolean isOffline() {
		return offline;
	}

	public static boolean isStandalone() {
        return standalone;
    }

    public static boolean hasStarted() {
        return started;
    }

    public static String getVersion() {
        // A supplied "version" property wins; otherwise the value is read from FileUtils, the same
        // source as the built-in default.
        return getServerProperty("version", FileUtils.getVersion("net/elvolin/state/"));
    }

    public static void start(IFatalErrorHandler fatalHandler, boolean serializedArgsPresent) {
        try {
            // Start timestamp for the elapsed-time log line below.
            long s = System.nanoTime();

            if (Server.isStandalone()) {
                Server.logger.info("Server coming up in standlone mode.");

                // The heartbeat monitor and the progress reports run only in standalone mode,
                // where a launcher started this process.
                new Thread(new HeartbeatMonitor()).start();
            	
            	sendStartupProgressUpdate(0.0d, null);
            }

            State.initState(fatalHandler, serializedArgsPresent);

            // If State initialization reported a fatal error, Jetty is never started and the
            // method returns.
            if (!State.instance().getFatalErrorHandler().hasFatalErrorOccurred()) {

                State.instance().getWorld().postInit();

                State.instance().loadAccounts();

                // Runs after State and the world exist, because it reads the world's mod cache,
                // and before ServerSettings is built.
                enumerateRegisteredProperties();

                ServerSettings settings = new ServerSettings();

                // Two connectors bind to the same host, one on the websocket port and one on the
                // content port; both feed the single handler set below.
                SelectChannelConnector wsConnector = new SelectChannelConnector();

                wsConnector.setPort(settings.wsPort);

                SelectChannelConnector csConnector = new SelectChannelConnector();

                csConnector.setPort(settings.csPort);

                wsConnector.setHost(settings.hostName);

                csConnector.setHost(settings.hostName);

                org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server();

                // The interpreter is Jetty's handler and gets the AssetServer as its own handler,
                // so every request reaches the interpreter first.
                State.instance().getInterpreter().setHandler(new AssetServer());

                server.setConnectors(new Connector[] { wsConnector, csConnector });

                server.setHandler(State.instance().getInterpreter());

                // Jetty starts accepting connections here, before the save command is queued.
                server.start();

                try {
                    CommandProperties cpn = new CommandProperties();

                    // Uses save.interval, 30 by default and given in minutes per its definition; a
                    // non-numeric value logs a message and falls back to 30.
                    cpn.setInt("interval", getServerProperty("save.interval", 30));

                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.SAVE", cpn);
                } catch (CommandNotSupportedException | IsNotServerInvokedCommand ex) {

                }

                // Elapsed nanoseconds divided by 1e9; for example 2,500,000,000 ns logs as 2.5
                // seconds.
                Server.logger.info("Elvolin Server Started In: {} seconds.", ((System.nanoTime() - s) / 1000000000d));

                started = true;

                // Reports completion only after started is set; outside standalone mode this call
                // does nothing.
                sendStartupProgressUpdate(1.0d, "Campaign Is Up!");

                // Blocks the calling thread until Jetty stops.
                server.join();
            }
        } catch (Throwable ex) {
            // Catches Throwable, so errors as well as exceptions from any startup step go to the
            // fatal handler.
            fatalHandler.handleFatalError(ex);
        }
    }

	@SuppressWarnings("unchecked")
    public static Object getServerProperty(String key) {
        if (serverProperties.containsKey(key)) {
            if (!loggedProperties.contains(key)) {
                if (logger != null)
                    logger.info("Server property {} present. Using supplied value: {}", key, serverProperties.get(key));

                loggedProperties.add(key);
            }

            return serverProperties.get(key);
        }

        Object defaultValue = null;

        Iterable props = listRegisteredServerProperties();

        Iterator itor = props.iterator();
        PropertyDefinition pd = null;

        // Linear scan over the sorted definitions; the first definition whose key matches supplies
        // the default.
        while (itor.hasNext()) {
            pd = (PropertyDefinition) itor.next();

            if (pd.getKey().equals(key)) {
                defaultValue = pd.getDefaultValue();

                break;
            }
        }

        // Logs once per key, even when no definition matched and the result is null.
        if (!loggedProperties.contains(key)) {
            if (logger != null)
                logger.info("Server property {} not present. Using default value: {}", key, defaultValue);

            loggedProperties.add(key);
        }

        return defaultValue;
    }

	/**
	 * Unlike the untyped overload, this uses the caller's default and never reads the registered
	 * definitions, so it works before enumerateRegisteredProperties. The supplied value is cast to
	 * String.
	 */
	public static String getServerProperty(String key, String defaultValue) {
        if (serverProperties.containsKey(key)) {
            if (!loggedProperties.contains(key)) {
                if (logger != null) {
                    logger.info("Server property {} present. Using supplied value: {}", key, serverProperties.get(key));
                }

                loggedProperties.add(key);
            }

            return (String) serverProperties.get(key);
        }

        if (!loggedProperties.contains(key)) {
            if (logger != null)
                logger.info("Server property {} not present. Using default value: {}", key, defaultValue);

            loggedProperties.add(key);
        }

        return defaultValue;
    }

    public static boolean getServerProperty(String key, boolean defaultValue) {
    	// The typed overloads all read the raw string through the String overload, using the
    	// default's text as its fallback, and then parse it.
    	String prop = getServerProperty(key, String.valueOf(defaultValue));

    	try {
    		// Boolean.parseBoolean does not reject bad input: any value other than "true" in any
    		// case, for example "yes", gives false rather than the default.
    		return Boolean.parseBoolean(prop);
    	}
    	catch(Exception ex) {
    		logger.info("Server property {} is not a valid boolean value. Using default value: {}", key, defaultValue);

    		return defaultValue;
    	}
    }

    public static float getServerProperty(String key, float defaultValue) {
    	String prop = getServerProperty(key, String.valueOf(defaultValue));

    	try {
    		// For example, a missing key returns the default, while a supplied "abc" fails to
    		// parse, logs the message and also returns the default.
    		return Float.parseFloat(prop);
    	}
    	catch(Exception ex) {
    		logger.info("Server property {} is not a valid float value. Using default value: {}", key, defaultValue);

    		return defaultValue;
    	}
    }

    public static double getServerProperty(String key, double defaultValue) {
    	String prop = getServerProperty(key, String.valueOf(defaultValue));

    	try {
    		return Double.parseDouble(prop);
    	}
    	catch(Exception ex) {
    		logger.info("Server property {} is not a valid double value. Using default value: {}", key, defaultValue);

    		return defaultValue;
    	}
    }

    public static byte getServerProperty(String key, byte defaultValue) {
    	String prop = getServerProperty(key, String.valueOf(defaultValue));

    	try {
    		// Byte.parseByte accepts only -128 to 127; "200" fails to parse and returns the
    		// default.
    		return Byte.parseByte(prop);
    	}
    	catch(Exception ex) {
    		logger.info("Server property {} is not a valid byte value. Using default value: {}", key, defaultValue);

    		return defaultValue;
    	}
    }

    public static short getServerProperty(String key, short defaultValue) {
    	String prop = getServerProperty(key, String.valueOf(defaultValue));

    	try {
    		// Short.parseShort accepts only -32768 to 32767; anything outside fails to parse and
    		// returns the default.
    		return Short.parseShort(prop);
    	}
    	catch(Exception ex) {
    		logger.info("Server property {} is not a valid short value. Using default value: {}", key, defaultValue);

    		return defaultValue;
    	}
    }

    public static int getServerProperty(String key, int defaultValue) {
    	String prop = getServerProperty(key, String.valueOf(defaultValue));

    	try {
    		// For example, save.interval given as "15" returns 15. If it is missing, "30" is
    		// parsed, and "ten" logs the message and returns 30.
    		return Integer.parseInt(prop);
    	}
    	catch(Exception ex) {
    		logger.info("Server property {} is not a valid integer value. Using default value: {}", key, defaultValue);

    		return defaultValue;
    	}
    }

    public static long getServerProperty(String key, long defaultValue) {
    	String prop = getServerProperty(key, String.valueOf(defaultValue));

    	try {
    		// A value with a decimal point, such as "300000.0", fails Long.parseLong and returns
    		// the default.
    		return Long.parseLong(prop);
    	}
    	catch(Exception ex) {
    		logger.info("Server property {} is not a valid long value. Using default value: {}", key, defaultValue);

    		return defaultValue;
    	}
    }

    @SuppressWarnings("unchecked")
    public static void clearProperty(String key) {
        // Later reads fall back to the defaults. Because the key stays in loggedProperties, the
        // switch to the default is not logged.
        serverProperties.remove(key);
    }

    public static boolean hasServerProperty(String key) {
        // A key present with a null value counts as not set.
        if (serverProperties.containsKey(key) && serverProperties.get(key) != null)
            return true;

        return false;
    }
    
    public static void sendStartupProgressUpdate(double completionAmt, String statusText) {
    	// Does nothing outside standalone mode.
    	if(isStandalone()) {
    		logger.info("Sending Startup Progress Update: {} {}", completionAmt, statusText);

    		Map<String, String> params = new HashMap<String, String>();
    		
    		// The fraction is sent as text, for example 0.0 at startup and 1.0 once the campaign
    		// is up.
    		params.put("percentComplete", String.valueOf(completionAmt));
    		
    		// processText is sent only when a status text is given; the first update has none.
    		if(statusText != null) {
    			params.put("processText", statusText);
    		}
    		
    		// The launcher port defaults to 41973 and can be overridden with the
    		// elvolin.launcher.port system property.
    		CallService.callService("localhost", Integer.getInteger("elvolin.launcher.port", 41973), "setServerStartupProgress/", params, startupProgressDelegate);
    	}
    }

}
