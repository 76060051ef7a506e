/*
 * Handles a client's connect request on a worker thread: it reads the login fields, reconciles the
 * client's cached resource hashes with the server's, runs a chain of login checks and, on success,
 * activates the account and streams world data. Everything the client should read is written into
 * the internal response iRes, which handleThreaded then wraps in an outer response and sends in
 * one message. A rejection writes false into iRes and also sends a separate error message first.
 * The same resource hash JSONObject decides which large definition blocks are written later, so
 * both halves of the method depend on it.
 */
package net.elvolin.command.core;

import java.util.Collection;
import java.util.Iterator;

import net.elvolin.Server;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ThreadedCommand;
import net.elvolin.server.login.ILoginCheckHandler;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.State.AuthCommand;
import net.elvolin.state.achievement.AchievementCategory;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.advancement.AdvancementCategory;
import net.elvolin.state.crafting.CraftingDiscipline;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.logging.AuditLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempts the initial handshake between client and server.
 * 
 */
public class ConnectToServerCommand extends ThreadedCommand {
	private Logger logger = LoggerFactory.getLogger(ConnectToServerCommand.class);

	/**
	 * Body built by each handleThreaded call; it stays on the instance after the call so
	 * getCommandLength can report its size.
	 */
	protected Response iRes;

	@Override
	public String getCommandId() {
		return "CORE.COMMAND.CONNECT.TO.SERVER";
	}

	@Override
	public long getCommandCompletionThreshold() {
		return -1;
	}

	@Override
	public boolean hasClientSide() {
		return false;
	}

	@Override
	public String getName() {
		return "Connect to Server";
	}

	@Override
	public String getDescription() {
		return "Attempts initial handshake with client and server.";
	}

	@Override
	public int getCommandLength() {
		// Depends on iRes having been set by a prior handleThreaded call on this instance.
		return iRes.length();
	}

