package net.elvolin.command;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import net.elvolin.Server;
import net.elvolin.command.core.CommandWebSocket;
import net.elvolin.command.core.console.ConsoleFiredCommand;
import net.elvolin.command.core.console.parameters.IParameterFilter;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.CommandOpCodeOutOfRangeException;
import net.elvolin.command.ex.ConsoleFiredCommandNotSupportedException;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.server.mod.ServerMod;
import net.elvolin.state.State;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interpreter instances manage a set of Command definitions to respond to inbound 
 * messages from web socket clients {@link CommandRequest}.
 */
public class Interpreter extends WebSocketHandler {
	/**
	 * System logger
	 */
	private Logger log = LoggerFactory.getLogger(Interpreter.class);
	
	/**
	 * Array of command definitions indexed by opCode
	 */
	private Command[] commands = new Command[65536];
	
	/**
	 * Map of opCodes keyed to their corresponding {@link Command} instances
	 * from {@link Command#getCommandId()}
	 */
	private Map opCodesByCommandId = new HashMap();
	/**
	 * Canonical class names of registered filters that have a client side.
	 * listClientSideParameterFilters serializes this list.
	 */
	private List clientSideFilterClassNames;
	private Map parameterFilters;
	/**
	 * Holds each filter match string once, kept in reverse string order.
	 */
	private SortedSet filterMatches;
	
	/**
	 * The next available opCode to use
	 */
	private int nextOpCode = 0;
	
	private String clientSideCommandsHash;
	private String clientSideFiltersHash;

	public Interpreter() {
		clientSideFilterClassNames = new ArrayList();
		parameterFilters = new HashMap();
		// Reverse ordering puts "b" before "a", and "ab" before "a", so a longer match sorts ahead
		// of its own prefix.
		filterMatches = new TreeSet(new ReverseStringComparator(this));

		Arrays.fill(commands, null);
	}

	/**
	 * Returns the command ids of registered console-fired commands. The order follows HashMap
	 * iteration, not opcode.
	 */
	public List listConsoleFiredCommands() {
		List consoleFiredCommands = new ArrayList();

		Collection<Integer> mapVals = opCodesByCommandId.values();

		for(int opcode : mapVals) {
			Command cmd = commands[opcode];
			if(cmd instanceof ConsoleFiredCommand) {
				consoleFiredCommands.add(cmd.getCommandId());
			}
		}

		return consoleFiredCommands;
	}

	/**
	 * Returns the ids of commands whose hasClientSide() is true, in HashMap iteration order.
	 */
	public List listClientSideCommands() {
		List clientSideCommands = new ArrayList();

		Collection<Integer> mapVals = opCodesByCommandId.values();

		for(int opcode : mapVals) {
			Command cmd = commands[opcode];
			if(cmd.hasClientSide()) {
				clientSideCommands.add(cmd.getCommandId());
			}
		}

		return clientSideCommands;
	}

	/**
	 * Loads filters from the file, then server mods, then mods. A later filter with the same match
	 * replaces an earlier one, so mods win over server mods, which win over the file. A class that
	 * fails to load is logged and skipped.
	 */
	public void registerConsoleParameterFilters(String fileName) {
		JSONArray filters = FileUtils.getJSONArray(fileName);

		for(int i=0;i<filters.length();i++) {
			try {
				registerConsoleParameterFilter(Interpreter.class.getClassLoader().loadClass(filters.getString(i)));
			} catch(Exception e1) {
				try {
					log.error("Error loading console parameter filter: " + filters.getString(i), e1);
				} catch (Exception e2) {}
			}
		}

		Iterator serverMods = Server.getServerModCache().listServerMods().iterator();

		while(serverMods.hasNext()) {
			ServerMod sm = (ServerMod) serverMods.next();

			if(sm == null) {
				continue;
			}

			Iterator consoleParameterFilters = sm.listConsoleParameterFilters().iterator();

			while(consoleParameterFilters.hasNext()) {
				String consoleParameterFilterName = (String) consoleParameterFilters.next();

				try {
					registerConsoleParameterFilter(Interpreter.class.getClassLoader().loadClass(consoleParameterFilterName));
				} catch(Exception e1) {
					try {
						log.error("Error loading console parameter filter: " + consoleParameterFilterName + " for server mod: " + sm.getName(), e1);
					} catch (Exception e2) {}
				}
			}
		}

		Iterator mods = State.instance().getWorld().getModCache().listMods().iterator();

		while(mods.hasNext()) {
			Mod m = (Mod) mods.next();

			if(m == null) {
				continue;
			}

			Iterator consoleParameterFilters = m.listConsoleParameterFilters().iterator();

			while(consoleParameterFilters.hasNext()) {
				String consoleParameterFilterName = (String) consoleParameterFilters.next();

				try {
					registerConsoleParameterFilter(Interpreter.class.getClassLoader().loadClass(consoleParameterFilterName));
				} catch(Exception e1) {
					try {
						log.error("Error loading console parameter filter: " + consoleParameterFilterName + " for mod: " + m.getName(), e1);
					} catch (Exception e2) {}
				}
			}
		}
	}

