/*
 * Builds a server mod and a world mod as jars at test time with ModJar, compiling Java sources and
 * packing JSON descriptors, then lists them in server.mods.json and the world's mods.json and
 * starts a server over them. The first test checks each declared piece through the game socket,
 * the server log, the login answer and the HTTP port. The server mod's echo command calls a
 * library that only an UpdateSite serves, so the test also checks that the start fetched that
 * library. The second test shows that a server mod whose descriptor is not JSON stops the start
 * before the server reports itself started.
 */
package net.elvolin.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.elvolin.it.GameClient.Frame;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ModsIT {
	/**
	 * Written with single quotes and turned into JSON by json(); the %s is filled with the library
	 * URL by String.format before that. It declares two commands, a console parameter filter, a
	 * REST handler, one registered property with its default, and the prerequisite library.
	 */
	private static final String SERVER_MOD_JSON = "{'name':'Test Server Mod','description':'Commands, a filter, a REST handler and a property.','version':'1.0','artifact':'',"
		+ "'commands':['test.smod.EchoCommand','test.smod.NoteCommand'],'consoleParameterFilters':['test.smod.GreetingFilter'],'restHandlers':['test.smod.HelloHandler'],"
		+ "'registeredServerProperties':[{'key':'test.smod.greeting','name':'Greeting','description':'A greeting.','default':'hello from the server mod'}],"
		+ "'prerequisites':{'libs':[{'name':'Test Lib','jar':'testlib.jar','url':'%s'}]}}";

	/**
	 * Declares one item, a recipe turning two of that item into one, a vendor, a quest, a
	 * dialogue, a CURRENCY subsystem implemented by test.wmod.Coins and a login check handler; the
	 * test looks for these ids in the login answer and the log.
	 */
	private static final String WORLD_MOD_JSON = "{'name':'Test World Mod','description':'Content and a login check.','version':'1.0',"
		+ "'items':[{'itemId':'TEST.WMOD.ITEM','name':'Test Item','description':'An item from a mod.'}],"
		+ "'recipes':[{'recipeId':'TEST.WMOD.RECIPE','type':0,'result':{'itemId':'TEST.WMOD.ITEM','stackSize':1},'recipe':[{'itemId':'TEST.WMOD.ITEM','stackSize':2}]}],"
		+ "'vendors':[{'vendorId':'TEST.WMOD.VENDOR','icon':'ICON','slots':[]}],"
		+ "'questing':{'quests':[{'questId':'TEST.WMOD.QUEST','iconId':'ICON','name':'Q','summary':'s','acceptance':'a','detail':'d','success':'ok','repeatable':false,"
		+ "'trigger':{'type':'net.elvolin.state.quest.trigger.NPCTrigger','referenceId':'NPC','props':{}},"
		+ "'resolver':{'type':'net.elvolin.state.quest.resolver.NPCResolver','referenceId':'NPC','props':{}},"
		+ "'prerequisites':[],'requirements':[],'completion':[],'abandon':[]}]},"
		+ "'dialogue':[{'dialogueId':'TEST.WMOD.DIALOGUE','greeting':'Hello.','conversations':[]}],"
		+ "'subsystems':[{'key':'CURRENCY','impl':'test.wmod.Coins'}],"
		+ "'loginCheckHandlers':['test.wmod.NoIntruders']}";

	private static String json(String singleQuoted) {
		// Every single quote becomes a double quote, so the templates cannot hold an apostrophe
		// inside a text value.
		return singleQuoted.replace('\'', '"');
	}

	private static String http(int port, String path) throws Exception {
		// Reads the whole response body from the local server and decodes it as UTF-8.
		try (InputStream in = new URL("http://localhost:" + port + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Path serverMod(Path dir, String libUrl, Path libJar) throws Exception {
		// classPath(libJar) lets the sources that call test.lib.Greeting compile. EchoCommand
		// answers with the library text plus the string received, NoteCommand logs "noted "
		// followed by the console message, GreetingFilter rewrites "%greeting" to the property
		// key, and HelloHandler answers GET with a fixed JSON object. The asset-provider attribute
		// is what makes asset.json show up in the asset manifest checked at the end.
		return new ModJar().classPath(libJar)
			.source("test.smod.EchoCommand", "package test.smod; import net.elvolin.command.*; public class EchoCommand extends Command {"
				+ " public String getCommandId() { return \"TEST.SMOD.ECHO\"; } public String getName() { return \"Echo\"; }"
				+ " public String getDescription() { return \"Echo\"; } public int getCommandLength() { return 0; } public boolean hasClientSide() { return true; }"
				+ " public void handle(CommandRequest request) throws java.io.IOException { Response res = initializeResponse();"
				+ " res.out.writeUTF(test.lib.Greeting.text() + request.getData().readUTF()); request.getOrigin().sendMessage(res.bytes()); } }")
			.source("test.smod.NoteCommand", "package test.smod; import net.elvolin.command.*; public class NoteCommand extends net.elvolin.command.core.console.ConsoleFiredCommand {"
				+ " public String getCommandId() { return \"TEST.SMOD.NOTE\"; } public String getName() { return \"Note\"; } public String getDescription() { return \"Note\"; }"
				+ " public int getCommandLength() { return 0; } public boolean hasClientSide() { return false; } public void handle(CommandRequest request) {}"
				+ " public String getConsoleOpCodeAlias() { return \"note\"; } public String[] getConsoleOpCodeAliases() { return null; } public ConsoleCommandParameter[] getConsoleCommandParameters() { return null; }"
				+ " public void handle(CommandProperties properties, String message) { org.slf4j.LoggerFactory.getLogger(NoteCommand.class).info(\"noted \" + message); } }")
			.source("test.smod.GreetingFilter", "package test.smod; import net.elvolin.command.CommandProperties; import net.elvolin.state.character.Character;"
				+ " public class GreetingFilter extends net.elvolin.command.core.console.parameters.RegexBasedParameterFilter {"
				+ " public String getName() { return \"Greeting\"; } public String getDescription() { return \"Greeting\"; } public String getMatch() { return \"(%greeting)\"; }"
				+ " public String getHRMatch() { return \"%greeting\"; } public boolean hasClientSide() { return false; }"
				+ " protected String postProcess(String text, Character player, CommandProperties properties) { return getPattern().matcher(text).replaceAll(\"test.smod.greeting\"); } }")
			.source("test.smod.HelloHandler", "package test.smod; public class HelloHandler extends net.elvolin.rest.core.RESTHandler {"
				+ " public boolean handles(String context) { return context.equals(getContext()); } public String getContext() { return \"test/smod/hello\"; }"
				+ " public String getName() { return \"Hello\"; } public String getDescription() { return \"Hello\"; }"
				+ " protected org.json.JSONObject handleGet(String context, javax.servlet.http.HttpServletRequest request) { return new org.json.JSONObject().put(\"hello\", \"from the server mod\"); } }")
			.resource("test/smod/server.mod.json", json(String.format(SERVER_MOD_JSON, libUrl)))
			.resource("test/smod/asset.json", "{}")
			.attribute("Elvolin-Asset-Provider", "TRUE")
			.write(dir.resolve("server.mods/test.smod.jar"));
	}

	private static Path worldMod(Path dir) throws Exception {
		// Coins only extends the default currency, and NoIntruders refuses exactly the uid
		// "intruder" with its own message, which becomes the login answer.
		return new ModJar()
			.source("test.wmod.Coins", "package test.wmod; public class Coins extends net.elvolin.server.worldgen.defaults.DefaultCurrency {}")
			.source("test.wmod.NoIntruders", "package test.wmod; public class NoIntruders implements net.elvolin.server.login.ILoginCheckHandler {"
				+ " public boolean handleLoginCheck(String uid, net.elvolin.command.CommandRequest request) { return !\"intruder\".equals(uid); }"
				+ " public String getLoginCheckFailedMessage() { return \"No intruders here.\"; } }")
			.resource("test/wmod/mod.json", json(WORLD_MOD_JSON))
			.write(dir.resolve("mods/test.wmod.jar"));
	}

	@Test
	public void aServerModAndAWorldModLoadAndWhatTheyDeclareTakesEffect() throws Exception {
		// The update site serves the library over HTTP while the server starts; both are closed
		// when the test ends.
		try (UpdateSite site = new UpdateSite(); TestServer server = TestServer.fresh("mods")) {
			// The library jar is built into the site's directory, so the server can only get it by
			// downloading it from the URL named in the descriptor.
			Path lib = new ModJar().source("test.lib.Greeting", "package test.lib; public class Greeting { public static String text() { return \"library says \"; } }")
				.write(site.dir.resolve("testlib.jar"));
			Path mods = server.ownModDirs();

			serverMod(mods, site.url + "testlib.jar", lib);
			worldMod(mods);
			// Both lists keep the default package first and add the test mod's package, which is
			// the name the mod's resources live under.
			TestServer.write(mods.resolve("server.mods/server.mods.json"), "[\"net.elvolin.server.worldgen.defaults\",\"test.smod\"]");
			TestServer.write(server.etc().resolve("mods.json"), "[\"net.elvolin.server.worldgen.defaults\",\"test.wmod\"]");

			// Started only after every jar and list is written, since mods are read during the
			// start.
			server.up();

			// the prerequisite library was fetched into the lib directory (./bin/ by default)
			assertArrayEquals(Files.readAllBytes(lib), Files.readAllBytes(server.dir.resolve("bin/testlib.jar")));

			try (GameClient client = server.client()) {
				assertNull(client.login("admin"));

				// The answer "library says hi" proves both that the command was registered and
				// that the fetched library is loadable at run time.
				client.send("TEST.SMOD.ECHO", out -> out.writeUTF("hi"));
				assertEquals("library says hi", client.await("TEST.SMOD.ECHO").in.readUTF());

				// The filter turns "%greeting" into "test.smod.greeting" before /sprop runs, so
				// the reply is the property frame for that key carrying the default from the
				// descriptor.
				client.send("CORE.COMMAND.CONSOLE", out -> out.writeUTF("/sprop %greeting"));
				Frame property = client.await("CORE.COMMAND.GET.PROPERTY");
				assertTrue(property.in.readBoolean());
				assertEquals("test.smod.greeting", property.in.readUTF());
				// One byte between the key and the value is skipped; only the key and the value
				// are checked.
				property.in.readByte();
				assertEquals("hello from the server mod", property.in.readLargeUTF());

				// A console command that handles only the properties form.
				client.send("CORE.COMMAND.CONSOLE", out -> out.writeUTF("/note to self"));
				// NoteCommand implements only the properties form of handle, so this log line
				// shows the console routed the text "to self" to that form.
				server.awaitLog("noted to self", 10);

				// ISO_8859_1 maps each byte to one char, so the ASCII ids can be found with
				// contains whatever else the binary answer holds.
				String bootstrap = new String(client.bootstrap, StandardCharsets.ISO_8859_1);
				for (String id : new String[] {"TEST.WMOD.ITEM", "TEST.WMOD.RECIPE", "TEST.WMOD.QUEST", "TEST.WMOD.DIALOGUE", "test.wmod.Coins"}) {
					assertTrue(bootstrap.contains(id), id + " is not in the login answer");
				}
			}

			// The vendor has no login-visible id, so its loading is checked through the count the
			// server logs.
			assertTrue(server.output().contains("VendorDefinitions initialized with 1 entries (1 from mods)."));

			try (GameClient intruder = server.client()) {
				// The world mod's login check refuses this uid, and its failure message is passed
				// through unchanged as the login answer.
				assertEquals("No intruders here.", intruder.login("intruder"));
			}

			// REST handlers answer under /rest/ followed by their context, here test/smod/hello.
			assertEquals("from the server mod", new JSONObject(http(server.csPort, "/rest/test/smod/hello")).getString("hello"));
			assertTrue(http(server.csPort, "/rest/net/elvolin/system/registeredServerProperties").contains("\"test.smod.greeting\""));
			// The manifest lists the asset from the jar marked as an asset provider.
			assertTrue(http(server.csPort, "/csAssets/manifest.mf").contains(":test/smod/asset.json"));
		}
	}

	@Test
	public void aServerModThatFailsToLoadStopsTheStart() throws Exception {
		try (TestServer server = TestServer.fresh("badmod")) {
			Path mods = server.ownModDirs();

			// The jar holds only a descriptor that is not JSON, which is enough to fail loading
			// that mod.
			new ModJar().resource("test/broken/server.mod.json", "not json").write(mods.resolve("server.mods/test.broken.jar"));
			TestServer.write(mods.resolve("server.mods/server.mods.json"), "[\"net.elvolin.server.worldgen.defaults\",\"test.broken\"]");

			// start() does not wait for the server to come up, since this server is expected to
			// exit instead.
			server.start();

			// waitForExit must report that the process ended within the time given, and the log
			// must show the failure and no start message.
			assertTrue(server.waitForExit(60));
			assertTrue(server.output().contains("Server Mod 'test.broken' failed to load."));
			assertFalse(server.output().contains("Server Started"));
		}
	}
}