	/**
	 * Being synchronized, concurrent handshakes on the same instance run one at a time, so one
	 * call cannot replace iRes while another is still writing it. Every failure inside reaches the
	 * outer catch and leaves through sneakyThrow.
	 */
	@Override
	public synchronized void handleThreaded(CommandRequest request) {
		try {
			// A fresh body per call, so nothing written by an earlier handshake is carried into
			// this one.
			iRes=initializeInternalResponse();
			
			try {
				boolean accountExists=false;
				boolean rejected=false;
				
				State s=State.instance();
				
				// Fields are read in the order the client writes them: user name, password, a JSON
				// map of resource name to cached hash, user agent, an offline flag, then an
				// optional server password.
				String userName=request.getData().readUTF();
				String password=request.getData().readUTF();
				JSONObject existingResources=new JSONObject(request.getData().readUTF());
				String userAgent=request.getData().readUTF();
				
				boolean offlineClient=request.getData().readBoolean();
				// The server password is present only when the preceding boolean is true;
				// otherwise serverPass stays null and null is what verifyServerPassword receives.
				String serverPass=(request.getData().readBoolean()) ? request.getData().readUTF() : null;
				
				// Each block below reconciles one resource: when the client's hash equals the
				// server's the key is removed, otherwise the server's hash is stored under it, so
				// afterwards a present key means the client must receive that resource. Example:
				// the client sends items "abc"; if the server's item hash is "abc" the key is
				// dropped and no item bytes follow, if it is "xyz" the key now holds "xyz" and the
				// item definitions are written. A JSONException ends reconciliation at that block,
				// leaving later keys as the client sent them.
				try {
					//clear out cached items we don't need to send
					if(existingResources.has("settlements") && State.instance().getWorld().getSettlements().getMD5Hash().equals(existingResources.get("settlements"))) {
						existingResources.remove("settlements");
					} else {
						existingResources.put("settlements", State.instance().getWorld().getSettlements().getMD5Hash());
					}
					
					// Without politics the key is removed whatever the client sent, so no politics
					// body is written later.
					if(State.instance().getWorld().hasPolitics()) {
						if(existingResources.has("politics") && State.instance().getWorld().getPolitics().getMD5Hash().equals(existingResources.get("politics"))) {
							existingResources.remove("politics");
						} else {
							existingResources.put("politics", State.instance().getWorld().getPolitics().getMD5Hash());
						}
					} else {
						existingResources.remove("politics");
					}
					
					if(existingResources.has("tileSetDef") && State.instance().getWorld().getTileset().getTilesetInfoHash().equals(existingResources.get("tileSetDef"))) {
						existingResources.remove("tileSetDef");
					} else {
						existingResources.put("tileSetDef",State.instance().getWorld().getTileset().getTilesetInfoHash());
					}
					
					if(existingResources.has("spellSchools") && State.instance().getWorld().getSpellSchools().getMD5Hash().equals(existingResources.get("spellSchools"))) {
						existingResources.remove("spellSchools");
					} else {
						existingResources.put("spellSchools",State.instance().getWorld().getSpellSchools().getMD5Hash());
					}
					
					if(existingResources.has("deities") && State.instance().getWorld().getDeities().getMD5Hash().equals(existingResources.get("deities"))) {
						existingResources.remove("deities");
					} else {
						existingResources.put("deities",State.instance().getWorld().getDeities().getMD5Hash());
					}
					
					// Commands and parameter filters are hashed by the interpreter rather than the
					// world.
					if(existingResources.has("commands") && State.instance().getInterpreter().getMD5HashForClientSideCommands().equals(existingResources.get("commands"))) {
						existingResources.remove("commands");
					} else {
						existingResources.put("commands",State.instance().getInterpreter().getMD5HashForClientSideCommands());
					}
					
					if(existingResources.has("characterStats") && State.instance().getWorld().getSubsystems().getCharacterStatsSystem().getMD5Hash().equals(existingResources.get("characterStats"))) {
						existingResources.remove("characterStats");
					} else {
						existingResources.put("characterStats",State.instance().getWorld().getSubsystems().getCharacterStatsSystem().getMD5Hash());
					}
					
					if(existingResources.has("craftingDisciplines") && State.instance().getWorld().getCraftingDisciplines().getMD5Hash().equals(existingResources.get("craftingDisciplines"))) {
						existingResources.remove("craftingDisciplines");
					} else {
						existingResources.put("craftingDisciplines",State.instance().getWorld().getCraftingDisciplines().getMD5Hash());
					}
					
					if(existingResources.has("achievementCategories") && State.instance().getWorld().getAchievementCategories().getMD5Hash().equals(existingResources.get("achievementCategories"))) {
						existingResources.remove("achievementCategories");
					} else {
						existingResources.put("achievementCategories",State.instance().getWorld().getAchievementCategories().getMD5Hash());
					}
					
					if(existingResources.has("advancementCategories") && State.instance().getWorld().getAdvancementCategories().getMD5Hash().equals(existingResources.get("advancementCategories"))) {
						existingResources.remove("advancementCategories");
					} else {
						existingResources.put("advancementCategories",State.instance().getWorld().getAdvancementCategories().getMD5Hash());
					}
					
					if(existingResources.has("metrics") && State.instance().getWorld().getMetrics().getMD5Hash().equals(existingResources.get("metrics"))) {
						existingResources.remove("metrics");
					} else {
						existingResources.put("metrics",State.instance().getWorld().getMetrics().getMD5Hash());
					}
					
					if(existingResources.has("advancements") && State.instance().getWorld().getAdvancements().getMD5Hash().equals(existingResources.get("advancements"))) {
						existingResources.remove("advancements");
					} else {
						existingResources.put("advancements",State.instance().getWorld().getAdvancements().getMD5Hash());
					}
					
					if(existingResources.has("quests") && State.instance().getWorld().getQuestDefinitions().getMD5Hash().equals(existingResources.get("quests"))) {
						existingResources.remove("quests");
					} else {
						existingResources.put("quests",State.instance().getWorld().getQuestDefinitions().getMD5Hash());
					}
					
					if(existingResources.has("dialogue") && State.instance().getWorld().getDialogueDefinitions().getMD5Hash().equals(existingResources.get("dialogue"))) {
						existingResources.remove("dialogue");
					} else {
						existingResources.put("dialogue",State.instance().getWorld().getDialogueDefinitions().getMD5Hash());
					}
					
					if(existingResources.has("parameterFilters") && State.instance().getInterpreter().getMD5HashForClientSideParameterFilters().equals(existingResources.get("parameterFilters"))) {
						existingResources.remove("parameterFilters");
					} else {
						existingResources.put("parameterFilters",State.instance().getInterpreter().getMD5HashForClientSideParameterFilters());
					}
					
					if(existingResources.has("manifest") && State.instance().getWorld().getManifest().getMD5Hash().equals(existingResources.get("manifest"))) {
						existingResources.remove("manifest");
					} else {
						existingResources.put("manifest",State.instance().getWorld().getManifest().getMD5Hash());
					}
					
					if(existingResources.has("items") && State.instance().getWorld().getItemDefinitions().getMD5Hash().equals(existingResources.get("items"))) {
						existingResources.remove("items");
					} else {
						existingResources.put("items",State.instance().getWorld().getItemDefinitions().getMD5Hash());
					}
					
					if(existingResources.has("vendors") && State.instance().getWorld().getVendorCache().getMD5Hash().equals(existingResources.get("vendors"))) {
						existingResources.remove("vendors");
					} else {
						existingResources.put("vendors",State.instance().getWorld().getVendorCache().getMD5Hash());
					}
					
					if(existingResources.has("recipes") && State.instance().getWorld().getRecipes().getMD5Hash().equals(existingResources.get("recipes"))) {
						existingResources.remove("recipes");
					} else {
						existingResources.put("recipes",State.instance().getWorld().getRecipes().getMD5Hash());
					}
					
					if(existingResources.has("modifiers") && State.instance().getWorld().getModifierDefinitions().getMD5Hash().equals(existingResources.get("modifiers"))) {
						existingResources.remove("modifiers");
					} else {
						existingResources.put("modifiers",State.instance().getWorld().getModifierDefinitions().getMD5Hash());
					}
					
					if(existingResources.has("achievements") && State.instance().getWorld().getAchievementDefinitions().getMD5Hash().equals(existingResources.get("achievements"))) {
						existingResources.remove("achievements");
					} else {
						existingResources.put("achievements",State.instance().getWorld().getAchievementDefinitions().getMD5Hash());
					}
					
					if(existingResources.has("npcs") && State.instance().getWorld().getNpcDefinitions().getMD5Hash().equals(existingResources.get("npcs"))) {
						existingResources.remove("npcs");
					} else {
						existingResources.put("npcs",State.instance().getWorld().getNpcDefinitions().getMD5Hash());
					}
				} catch(JSONException e) {
					
				}
				
				//Begin login checks
				logger.info("{} login attempt with user agent [{}] from {}."
					,new String[] {userName,userAgent,request.getOrigin().getClientIp()}
				);
				
				// An offline rejection sets rejected, which skips both the mod checks and the main
				// check chain; the account lookup below still runs.
				if(offlineClient) {
					if(Server.getServerProperty("allow.offline.clients",false)) {
						logger.info("{} client is offline and offline clients are allowed per 'allow.offline.clients' server configuration propery. Allowing."
								,userName
						);
					} else {
						logger.info("{} client is offline and offline clients are not allowed per 'allow.offline.clients' server configuration propery. Denying."
								,userName
						);
						
						request.getOrigin().sendMessage(
							getErrorResponse("This server does not accept offline client connections.")
						);
						iRes.out.writeBoolean(false);
						
						rejected=true;
					}
				}
				
				// Taken before any login state changes, so it tells whether the account existed
				// before this connection; it later picks the passive call and whether the connect
				// message is sent.
				if(s.accountExists(userName)) {					
					accountExists=true;
				}
				
				if(!rejected) {
					//allow Mods chance to do custom account checks
					Mod mod=null;
					// Every login-check handler of every listed mod is asked in turn; a handler
					// returning false gets its own failure message sent and writes false into the
					// body.
					Iterator<Mod>mIterator=s.getWorld().getModCache().listMods().iterator();
					
					while(mIterator.hasNext()) {
						mod=mIterator.next();
						for(ILoginCheckHandler lHandler : mod.listLoginCheckHandlers()) {
							if(!lHandler.handleLoginCheck(userName, request)) {
								logger.info("{} login check '{}' failed for {}."
										,new String[] {userName,lHandler.getClass().getCanonicalName(),request.getOrigin().getClientIp()}
									);
									
									request.getOrigin().sendMessage(
										getErrorResponse(lHandler.getLoginCheckFailedMessage())
									);
									iRes.out.writeBoolean(false);
									
									rejected=true;
									break;
							}
						}
					}
				}
				
				if(!rejected) {
					//did password protection verify?
					if(s.isPasswordProtected() && !s.verifyServerPassword(serverPass)) {
						logger.info("{} password verification failed from {}.",userName,request.getOrigin().getClientIp());
						
						request.getOrigin().sendMessage(
							getErrorResponse("<br/>Your password failed. Please try again or pick another server.")
						);
						iRes.out.writeBoolean(false);
					} else if((!State.instance().areGuestsAllowed() && userName.startsWith("#gu_"))) {
						logger.info("{} guest login attempted while not allowing guests.",userName);
						
						request.getOrigin().sendMessage(
							getErrorResponse("<br/><br/>Guest logins are not allowed on this server.")
						);
						iRes.out.writeBoolean(false);
					} else if(s.hasWhitelistImplementation() && s.isWhiteList() && !s.getWhitelistImplementation().isWhiteListed(userName)) {
						logger.info("{} login failed whitelist check.",userName);
						
						request.getOrigin().sendMessage(
								getErrorResponse("<br/>"+State.instance().getWorld().getWorldConfigProperty("account.whitelist.denied.message"))
						);
						iRes.out.writeBoolean(false);
					} else if(!s.isWhiteList() && s.hasBlacklistImplementation() && s.isBlackList() && s.getBlacklistImplementation().isBlackListed(userName)) {
						logger.info("{} login failed blacklist check.",userName);
						
						request.getOrigin().sendMessage(
								getErrorResponse("<br/>"+State.instance().getWorld().getWorldConfigProperty("account.blacklist.denied.message"))
						);
						iRes.out.writeBoolean(false);
					} else {
						// Starts true so offline clients, and every client while the server itself
						// is offline, pass without the auth server.
						boolean authResult=true;
						
						if(!offlineClient && !Server.isOffline()) {
							//verify against auth server
							AuthCommand aCommand=s.getAuthCommand();
							// The auth request is two zero shorts, the user name and the password;
							// the reply is one boolean, and the command is closed after this
							// single exchange.
							aCommand.out.writeShort(0);
							aCommand.out.writeShort(0);
							aCommand.out.writeUTF(userName);
							aCommand.out.writeUTF(password);
							
							authResult=aCommand.in.readBoolean();
							
							aCommand.close();
						}
						
						if(authResult) {
							logger.info("{} logged in.",userName);
							AuditLog.log("{} logged in.",userName);
							
							// An existing account is made passive before being activated again:
							// the no-argument form when it is currently active, makePassive(true)
							// when it is not.
							if(accountExists) {
								if(s.findAccount(userName).isActive()) {
									s.findAccount(userName).makePassive();
								} else {
									s.findAccount(userName).makePassive(true);
								}
							}
							
							// The last argument flags a guest account by the same "#gu_" prefix
							// used in the guest check.
							Account account=s.makeAccountActive(userName,password,request.getOrigin().getConnection(),userName.startsWith("#gu_"));
							
							// Taken now but consumed near the end, after the character count has
							// been written.
							Iterator<PlayerCharacter> characters=account.characterIterator();
							
							// From here the writes define the success layout, read by the client
							// in this exact order; inserting, removing or reordering a field
							// shifts every later one. The leading true distinguishes it from the
							// single false of a rejection.
							iRes.out.writeBoolean(true);
							
							// The connect message goes only to accounts that did not exist before
							// this login; a flag precedes it so the reader knows whether a string
							// follows.
							if(!accountExists && s.getWorld().hasClientConnectMessage()) {
								iRes.out.writeBoolean(true);
								iRes.out.writeUTF(s.getWorld().getClientConnectMessage());
							} else {
								iRes.out.writeBoolean(false);
							}
							
							iRes.out.writeBoolean(s.isGm(userName));
							iRes.out.writeShort(s.getCsPort());
							iRes.out.writeUTF(Server.getServerProperty("client.logging.level","WARN"));
							
							// A list holding one client logger entry: the count, then its name,
							// handler class and a JSON config string.
							iRes.out.writeByte(1);
							iRes.out.writeUTF("clientLogger");
							iRes.out.writeUTF("net.elvolin.util.logging.ClientLoggingHandler");
							iRes.out.writeUTF("{}");
							
							// Overworld terrain size, then the account's editing location as x and
							// y shorts.
							iRes.out.writeShort(State.instance().getWorld().getOverworldInstance().getTerrain().getSize());
							iRes.out.writeShort(account.getEditingLocation().getX());
							iRes.out.writeShort(account.getEditingLocation().getY());
							
							iRes.out.writeByte(account.getGameMode());
							iRes.out.writeByte(account.getDebugLevel());
							
							JSONObject layerPalettes=(JSONObject)State.instance().getWorld().getGlobalProperty("net","elvolin","character","sprite","customLayerPalettes");				
							// A missing palette property is sent as an empty object, so a JSON
							// object is always present here.
							iRes.out.writeLargeJSONObject((layerPalettes == null) ? new JSONObject() : layerPalettes);
							
							account.writeProps(iRes.out);
							
							// Count, then key and hash pairs, telling the client which resources
							// follow and which hash to cache; keys the client sent that no
							// reconciliation block names are echoed here too.
							iRes.out.writeByte(existingResources.length());
							Iterator<String> eIterator=existingResources.keys();
							while(eIterator.hasNext()) {
								String key=eIterator.next();
								iRes.out.writeUTF(key);
								iRes.out.writeUTF(existingResources.getString(key));
							}
							
							iRes.out.writeUTF(State.instance().getWorld().getDefaultAccessHandler());
							
							// Each conditional block below writes a resource only when its key
							// survived reconciliation, in a fixed slot between the unconditional
							// fields.
							if(existingResources.has("tileSetDef")) {
								iRes.out.writeUTF(s.getWorld().getTileset().getTilesetInfo().toString());
							}
							
							// A presence flag is always sent; the politics body follows only when
							// the world has politics and the client's copy was stale.
							if(s.getWorld().hasPolitics()) {
								iRes.out.writeBoolean(true);
								if(existingResources.has("politics")) {
									iRes.out.writeLargeUTF(s.getWorld().getPolitics().toJSONObject().toString());
								}
							} else {
								iRes.out.writeBoolean(false);
							}
							
							if(existingResources.has("settlements")) {
								iRes.out.writeLargeUTF(s.getWorld().getSettlements().toJSONArray().toString());
							}
							
							if(existingResources.has("spellSchools")) {
								iRes.out.writeUTF(s.getWorld().getSpellSchools().toString());
							}
							
							if(existingResources.has("deities")) {
								iRes.out.writeUTF(s.getWorld().getDeities().toString());
							}
							
							if(existingResources.has("commands")) {
								s.getInterpreter().writeCommands(iRes.out);
							}
							
							iRes.out.writeUTF(s.getWorld().getMOTD());
							
							// When the colour picker modes property is unset, an empty JSON array
							// string is sent in its place.
							if(s.getWorld().getGlobalProperty("net.elvolin.core.colorPicker.modes") == null) {
								iRes.out.writeUTF("[]");
							} else {
								iRes.out.writeUTF(((JSONArray)s.getWorld().getGlobalProperty("net.elvolin.core.colorPicker.modes")).toString());
							}
							
							if(existingResources.has("characterStats")) {
								iRes.out.writeLargeUTF(s.getWorld().getSubsystems().getCharacterStatsSystem().getCharacterStatsDefinition().toString());
							}
							
							iRes.out.writeUTF(s.getWorld().getSubsystems().getSubsystemImplementation("CURRENCY"));
							
							iRes.out.writeUTF(s.getWorld().getSubsystems().getSubsystemImplementation("DIRECTIONAL.MOVEMENT"));
							
							iRes.out.writeDouble(s.getWorld().getVendorDefinitions().getVendorMarkup());
							iRes.out.writeDouble(s.getWorld().getVendorDefinitions().getRepairDiscount());
							
							if(existingResources.has("craftingDisciplines")) {
								iRes.out.writeShort(s.getWorld().getCraftingDisciplines().size());
								
								Iterator<CraftingDiscipline> dIterator=s.getWorld().getCraftingDisciplines().list().iterator();
								
								while(dIterator.hasNext()) {
									try {
										iRes.out.writeUTF(dIterator.next().toJSONObject().toString());
									} catch(JSONException e) {
										//entries that fail to serialize are skipped
									}
								}
							}
							
							if(existingResources.has("achievementCategories")) {
								iRes.out.writeShort(s.getWorld().getAchievementCategories().size());
								
								Iterator<AchievementCategory> aIterator=s.getWorld().getAchievementCategories().list().iterator();
								
								while(aIterator.hasNext()) {
									try {
										iRes.out.writeUTF(aIterator.next().toJSONObject().toString());
									} catch(JSONException e) {
										//entries that fail to serialize are skipped
									}
								}
							}
							
							if(existingResources.has("advancementCategories")) {
								iRes.out.writeShort(s.getWorld().getAdvancementCategories().size());
								
								Iterator<AdvancementCategory> aIterator=s.getWorld().getAdvancementCategories().list().iterator();
								
								while(aIterator.hasNext()) {
									try {
										iRes.out.writeUTF(aIterator.next().toJSONObject().toString());
									} catch(JSONException e) {
										//entries that fail to serialize are skipped
									}
								}
							}
							
							if(existingResources.has("metrics")) {
								iRes.out.writeLargeUTF(s.getWorld().getMetrics().getMetricsClasses());
							}
							
							if(existingResources.has("advancements")) {
								iRes.out.writeShort(s.getWorld().getAdvancements().size());
								
								Iterator<String> advIterator=s.getWorld().getAdvancements().list().iterator();
								
								while(advIterator.hasNext()) {
									// Advancements are listed by key and each one is looked up
									// again to write its string form.
									iRes.out.writeUTF(s.getWorld().getAdvancements().getAdvancement(advIterator.next()).toString());
								}
							}
							
							if(existingResources.has("quests")) {
								// These byte blocks go out raw through write, which adds no length
								// or count of its own.
								iRes.out.write(s.getWorld().getQuestDefinitions().toBytes());
							}
							
							if(existingResources.has("dialogue")) {
								iRes.out.write(s.getWorld().getDialogueDefinitions().toBytes());
							}
							
							if(existingResources.has("parameterFilters")) {
								iRes.out.write(s.getInterpreter().listClientSideParameterFilters());
							}
							
							if(existingResources.has("manifest")) {
								iRes.out.write(s.getWorld().getManifest().toBytes());
							}
							
							iRes.out.writeUTF(State.instance().getWorld().getUIConfig());
							
							if(existingResources.has("items")) {
								iRes.out.write(s.getWorld().getItemDefinitions().toBytes());
							}
							
							if(existingResources.has("vendors")) {
								iRes.out.write(s.getWorld().getVendorCache().toBytes());
							}
							
							if(existingResources.has("recipes")) {
								iRes.out.write(s.getWorld().getRecipes().toBytes());
							}
							
							if(existingResources.has("modifiers")) {
								iRes.out.write(s.getWorld().getModifierDefinitions().toBytes());
							}
							
							if(existingResources.has("achievements")) {
								iRes.out.write(s.getWorld().getAchievementDefinitions().toBytes());
							}
							
							if(existingResources.has("npcs")) {
								iRes.out.write(s.getWorld().getNpcDefinitions().toBytes());
							}
							
							// Character count as one byte, then each character serialized by
							// CharacterSerializer with the argument 3409.
							iRes.out.writeByte(account.characterCount());
							while(characters.hasNext()) {
								PlayerCharacter pc=characters.next();
								
								iRes.out.write(
									CharacterSerializer.playerCharacterToBytes(pc, 3409)
								);
							}
							
							Collection<String> macros=account.listMacros();
							iRes.out.writeShort(macros.size());
							
							for(String macroName : macros) {
								try {
									iRes.out.writeUTF(account.getMacro(macroName).toJSONObject().toString());
								} catch (Exception e) {
									// A macro that fails to serialize is sent as an empty string,
									// so the number of strings still matches the count written
									// above.
									iRes.out.writeUTF("");
								}
							}
							
							Collection<String> friends=account.listFriends();
							iRes.out.writeShort(friends.size());
							
							for(String friendName : friends) {
								iRes.out.writeUTF(friendName);
							}
							
							// The connection is bound to the account only after the whole body has
							// been written.
							request.getOrigin().setAccount(account);
						} else {
							logger.info("{} login failed auth server check.",userName);
							
							request.getOrigin().sendMessage(
									getErrorResponse("refused")
							);
							iRes.out.writeBoolean(false);
						}
					}
				}
			} catch(JSONException e) {
				
			}

			// The body is wrapped and sent whether the login succeeded or not, so a rejected login
			// receives both the earlier error message and this response.
			Response r = initializeResponse();
			r.out.write(iRes.bytes());
			request.getOrigin().sendMessage(r.bytes());
		} catch (Throwable t) {
			// sneakyThrow never returns; the throw keyword only tells the compiler this path ends
			// here.
			throw sneakyThrow(t);
		}		
	}

	/**
	 * Rethrows the given throwable unchanged, without requiring checked
	 * exceptions to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased at runtime, so
		// the original throwable propagates as it is.
		throw (T) thrown;
	}
}