	/**
	 * The class needs an accessible no-arg constructor. Any failure, checked or not, is rethrown
	 * unchanged.
	 */
	public void registerConsoleParameterFilter(Class filterClass) {
		IParameterFilter paramFil = null;

		try {
			paramFil = (IParameterFilter) filterClass.newInstance();

			// An overriding filter is not added to filterMatches again, so the set keeps one entry
			// per match.
			if(parameterFilters.containsKey(paramFil.getMatch())) {
				log.info("Console parameter filter '{}' is being overridden by {}",paramFil.getMatch(),filterClass.getCanonicalName());
			} else {
				filterMatches.add(paramFil.getMatch());
			}

			if(paramFil.hasClientSide()) {
				clientSideFilterClassNames.add(paramFil.getClass().getCanonicalName());
			}

			parameterFilters.put(paramFil.getMatch(), paramFil);

			log.info("Console parameter filter '{}' with name '{}' registered with interpreter.",paramFil.getMatch(),paramFil.getName());
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Does nothing when no filter is registered under paramName.
	 */
	public void unregisterConsoleParameterFilter(String paramName) {
		if(parameterFilters.containsKey(paramName)) {
			IParameterFilter paramFil = (IParameterFilter) parameterFilters.get(paramName);

			if(paramFil.hasClientSide()) {
				clientSideFilterClassNames.remove(paramFil.getClass().getCanonicalName());
			}

			parameterFilters.remove(paramName);
			filterMatches.remove(paramName);

			log.info("Console parameter filter '{}' unregistered with interpreter.",paramName);
		}
	}

	/**
	 * Returns the live set in reverse string order, not a copy.
	 */
	public final Collection listConsoleParameterFilters() {
		return filterMatches;
	}

	/**
	 * Layout: a short count, then one UTF string per class name. A write failure is swallowed and
	 * whatever was written so far is returned.
	 */
	public final byte[] listClientSideParameterFilters() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EnhancedDataOutputStream edos = new EnhancedDataOutputStream(baos);

		try {
			edos.writeShort(clientSideFilterClassNames.size());

			Iterator filterClassNameIterator = clientSideFilterClassNames.iterator();
			while(filterClassNameIterator.hasNext()) {
				String filterClassName = (String) filterClassNameIterator.next();

				edos.writeUTF(filterClassName);
			}
		} catch(Exception e) {

		} finally {
			try {
				edos.close();
			} catch (Exception e) {}
		}

		return baos.toByteArray();
	}

	public IParameterFilter getConsoleParameterFilter(String match) {
		return (IParameterFilter) parameterFilters.get(match);
	}

	/**
	 * Registers commands defined by the {@link Class} names provided in the specified fileName
	 * and provided by Server Mods, Mods, and included defaults {@link net.elvolin.command.core}
	 * 
	 * @param fileName the file name of the JSON document listing fully qualified class names of Commands to load 
	 */
	public void registerCommands(String fileName) {
		// Registration order is core classes, the file, server mods, then mods. A later command
		// with an already used commandId replaces the earlier one and keeps its opCode.
		JSONArray commandArray = FileUtils.getJSONArray(fileName);

		for(int i=0;i<CORE_COMMAND_CLASSES.length;i++) {
			try {
				registerCommand(Interpreter.class.getClassLoader().loadClass(CORE_COMMAND_CLASSES[i]));
			} catch(Exception e1) {
				try {
					log.error("Error loading command: " + CORE_COMMAND_CLASSES[i], e1);
				} catch (Exception e2) {}
			}
		}

		for(int i=0;i<commandArray.length();i++) {
			try {
				registerCommand(Interpreter.class.getClassLoader().loadClass(commandArray.getString(i)));
			} catch(Exception e1) {
				try {
					log.error("Error loading command: " + commandArray.getString(i), e1);
				} catch (Exception e2) {}
			}
		}

		Iterator serverMods = Server.getServerModCache().listServerMods().iterator();

		while(serverMods.hasNext()) {
			ServerMod sm = (ServerMod) serverMods.next();

			if(sm == null) {
				continue;
			}

			Iterator commands = sm.listCommands().iterator();

			while(commands.hasNext()) {
				String commandClassName = (String) commands.next();

				try {
					registerCommand(Interpreter.class.getClassLoader().loadClass(commandClassName));
				} catch(Exception e1) {
					try {
						log.error("Error loading command: " + commandClassName + " for server mod: " + sm.getName(), e1);
					} catch (Exception e2) {}
				}
			}
		}

		Iterator mods = State.instance().getWorld().getModCache().listMods().iterator();

		while(mods.hasNext()) {
			Mod m = (Mod) mods.next();

			if(m == null) {
				continue;
			}

			Iterator commands = m.listCommands().iterator();

			while(commands.hasNext()) {
				String commandClassName = (String) commands.next();

				try {
					registerCommand(Interpreter.class.getClassLoader().loadClass(commandClassName));
				} catch(Exception e1) {
					try {
						log.error("Error loading command: " + commandClassName + " for mod: " + m.getName(), e1);
					} catch (Exception e2) {}
				}
			}
		}
	}

	/**
	 * Registers the specified Class with this Interpreter by instantiating
	 * an instance of that {@link Class} registered through it's getCommandId(),
	 * calls the setOpCode(int) method on the instance to set the registry's 
	 * assigned opCode and then adds the instance to the registry assigning 
	 * it the next available opCode.
	 * 
	 * @param cls the Class of the Command to register with this Interpreter
	 */
	public void registerCommand(Class cls) {
		Command cmd = null;
		int opCode = -1;
		boolean incrementOpCode = true;

		try {
			// opCodes are handed out in registration order. For example, the three core commands
			// get 0, 1 and 2, and the next new id gets 3.
			opCode = nextOpCode;

			if(opCode >= 0 && opCode <= 65535) {
				cmd = (Command) cls.newInstance();

				// An override reuses the existing opCode, so clients keep the same number, and
				// nextOpCode does not advance.
				if(this.opCodesByCommandId.containsKey(cmd.getCommandId())) {
					opCode = (Integer) this.opCodesByCommandId.get(cmd.getCommandId());
					incrementOpCode = false;
					log.info("Command '{}' is being overridden by {}",cmd,cls.getCanonicalName());
				} else {
					this.opCodesByCommandId.put(cmd.getCommandId(),opCode);
				}

				this.commands[opCode] = cmd;

				this.commands[opCode].setOpCode(opCode);

				this.commands[opCode].setInterpreter(this);

				log.info("Command '{}' registered with interpreter.",this.commands[opCode]);

				if(incrementOpCode) {
					nextOpCode++;
				}
			} else {
				// Any failure, including instantiation errors, reaches the caller unchanged
				// through rethrow.
				throw new CommandOpCodeOutOfRangeException(opCode);
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The freed opCode is not handed out again, because nextOpCode is never lowered. An empty slot
	 * is a no-op.
	 */
	public void unregisterCommand(int opCode) {
		if(this.commands[opCode] != null) {
			this.opCodesByCommandId.remove(this.commands[opCode].getCommandId());
			this.commands[opCode].setInterpreter(null);
			this.commands[opCode] = null;
		}
	}

	/**
	 * Returns the registered opCode for a specified Command with the specified
	 * commandId.
	 * 
	 * @param commandId the commandId of the Command to return an opCode for
	 * @return the registered opCode for the Command with this commandId, or -1 if none
	 */
	public int getOpCodeForCommand(String commandId) {
		// Returns -1 when the commandId is not registered.
		if(this.opCodesByCommandId.containsKey(commandId)) {
			return (Integer) this.opCodesByCommandId.get(commandId);
		} else {
			return -1;
		}
	}

	/**
	 * Returns the registered Command with the specified commandId
	 * 
	 * @param commandId the commandId of the Command to return
	 * @return the Command instance registered to this commandId
	 */
	public Command getCommand(String commandId) {
		try {
			int opCode = ((Integer) this.opCodesByCommandId.get(commandId)).intValue();

			if(opCode == -1) {
				throw new CommandNotSupportedException(opCode);
			}

			return this.commands[opCode];
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Returns the registered Command with the specified opCode, throwing
	 * a {@link CommandNotSupportedException} if no command has been registered 
	 * 
	 * @param opCode the opCode of the Command to return
	 * @return the Command instance registered with this opCode
	 */
	public Command getCommand(int opCode) {
		try {
			// An opCode outside the array bounds throws ArrayIndexOutOfBoundsException instead of
			// CommandNotSupportedException.
			if(this.commands[opCode] == null) {
				throw new CommandNotSupportedException(opCode);
			}

			return this.commands[opCode];
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The first command whose alias matches wins, in HashMap iteration order. If none matches,
	 * ConsoleFiredCommandNotSupportedException is thrown.
	 */
	public ConsoleFiredCommand getConsoleFiredCommand(String consoleAlias) {
		ConsoleFiredCommand consoleFiredCommand = null;

		try {
			Collection<Integer> mapVals = opCodesByCommandId.values();

			for(int opcode : mapVals) {
				if(commands[opcode] instanceof ConsoleFiredCommand) {
					if(((ConsoleFiredCommand)commands[opcode]).matchesConsoleOpCodeAlias(consoleAlias)) {
						consoleFiredCommand = (ConsoleFiredCommand)commands[opcode];
						break;
					}
				}
			}

			if(consoleFiredCommand == null) {
				throw new ConsoleFiredCommandNotSupportedException(consoleAlias);
			}            

			return consoleFiredCommand;
		} catch(Throwable t) {
			throw rethrow(t);
		}	
	}

	/**
	 * Returns a new {@link CommandWebSocket} from a new remote endpoint connection
	 * 
	 * @param req the HttpServletRequest from the new remote endpoint connection
	 * @param protocol the protocol associated with this endpoint connection
	 */
	@Override
	public WebSocket doWebSocketConnect(HttpServletRequest req, String protocol) {
		// Each new connection gets its own CommandWebSocket, bound to the client's remote address.
		return new CommandWebSocket(this,req.getRemoteAddr());
	}

	/**
	 * Layout: a short count, then for each command a short opCode, a UTF id and a UTF canonical
	 * class name. A failure on one command is skipped.
	 */
	public void writeCommands(EnhancedDataOutputStream os) {
		try {
			List clientSideCommandIds = listClientSideCommands();

			os.writeShort(clientSideCommandIds.size());

			Iterator cscIdIter = clientSideCommandIds.iterator();
			while(cscIdIter.hasNext()) {
				String clientSideCommandId = (String) cscIdIter.next();

				try {
					os.writeShort(this.getOpCodeForCommand(clientSideCommandId));
					os.writeUTF(clientSideCommandId);
					os.writeUTF(this.getCommand(clientSideCommandId).getClass().getCanonicalName());
				} catch(Exception e) {}
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	public String getMD5HashForClientSideCommands() {
		return clientSideCommandsHash;
	}

	public String getMD5HashForClientSideParameterFilters() {
		return clientSideFiltersHash;
	}

	/**
	 * Both hashes describe the state at the time of the call, so this must run after all commands
	 * and filters are registered. The command hash covers the concatenated ids in HashMap
	 * iteration order.
	 */
	public void generateHashes() {
		List clientSideCommandIds = listClientSideCommands();

		StringBuilder cscs = new StringBuilder();
		Iterator cscIdIter = clientSideCommandIds.iterator();
		while(cscIdIter.hasNext()) {
			String clientSideCommandId = (String) cscIdIter.next();

			try {
				cscs.append(clientSideCommandId);
			} catch(Exception e) {}
		}

		this.clientSideCommandsHash = FileUtils.genMD5Hash(cscs.toString());
		this.clientSideFiltersHash = FileUtils.genMD5Hash(listClientSideParameterFilters());
	}

	/**
	 * Rethrows the given throwable unchanged, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, so checked throwables pass undeclared.
		// Writing "throw rethrow(t)" tells the compiler the call never returns.
		throw (T) thrown;
	}

	private static final String[] CORE_COMMAND_CLASSES = {
		"net.elvolin.command.core.ErrorCommand",
		"net.elvolin.command.core.GetServerStatusCommand",
		"net.elvolin.command.core.ConnectToServerCommand"
	};
}
