package net.elvolin.state;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.elvolin.Game;
import net.elvolin.Server;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.Interpreter;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.manifest.ManifestGenerator;
import net.elvolin.math.Location;
import net.elvolin.server.worldgen.ex.WorldIdNotSetException;
import net.elvolin.state.account.IAccountBlacklist;
import net.elvolin.state.account.IAccountWhitelist;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.CharactersUpdateable;
import net.elvolin.state.character.IPlayerMovedListener;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;
import net.elvolin.util.IFatalErrorHandler;
import net.elvolin.util.LocalNetworkAddressEnumerator;
import net.elvolin.util.logging.AuditLog;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton holding the server state.
 */
public class State {

    public static final long WHITELIST_EXTERNAL_CHECK_INTERVAL = 15000l;

    public static final long BLACKLIST_EXTERNAL_CHECK_INTERVAL = 15000l;

    public static final String SERVER_CONFIG = "server.cfg";

    public static final String SERVER_MODS = "./lib/server.mods/";

    public static final String WORLD_MODS = "./lib/mods/";

    public static final String LIBS = "./bin/";

    private static boolean initialized = false;

    private static String version;

    static Logger logger;

    private static State instance;

    private IAccountWhitelist whitelist;

    private IAccountBlacklist blacklist;

    private List accountListeners;

    private List characterListeners;

    private List playerMovedListeners;

    private Interpreter interpreter;

    private Game game;

    private List gmList;

    private String serverPassword;

    private boolean publiclyListed;

    private World world;

    private int wsPort;

    private int csPort;

    private boolean guestsAllowed;

    private String hostName;

    private String serverName;

    private List accounts;

    List activeAccounts;

    private List activeCharacters;

    private SSLSocketFactory sslSocketFactory;

    Thread saveThread;

    Thread waitingThread;

    boolean saveInProgress;

    private Set localAddresses;

    private IFatalErrorHandler fatalErrorHandler;

    /**
     * Filters out substitutions from a block of text
     * @param input The inbound text
     * @param replacements The replacements to be performed
     * @return A block of text with the requested replacements made
     */
    public static String filter(String input,Map replacements) {
        if(replacements != null) {
            Iterator iter = replacements.keySet().iterator();

            String key = null;

            while(iter.hasNext()) {
                // Keys are processed in the map's iteration order, so a replacement value that
                // itself contains "{other}" may or may not be substituted depending on that order.
                key = (String)iter.next();

                if(replacements.get(key) != null) {
                    input = input.replace("{" + key + "}",
                                          (CharSequence)replacements.get(key));
                }
            }
        }

        return input;
    }

    /**
     * Accepts a JSONObjectSerializable and generates a wrapper JSONObject
     * if necessary that contains the iClass and props data necessary to
     * instantiate it again.
     * @param serializable The JSONObjectSerializable to be placed into a
     * wrapper JSONObject
     * @return A JSONObject reference with iClass and props as keys
     */
    public static JSONObject makeJSONDefinitionFromObject(
                                         JSONObjectSerializable serializable) {
        // If the object already serialises with an "iClass" key it is returned as is, so wrapping
        // is never applied twice.
        JSONObject props = serializable.toJSONObject();

        JSONObject iClass;

        if(!props.has("iClass")) {
            iClass = new JSONObject();

            // The canonical name is stored so makeObjectFromJSONDefinition can load the class
            // again; a class with no canonical name (anonymous or local) would store null here.
            iClass.put("iClass",
                       serializable.getClass().getCanonicalName());
            iClass.put("props",
                       props);

            props = iClass;
        }

        return props;
    }

    /**
     * Accepts a JSONObject reference with iClass and props as keys
     * and instantiates the described JSONObjectSerializable
     * @param JSONDef The JSONObject that we're instantiating from
     * @return A specified JSONObjectSerializable
     */
    public static JSONObjectSerializable makeObjectFromJSONDefinition(
                                                    JSONObject JSONDef)
            throws ClassNotFoundException,
            IllegalAccessException,
            InstantiationException {

        Constructor constructor;

        JSONObjectSerializable obj;

        // The class is loaded through State's own class loader, so classes visible only to another
        // loader cannot be restored this way.
        Class callingClass = State.class.getClassLoader().
                                         loadClass(JSONDef.getString("iClass"));

        // A constructor taking the props JSONObject is preferred; any failure there, including an
        // exception thrown inside that constructor, falls back to the no-argument constructor plus
        // fromJSONObject.
        try {
            constructor = callingClass.getConstructor(
                                            new Class[] { JSONObject.class });

            obj = (JSONObjectSerializable)constructor.newInstance(
                                        new Object[] {
                                             JSONDef.getJSONObject("props") });
        } catch(Exception e) {
            obj = (JSONObjectSerializable)callingClass.newInstance();

            obj.fromJSONObject(JSONDef.getJSONObject("props"));
        }

        return obj;
    }

    /**
     * Private so that the only instance is the one built by initState.
     */
    private State() {
        super();
    }

    /**
     * Initializes the singleton State instance
     * @param fatalErrorHandler The handler for when the State initialization
     * has a critical failure
     * @param localOnly Treats only 127.0.0.1 as a local address instead of
     * enumerating the local network addresses.
     */
    public static void initState(IFatalErrorHandler fatalErrorHandler,
                                 boolean localOnly) {
        instance = new State();

        instance.init(fatalErrorHandler,
                      localOnly);

        initialized = true;
    }

    /**
     * Accessor for the singleton State instance.
     * @return A reference to the singleton State instance.
     */
    public static State instance() {
        return instance;
    }

    /**
     * Initializes the singleton State instance
     * @param fatalErrorHandler The handler for when the State initialization
     * has a critical failure
     * @param localOnly Treats only 127.0.0.1 as a local address instead of
     * enumerating the local network addresses.
     */
    protected void init(IFatalErrorHandler fatalErrorHandler,
                        boolean localOnly) {
        // The logger is assigned here rather than statically, so static methods that log must not
        // run before the first init.
        logger = LoggerFactory.getLogger(State.class);

        this.fatalErrorHandler = fatalErrorHandler;

        this.game = new Game();

        this.interpreter = new Interpreter();

        this.gmList = FileUtils.getLTSeparatedValues("gms.txt");

        this.localAddresses = new TreeSet<String>();

        this.accountListeners = new ArrayList();
        this.characterListeners = new ArrayList();
        this.playerMovedListeners = new ArrayList();

        // Addresses collected here are later matched exactly by ofLocalOrigin.
        if(localOnly) {
            this.localAddresses.add("127.0.0.1");
        } else {
            logger.info("Enumerating local network addresses.");

            logger.info("Found the following local network addresses:");

            LocalNetworkAddressEnumerator.enumerateLocalNetworkAddresses(
                                                    this.localAddresses,
                                                    new NetworkAddressLogger(this));

            logger.info("Local network address listing complete");
        }

        Server.sendStartupProgressUpdate(0.1,
                                         null);

        this.serverName = Server.getServerProperty("server.name",
                                                   "No Server Name");

        this.hostName = Server.getServerProperty("host",
                                                 "localhost");

        this.guestsAllowed = Server.getServerProperty("allow.guests",
                                                      true);

        this.wsPort = Server.getServerProperty("ws.port",
                                               41975);

        this.csPort = Server.getServerProperty("cs.port",
                                               41976);

        this.serverPassword = Server.getServerProperty("server.connect.password",
                                                "");

        this.publiclyListed = Server.getServerProperty("list.publicly",
                                                       false);

        // Without su.account the handler is invoked and init returns, leaving world, accounts and
        // the active lists null.
        if(!Server.hasServerProperty("su.account")) {
            logger.error("You must provide a super-user account in " +
                         SERVER_CONFIG + " (under su.account).");

            instance().getFatalErrorHandler().handleFatalError();

            return;
        }

        // The socket factory must exist before validateSuperUser and validateFreeToPlayToken,
        // since both open auth connections through it.
        this.sslSocketFactory = createSslSocketFactory();

        // Each failed check calls the fatal error handler and stops initialisation at this point.
        if(!validateSuperUser()) {
            logger.error("Super-user authorization failed.");

            instance().getFatalErrorHandler().handleFatalError();

            return;
        }

        if(!validateFreeToPlayToken()) {
            logger.error("Free to play configuration is invalid. " +
                         "Please make sure the free.to.play.token " +
                         "server property represents a valid free to play " +
                         "token and that it is not currently in use by " +
                         "another server.");

            instance().getFatalErrorHandler().handleFatalError();

            return;
        }

        // The world must be initialised before the whitelist and blacklist setup, which read the
        // world's mod cache and config.
        this.world = new World();

        this.saveInProgress = false;

        version = Server.getServerProperty("version",
                                           FileUtils.getVersion("net/elvolin/state/"));

        Server.sendStartupProgressUpdate(0.2,
                                         null);

        this.world.init(Server.getServerProperty("world",
                                                 "default"),
                        this.interpreter);

        logger.info("Server '{}' initialized with world '{}'.",
                    this.getServerName(),
                    this.world.getName());

        // The account and character lists are synchronized wrappers; iterating them still requires
        // holding the list's lock, as the lookup methods below do.
        this.accounts = Collections.synchronizedList(new ArrayList());

        this.activeAccounts = Collections.synchronizedList(new ArrayList());

        this.activeCharacters = Collections.synchronizedList(new ArrayList());

        this.setUpWhitelist();

        this.setUpBlacklist();

        // Offline servers register neither the public list heartbeat nor the invalid accounts
        // sweeper.
        if(!Server.isOffline()) {
            if(this.isPublicServer()) {
                // A public server whose external address is site-local or loopback is only logged
                // as an error and does not announce itself.
                if(isExternalHostPublic()) {
                    game.registerUpdateable(new PublicListHeartbeat(
                                     Server.getServerProperty(
                                                     "external.host.address",
                                                     State.instance().
                                                          getHostName()),
                                     State.instance().getWsPort(),
                                     sslSocketFactory,
                                     (byte) 0));
                } else {
                    logger.error("Server is public, yet external.host.address " +
                                 "property value '{}' is not a publicly " +
                                 "addressable server!",
                                 Server.getServerProperty(
                                                "external.host.address",
                                                State.instance().
                                                              getHostName()));
                }
            }

            game.registerUpdateable(new InvalidAccountsSweeper(
                                                        sslSocketFactory,
                                                        (byte) 0));
        }

        game.registerUpdateable(new CharactersUpdateable());

        game.registerUpdateable(world.getMailCache());

        game.registerUpdateable(world.getArcManager());

        ManifestGenerator.generateManifest();

        String defPath;

        // Each sprite definition's manifest entry is rehashed from its current JSON, so the
        // manifest reflects definitions changed after generateManifest. An entry name like "a.b.c"
        // becomes the path "a/b/c/Definition.json".
        for(String sprKey : getWorld().getSpriteDefinitions().listSpriteDefs()) {
            try {
                defPath = getWorld().getManifest().getManifestEntry(
                                                    "SPR",
                                                    sprKey);

                defPath = defPath.replace(".",
                                          "/");

                defPath += "/" +
                           "Definition.json";

                String valueHash = FileUtils.genMD5Hash(getWorld().getSpriteDefinitions().
                                             getSpriteDef(sprKey).
                                             toJSONObject().
                                             toString());

                ManifestGenerator.alterEntry(defPath,
                                             valueHash);
            } catch(JSONException e) {
                // A definition that fails to serialise keeps its generated manifest hash.
                continue;
            }
        }
    }

    /**
     * Accessor for the server's fatal error handler.
     * @return A reference to the server's fatal error handler.
     */
    public IFatalErrorHandler getFatalErrorHandler() {
        return this.fatalErrorHandler;
    }

    /**
     * Accessor for the command interpreter.
     * @return A reference to the command interpreter.
     */
    public Interpreter getInterpreter() {
        return this.interpreter;
    }

    /**
     * Accessor for the server's name.
     * @return The server's name.
     */
    public String getServerName() {
        return this.serverName;
    }

    /**
     * An address that cannot be resolved counts as not public.
     */
    private static boolean isExternalHostPublic() {
        try {
            InetAddress address = InetAddress.getByName(Server.
                                                getServerProperty(
                                                     "external.host.address",
                                       State.instance().getHostName()));

            if(address.isSiteLocalAddress() ||
                    address.isLoopbackAddress()) {
                return false;
            }

            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Accessor for the server's host name.
     * @return The server's host name.
     */
    public String getHostName() {
        return this.hostName;
    }

    /**
     * Accessor for the server's WebSockets port.
     * @return The server's WebSockets port.
     */
    public int getWsPort() {
        return this.wsPort;
    }

    /**
     * Accessor for the server's asset transmission port (Content Server).
     * @return The server's asset transmission port (Content Server).
     */
    public int getCsPort() {
        return this.csPort;
    }

    /**
     * Returns a value representing whether or not guest accounts have been
     * enabled.
     * @return The boolean flag wherein a value of true will let guest accounts
     * log in.
     */
    public boolean areGuestsAllowed() {
        return this.guestsAllowed;
    }

    /**
     * Accessor for the base URL of the asset transmission interface and port.
     * @return The base URL of the asset transmission interface and port.
     */
    public String getAssetsUrlBase() {
        // The scheme is always http, even though the port comes from configuration.
        return "http://" + this.hostName + ":" + this.getCsPort();
    }

    /**
     * Accessor for the base URL of the WebSockets interface and port.
     * @return The base URL of the WebSockets interface and port.
     */
    public String getWebsocketsUrlBase() {
        return "http://" + this.hostName + ":" + this.getWsPort();
    }

    /**
     * Validates the Super-User account.
     * @return A boolean flag wherein a value of true instructs the
     * State initialization to continue.
     */
    private static boolean validateSuperUser() {
        // Starting at 2 means any exception before the reply is read makes the check fail.
        byte result = 2;

        // In offline mode the super user is accepted without contacting the auth server.
        if(Server.isOffline()) {
            return true;
        }

        try {
            AuthCommand authCommand = State.instance().getAuthCommand();

            // Request layout: short command code 3, short 0, then the super user account name; the
            // reply is one byte, 0 meaning success.
            authCommand.out.writeShort(3);
            authCommand.out.writeShort(0);
            authCommand.out.writeUTF(Server.getServerProperty("su.account",
                                                              null));

            result = authCommand.in.readByte();

            if(result == 0) {
                logger.info("Successfully validated super-user.");
            } else if(result == 1) {
                logger.info("Validating super-user failed: Incorrect " +
                            "credentials.");
            } else if(result == 2) {
                logger.info("Validating super-user failed: Super user " +
                            "account is not activated. Visit " +
                            "https://gameserver.example/activation to activate this " +
                            "account.");
            }

            // Exceptions are swallowed, so a failed connection only shows up as a false return.
            authCommand.close();
        } catch(Exception e) {

        }

        return (result == 0);
    }

    /**
     * Validates the free to play token if the server is free to play.
     * @return A boolean flag wherein a value of true instructs the
     * State initialization to continue.
     */
    private static boolean validateFreeToPlayToken() {
        // Starting at 0 means a server that is not free to play passes this check and still logs
        // success.
        byte result = 0;

        if(Server.isFreeToPlay()) {
            try {
                AuthCommand authCommand = State.instance().getAuthCommand();

                // Request layout: command code 4, short 0, account name, token; reply byte 0
                // valid, 1 invalid, 2 in use.
                authCommand.out.writeShort(4);
                authCommand.out.writeShort(0);
                authCommand.out.writeUTF(Server.getServerProperty("su.account",
                                                                  null));
                authCommand.out.writeUTF(Server.getServerProperty("free.to.play.token",
                                                                  null));

                result = authCommand.in.readByte();

                authCommand.close();
            } catch(Exception e) {
                // Any communication failure is treated as an invalid token.
                result = 1;
            }
        }

        if(result == 0) {
            logger.info("Successfully validated free to play token.");
        } else if(result == 1) {
            logger.info("Validating free to play token failed: " +
                        "Token invalid.");
        } else if(result == 2) {
            logger.info("Validating free to play token failed: " +
                        "Token in use.");
        }

        return (result == 0);
    }

    private static SSLSocketFactory createSslSocketFactory() {
        try {
            // Null key managers, trust managers and random source make the context use the JVM
            // defaults.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null,
                     null,
                     null);

            return ctx.getSocketFactory();
        } catch(Exception e) {
            logger.error(e.getMessage(),
                         e);

            // On failure the factory is null, and every later auth or public list connection will
            // fail.
            return null;
        }
    }

    /**
     * Opens a new connection to the authentication management service.
     * @return A class containing the I/O streams needed for communication
     * with the authentication management service.
     */
    public AuthCommand getAuthCommand() {
        return new AuthCommand(sslSocketFactory, (byte) 0);
    }

    /**
     * Accessor for the server's version.
     * @return The server's version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Accessor for the server's running game instance.
     * @return A reference to the server's running game instance.
     */
    public Game getGame() {
        return this.game;
    }

    /**
     * Accessor for the game's active world instance.
     * @return A reference to the game's active world instance.
     */
    public World getWorld() {
        return this.world;
    }

    /**
     * Accessor for the number of configured game masters.
     * @return The number of configured game masters.
     */
    public int gmCount() {
        return this.gmList.size();
    }

    /**
     * Allows the iteration of gm account names.
     * @return An iterator of gm account names
     */
    public Iterator gmsIterator() {
        return this.gmList.iterator();
    }

    /**
     * Assesses whether this is a public server, and will therefore
     * announce its existence to the public server list.
     * @return A flag wherein a value of true will cause the server
     * to announce itself to the public server list.
     */
    public boolean isPublicServer() {
        return this.publiclyListed;
    }

    /**
     * Assesses whether connection to this server should require
     * a password.
     * @return A flag wherein a value of true indicates that a
     * server connect password has been configured.
     */
    public boolean isPasswordProtected() {
        // Any non-empty configured password turns protection on.
        return !"".equals(this.serverPassword);
    }

    /**
     * Mods may supply the whitelist implementation; the last mod
     * providing one wins.
     */
    private void setUpWhitelist() {
        Iterable mods = this.world.getModCache().listMods();

        Mod modRef;

        for(Object mod : mods) {
            modRef = (Mod)mod;

            if(modRef.hasAccountWhitelist()) {
                this.whitelist = modRef.getAccountWhitelist();
            }
        }

        if(this.hasWhitelistImplementation()) {
            this.whitelist.initWhitelist();

            if(this.whitelist.usesExternalChangePolling()) {
                long interval = instance().getWorld().getWorldConfigProperty(
                                            "account.whitelist." +
                                            "external.check.interval",
                                            WHITELIST_EXTERNAL_CHECK_INTERVAL);

                // A configured interval of -1 or lower disables polling; the default is 15000.
                if(interval > -1) {
                    this.game.registerUpdateable(new AccountWhitelistPoller(
                                                      this.whitelist,
                                                      interval,
                                                      (byte) 0));
                }
            }
        }
    }

    /**
     * Mirrors setUpWhitelist: the last mod offering a blacklist is used, and an interval below 0
     * disables polling.
     */
    private void setUpBlacklist() {
        Iterable mods = this.world.getModCache().listMods();

        Mod modRef;

        for(Object mod : mods) {
            modRef = (Mod)mod;

            if(modRef.hasAccountBlacklist()) {
                this.blacklist = modRef.getAccountBlacklist();
            }
        }

        if(this.hasBlacklistImplementation()) {
            this.blacklist.initBlacklist();

            if(this.blacklist.usesExternalChangePolling()) {
                long interval = instance().getWorld().getWorldConfigProperty(
                                            "account.blacklist." +
                                            "external.check.interval",
                                            BLACKLIST_EXTERNAL_CHECK_INTERVAL);

                if(interval > -1) {
                    this.game.registerUpdateable(new AccountBlacklistPoller(
                                                      this.blacklist,
                                                      interval,
                                                      (byte) 0));
                }
            }
        }
    }

    /**
     * Accessor for flag notifying whitelist implementation availability
     * @return Flag notifying whitelist implementation availability
     */
    public boolean hasWhitelistImplementation() {
        return (this.whitelist != null);
    }

    /**
     * Accessor for flag notifying blacklist implementation availability
     * @return Flag notifying blacklist implementation availability
     */
    public boolean hasBlacklistImplementation() {
        return (this.blacklist != null);
    }

    /**
     * Accessor for whitelist implementation
     * @return The whitelist implementation
     */
    public IAccountWhitelist getWhitelistImplementation() {
        return this.whitelist;
    }

    /**
     * Accessor for blacklist implementation
     * @return The blacklist implementation
     */
    public IAccountBlacklist getBlacklistImplementation() {
        return this.blacklist;
    }

    /**
     * Assesses whether this server will only allow accounts that are
     * in the whitelist.
     * @return A flag wherein a value of true will cause members
     * of the public who are not in the whitelist to be disconnected.
     */
    public boolean isWhiteList() {
        return (this.hasWhitelistImplementation() &&
                this.whitelist.isWhiteList());
    }

    /**
     * Assesses whether this server will only allow accounts that
     * are not in the blacklist.
     * @return A flag wherein a value of true will cause members
     * of the public who are in the blacklist to be disconnected.
     */
    public boolean isBlackList() {
        return (this.hasBlacklistImplementation() &&
                this.blacklist.isBlackList());
    }

    /**
     * Accessor for gm list lookup. Note that this also returns true
     * if the account is the super user account.
     * @param account The account name to be looked up
     * @return A boolean flag wherein a value of true indicates
     * the presence of a gm account.
     */
    public boolean isGm(String account) {
        Iterator iter;

        String candidate;

        // Guest accounts are never game masters, even when their name is on the list or matches
        // the super user.
        if(instance().findAccount(account) != null &&
                    instance().findAccount(account).isGuest()) {
            return false;
        }

        if(this.isSuperUser(account)) {
            return true;
        }

        iter = this.gmList.iterator();

        while(iter.hasNext()) {
            candidate = (String)iter.next();

            if(candidate.equals(account)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accessor for super user search
     * @param account The account name to be looked up
     * @return A boolean flag wherein a value of true indicates
     * the presence of a super user account.
     */
    public boolean isSuperUser(String account) {
        // Throws when su.account is unset, since getSuperUser then returns null.
        return getSuperUser().equals(account);
    }

    /**
     * Accessor for super user
     * @return Super user account
     */
    public String getSuperUser() {
        return Server.getServerProperty("su.account",
                                        null);
    }

    /**
     * Loads (and caches) all accounts into memory
     */
    public void loadAccounts() {
        File playerRoot;
        String accountName;

        try {
            // Every file the filter accepts in the world's players directory is loaded; any
            // exception, including a missing directory, aborts loading silently, leaving earlier
            // accounts loaded.
            playerRoot = new File(FileUtils.file(State.instance().getWorld().getActiveWorldGen().getWorldId() + "/players/"));

            for(File userFile : playerRoot.listFiles(new JsonFileFilter(this))) {
                // Strips the last five characters, so "alice.json" gives the account name "alice".
                accountName = userFile.getName().substring(0,
                                                          userFile.getName().
                                                             length() -
                                                          5);

                this.loadAccount(accountName, false);
            }

            return;
        } catch(Exception e) {

        }
    }

    /**
     * Loads (and caches) a specific account into memory
     * @param accountName The account to load into memory
     */
    public void loadAccount(String accountName, boolean isGuest) {
        logger.info("Loading account for {}.",
                    accountName);

        // No duplicate check is made, so loading the same name twice adds a second Account.
        this.accounts.add(new Account(accountName, isGuest));
    }

    /**
     * Used to locate a loaded account.
     * @param accountName The name of the account we are looking for.
     * @return A reference to Account or null if it was not found.
     */
    public Account findAccount(String accountName) {
        synchronized(this.accounts) {
            for(Object account : this.accounts) {
                if(((Account)account).getAccountName().equals(accountName)) {
                    return (Account)account;
                }
            }
        }

        return null;
    }

    /**
     * Used to remove an account from memory.
     * @param account The account to clear from memory
     */
    public void clearAccount(Account account) {
        // Listeners are told of a disconnect even if the account was not in the list.
        this.accounts.remove(account);

        for(Object listenerRef : this.accountListeners) {
            ((IAccountConnectionListener)listenerRef).accountDisconnected(
                                                             account);
        }
    }

    /**
     * Checks to see if an account has been created.
     * @param accountName The name of the account we are checking for existance
     */
    public boolean accountExists(String accountName) {
        return (this.findAccount(accountName) != null);
    }

    /**
     * Activates an account.
     * @param accountName The account to be activated.
     * @param webSocket A reference to the account to be activate's WebSocket connection.
     * @return A reference to the activated account.
     */
    public Account makeAccountActive(String accountName,
                                     String authToken,
                                     WebSocket.Connection webSocket,
                                     boolean isGuest) {
        // An unknown name creates and registers a new Account before activation.
        Account account = findAccount(accountName);

        if(account == null) {
            account = new Account(accountName, isGuest);

            this.accounts.add(account);
        }

        account.makeActive(authToken,
                           webSocket);

        // Active accounts are not deduplicated; activating the same account twice lists it twice.
        this.activeAccounts.add(account);

        for(Object listenerRef : this.accountListeners) {
            ((IAccountConnectionListener)listenerRef).accountConnected(
                                                                 account);
        }

        return account;
    }

    /**
     * Facilitates notification that a WebSocket client has disconnected from the server.
     * @param account The account whose client has disconnected.
     */
    public void clientDisconnected(Account account) {
        if(account != null) {
            try {
                // The auth server is contacted only online and only when the account has a
                // non-empty token; request is command code 1, short 0, name and token, answered by
                // a boolean.
                if(!Server.isOffline() &&
                        !"".equals(account.getAuthToken())) {
                    AuthCommand authCommand = State.instance().getAuthCommand();

                    authCommand.out.writeShort(1);
                    authCommand.out.writeShort(0);
                    authCommand.out.writeUTF(account.getAccountName());
                    authCommand.out.writeUTF(account.getAuthToken());

                    boolean invalidated = authCommand.in.readBoolean();

                    authCommand.close();

                    if(invalidated) {
                        logger.info("{} successfully invalidated at " +
                                    "auth server.",
                                    account.getAccountName());
                    } else {
                        logger.info("{} auth server invalidation failed.",
                                    account.getAccountName());
                    }
                }
            } catch(Exception e) {
                logger.error(e.getMessage(),
                                  e);
            }

            logger.info("{} logged out.",
                        account.getAccountName());

            AuditLog.log("{} logged out.",
                         account.getAccountName());

            // The account is deactivated locally whether or not the auth server call succeeded.
            try {
                instance().invalidateAccount(account);
            } catch(Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Accessor for active accounts.
     * @return A concise List of the universe's active accounts.
     */
    public List<String> listActiveAccounts() {
        Account account;

        List accounts = new ArrayList();

        // Returns a copy of the names, so callers may iterate without holding the lock.
        synchronized(activeAccounts) {
            for(Object accountRef : this.activeAccounts) {
                account = (Account)accountRef;

                accounts.add(account.getAccountName());
            }
        }

        return accounts;
    }

    /**
     * Used to locate an active account.
     * @param accountName The name of the account we are looking for.
     * @return A reference to Account or null if it was not found.
     */
    public Account findActiveAccount(String accountName) {
        Account account = null;

        synchronized(this.activeAccounts) {
            for(Object accountRef : this.activeAccounts) {
                account = (Account)accountRef;

                if(account.getAccountName().equals(accountName)) {
                    return account;
                }
            }
        }

        return null;
    }

    /**
     * Used to locate an active account.
     * @param webSocket A reference to the account's active WebSocket connection.
     * @return A reference to Account or null if it was not found.
     */
    public Account findActiveAccount(WebSocket.Connection webSocket) {
        Account account = null;

        synchronized(this.activeAccounts) {
            for(Object accountRef : this.activeAccounts) {
                account = (Account)accountRef;

                // Matches by reference identity on the connection object.
                if(account.getConnection() == webSocket) {
                    return account;
                }
            }
        }

        return null;
    }

    /**
     * Used to remove an account as the active account.
     * @param account The account to remove as active.
     */
    public void invalidateAccount(Account account) {
        if(account != null) {
            this.activeAccounts.remove(account);

            account.makePassive();

            /**
             * A standalone server shuts down once the super user leaves.
             */
            if(Server.isStandalone() &&
                    instance().isSuperUser(account.getAccountName())) {
                instance().getGame().shutdown();
            }
        }
    }

    /**
     * Accessor for active characters.
     * @return The List of the universe's active characters.
     */
    public final List<PlayerCharacter> listActiveCharacters() {
        // Returns the live synchronized list; callers must synchronise on it while iterating.
        return this.activeCharacters;
    }

    /**
     * Called when notified that a character has been disconnected.
     * Will forward logout request to the game. (non-external logout)
     * @param pc The character being disconnected.
     */
    public void resignActiveCharacter(PlayerCharacter pc) {
        // Listeners run before the disconnect command is queued; an unsupported or rejected
        // command is silently ignored. A character that was not active is left alone.
        if(!this.activeCharacters.remove(pc)) {
            return;
        }

        for(Object listenerRef : this.characterListeners) {
            ((IPlayerCharacterConnectionListener)listenerRef).characterDisconnected(
                                                                  pc);
        }

        try {
            CommandProperties properties = new CommandProperties();

            properties.setString("characterName",
                                 pc.getName());

            this.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.DISCONNECT",
                                                                     properties);
        } catch(CommandNotSupportedException cnse) {

        } catch(IsNotServerInvokedCommand inotiec) {

        }
    }

    /**
     * Called when notified that a character has been activated.
     * @param pc The character being activated.
     */
    public void activateCharacter(PlayerCharacter pc) {
        // Party membership is checked before the character becomes visible as active to listeners.
        this.getWorld().getPartyManager().checkPlayerAgainstParties(pc);

        this.activeCharacters.add(pc);

        for(Object listenerRef : this.characterListeners) {
            ((IPlayerCharacterConnectionListener)listenerRef).characterConnected(
                                                                  pc);
        }
    }

    public boolean isCharacterActive(PlayerCharacter character) {
        return this.activeCharacters.contains(character);
    }

    public List<PlayerCharacter> listActiveCharactersInInstance(long instanceId) {
        List list = new ArrayList();

        if(this.activeCharacters != null) {
            synchronized(this.activeCharacters) {
                for(Object pcRef : this.activeCharacters) {
                    PlayerCharacter pc = (PlayerCharacter)pcRef;

                    if(pc.getInstanceId() == instanceId) {
                        list.add(pc);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Used to locate an active character.
     * @param characterName The name of the character we are looking for.
     * @return A reference to PlayerCharacter or null if it was not found.
     */
    public PlayerCharacter findActiveCharacter(String characterName) {
        PlayerCharacter pc = null;

        synchronized(this.activeCharacters) {
            for(Object pcRef : this.activeCharacters) {
                pc = (PlayerCharacter)pcRef;

                if(pc.getName().equals(characterName)) {
                    return pc;
                }
            }
        }

        return null;
    }

    /**
     * Accessor for the characters of all loaded accounts.
     * @return A List of PlayerCharacter references from all loaded accounts.
     */
    public List<PlayerCharacter> listCharacters() {
        List list = new ArrayList();

        synchronized(this.accounts) {
            Iterator characters;
            Account account;

            for(Object accountRef : this.accounts) {
                account = (Account)accountRef;

                characters = account.characterIterator();

                while(characters.hasNext()) {
                    list.add(characters.next());
                }
            }
        }

        return list;
    }

    /**
     * Used to locate an character.
     * @param characterName The name of the character we are looking for.
     * @return A reference to PlayerCharacter or null if it was not found.
     */
    public PlayerCharacter findCharacter(String characterName) {
        PlayerCharacter pc  = null;

        synchronized(this.accounts) {
            Iterator characters;
            Account account;

            for(Object accountRef : this.accounts) {
                account = (Account)accountRef;

                characters = account.characterIterator();

                while(characters.hasNext()) {
                    pc = (PlayerCharacter)characters.next();

                    if(pc.getName().equals(characterName)) {
                        return pc;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Removes the requested account name from the list of active game masters.
     * @param accountName The account name to remove from active gm duty.
     */
    public void deGm(String accountName) {
        // Only the first matching entry is removed; the list is always rewritten to gms.txt
        // afterwards.
        this.gmList.remove(accountName);

        if(this.findAccount(accountName) != null &&
                this.findAccount(accountName).isActive()) {
            try {
                CommandProperties properties = new CommandProperties();

                properties.setPlayerCharacter("character",
                                this.findAccount(accountName).
                                          getActiveCharacter());

                // GENDER_FEMALE gives "Game-Mistress"; any other value gives "Game-Master".
                properties.setString("title",
                                     "Game-" + (this.findAccount(accountName).
                                                                 getActiveCharacter().
                                                                         getGender() ==
                                                Character.GENDER_FEMALE?
                                         "Mistress":"Master"));

                this.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.REMOVE.TITLE",
                                                             properties);
            } catch(CommandNotSupportedException cnse) {

            } catch(IsNotServerInvokedCommand inotiec) {

            }
        }

        FileUtils.writeLTSeparatedValues("gms.txt",
                                         this.gmList);
    }

    /**
     * Adds the requested account name to the list of active game masters.
     * @param accountName The account name to add to active gm duty.
     */
    public void gm(String accountName) {
        // No duplicate check; adding a name already present stores it twice.
        this.gmList.add(accountName);

        if(this.findAccount(accountName) != null &&
                this.findAccount(accountName).isActive()) {
            try {
                CommandProperties properties = new CommandProperties();

                properties.setPlayerCharacter("character",
                                this.findAccount(accountName).
                                           getActiveCharacter());

                properties.setString("title",
                                     "Game-" + (this.findAccount(accountName).
                                                                 getActiveCharacter().
                                                                         getGender() ==
                                                Character.GENDER_FEMALE?
                                         "Mistress":"Master"));

                this.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.ADD.TITLE",
                                                             properties);
            } catch(CommandNotSupportedException cnse) {

            } catch(IsNotServerInvokedCommand inotiec) {

            }
        }

        FileUtils.writeLTSeparatedValues("gms.txt",
                                         this.gmList);
    }

    /**
     * Validate a given server password.
     * @return true if password matches
     */
    public boolean verifyServerPassword(String attemptedPassword) {
        // Throws if the password property somehow is null; the default is the empty string.
        return this.serverPassword.equals(attemptedPassword);
    }

    public void kickAccount(String accountName, String reason) {
        Account account = this.findActiveAccount(accountName);

        if(account != null) {
            try {
                CommandProperties properties = new CommandProperties();

                properties.setAccount("account", account);
                properties.setString("reason", reason);

                this.instance().getGame().addIncomingRequest("CORE.COMMAND.KICK",
                                                             properties);
            } catch(CommandNotSupportedException cnse) {

            } catch(IsNotServerInvokedCommand inotiec) {

            }
        }
    }

    public boolean ofLocalOrigin(String address) {
        return this.localAddresses.contains(address);
    }

    public boolean isSaveInProgress() {
        return this.saveInProgress;
    }

    public void doSave() {
        doSave(null);
    }

    /**
     * A save is skipped while another is running; saveInProgress is set before the thread starts
     * so a second call made now returns early.
     */
    public void doSave(String archiveName) {
        if(isSaveInProgress()) {
            return;
        }

        this.saveInProgress = true;

        this.waitingThread = Thread.currentThread();

        this.saveThread = new Thread(new WorldSaveTask(this, archiveName));

        this.saveThread.start();
    }

    public static void archiveCurrentWorld(String archiveName) {
        // A null or empty name means no archive is written.
        if(archiveName != null &&
          !"".equals(archiveName)) {

            try {
                logger.info("Archive creation activated. Archiving from '{}' to '{}.lug'.",
                            instance().getWorld().getActiveWorldGen().getWorldId(),
                            archiveName);

                try {
                    FileUtils.saveArchive(archiveName,
                                          FileUtils.getActualPath(instance().getWorld().getActiveWorldGen().getWorldId()),
                                          false);

                    logger.info("Archive creation successful!");
                } catch(Exception e) {
                    logger.error("Archive creation failed.",
                                 e);

                    return;
                }
            } catch(WorldIdNotSetException e) {

            }
        }
    }

    /**
     * The add and remove methods keep each listener at most once and report whether the list
     * changed.
     */
    public boolean addAccountConnectionListener(IAccountConnectionListener listener) {
        if(!this.accountListeners.contains(listener)) {
            this.accountListeners.add(listener);

            return true;
        }

        return false;
    }

    public boolean removeAccountConnectionListener(IAccountConnectionListener listener) {
        if(this.accountListeners.contains(listener)) {
            this.accountListeners.remove(listener);

            return true;
        }

        return false;
    }

    public boolean addPlayerCharacterConnectionListener(IPlayerCharacterConnectionListener listener) {
        if(!this.characterListeners.contains(listener)) {
            this.characterListeners.add(listener);

            return true;
        }

        return false;
    }

    public boolean removePlayerCharacterConnectionListener(IPlayerCharacterConnectionListener listener) {
        if(this.characterListeners.contains(listener)) {
            this.characterListeners.remove(listener);

            return true;
        }

        return false;
    }

    public boolean addPlayerMovedListener(IPlayerMovedListener listener) {
        if(!this.playerMovedListeners.contains(listener)) {
            this.playerMovedListeners.add(listener);

            return true;
        }

        return false;
    }

    public boolean removePlayerMovedListener(IPlayerMovedListener listener) {
        if(this.playerMovedListeners.contains(listener)) {
            this.playerMovedListeners.remove(listener);

            return true;
        }

        return false;
    }

    public void callPlayerMovedListeners(PlayerCharacter pc,
                                         Location oldLocation,
                                         Location newLocation) {
        for(Object listenerRef : this.playerMovedListeners) {
            ((IPlayerMovedListener)listenerRef).playerMoved(pc,
                                                            oldLocation,
                                                            newLocation);
        }
    }

    public static boolean isInited() {
        return initialized;
    }

    public static String getLibPath() {
        // A system property, when set, overrides the default relative path; the two methods below
        // follow the same rule.
        return (System.getProperty("elvolin.lib.path") != null)?
                System.getProperty("elvolin.lib.path"):
                FileUtils.getActualPath(State.LIBS,
                                        true);
    }

    public static String getServerModPath() {
        return (System.getProperty("elvolin.server.mod.path") != null)?
                System.getProperty("elvolin.server.mod.path"):
                FileUtils.getActualPath(State.SERVER_MODS,
                                        true);
    }

    public static String getWorldModPath() {
        return (System.getProperty("elvolin.mod.path") != null)?
                System.getProperty("elvolin.mod.path"):
                FileUtils.getActualPath(State.WORLD_MODS,
                                        true);
    }

    /**
     * A class containing the I/O streams necessary to communicate with
     * the auth server.
     */
    public static class AuthCommand {
        private SSLSocket socket;

        public EnhancedDataOutputStream out;

        public EnhancedDataInputStream in;

        /**
         * If connecting fails only a log line is written, leaving socket, out and in null, so the
         * caller's next use throws.
         */
        AuthCommand(SSLSocketFactory sslSocketFactory) {
            try {
                socket = (SSLSocket)sslSocketFactory.createSocket(System.getProperty("elvolin.auth.host", "auth.gameserver.example"),
                                                                  Integer.getInteger("elvolin.auth.port", 444));

                SSLParameters sslParams = socket.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(sslParams);

                out = new EnhancedDataOutputStream(socket.getOutputStream());
                in = new EnhancedDataInputStream(socket.getInputStream());
            } catch(IOException ioe) {
                State.logger.error("EEK! Auth server is down.");
            }
        }

        public void close() {
            try {
                socket.close();
            } catch(IOException e) {
                State.logger.error(e.getMessage(),
                                   e);
            }
        }

        /**
         * Package-visible route to the private constructor; the byte argument is ignored.
         */
        AuthCommand(SSLSocketFactory sslSocketFactory, byte unused) {
            this(sslSocketFactory);
        }
    }

    /**
     * Same shape as the auth command but connects to the public list port 41977; failure leaves the
     * streams null.
     */
    public static class PublicListServerCommand {
        private SSLSocket socket;

        public EnhancedDataOutputStream out;

        public EnhancedDataInputStream in;

        PublicListServerCommand(SSLSocketFactory sslSocketFactory) {
            try {
                socket = (SSLSocket)sslSocketFactory.createSocket(System.getProperty("elvolin.auth.host", "auth.gameserver.example"),
                                                                  Integer.getInteger("elvolin.auth.list.port", 41977));

                SSLParameters sslParams = socket.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(sslParams);

                out = new EnhancedDataOutputStream(socket.getOutputStream());
                in = new EnhancedDataInputStream(socket.getInputStream());
            } catch(IOException ioe) {
                State.logger.error("EEK! Public List server is down.");
            }
        }

        public void close() {
            try {
                socket.close();
            } catch(IOException e) {
                State.logger.error(e.getMessage(),
                                   e);
            }
        }

        /**
         * Package-visible route to the private constructor; the byte argument is ignored.
         */
        PublicListServerCommand(SSLSocketFactory sslSocketFactory, byte unused) {
            this(sslSocketFactory);
        }
    }

    /**
     * Notified by State when an account becomes active or is cleared.
     */
    public interface IAccountConnectionListener {
        void accountConnected(Account account);

        void accountDisconnected(Account account);
    }

    /**
     * Notified by State when a character is activated or resigned.
     */
    public interface IPlayerCharacterConnectionListener {
        void characterConnected(PlayerCharacter pc);

        void characterDisconnected(PlayerCharacter pc);
    }
}
