package net.elvolin.state.character;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.character.party.Party;
import net.elvolin.state.character.stats.ICharacterStats;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.mail.Mail;
import net.elvolin.state.metric.MetricsManager;
import net.elvolin.state.quest.QuestData;
import net.elvolin.state.vendor.VendoredItem;
import net.elvolin.util.FileUtils;
import net.elvolin.world.biome.settlement.settlements.Settlement;
import net.elvolin.world.instance.Instance;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A character owned by an account, or a character template when it has no account. Adds to
 * Character the play time, metrics, quests, party, vendor buyback, mail draft, home location
 * and what the client was sent for its minimap. Activation goes through State.
 */
public class PlayerCharacter extends Character {
	
	private Account             account;
	
	/**
	 * Date strings in the FileUtils.fromDate form.
	 */
	private String              lastPlayed;
	private String              createdOn;
	
	/**
	 * Milliseconds played before the current session. sessionStart is -1 while not active.
	 */
	private long                timePlayed;
	private long                sessionStart               = -1;
	
	private MetricsManager      metricsManager;
	private QuestData           questing;
	
	private long                partyId                    = Party.NO_PARTY_ID;
	
	/**
	 * The vendor instance the player has open, or -1.
	 */
	private long                vendorInstance             = -1;
	/**
	 * Ordered by VendoredItem's own ordering, newest first, so the last element is the oldest.
	 */
	private final TreeSet<VendoredItem> vendoredItems      = new TreeSet<VendoredItem>();
	
	private Mail                draft;
	
	/**
	 * Null until a home is set, which means the overworld spawn.
	 */
	private Location            homeLocation;
	
	/**
	 * Collections.synchronizedSet makes each add, contains and clear hold the set's lock.
	 * Iterating these sets still needs that lock held by the caller.
	 */
	private Set<Integer>        chunksVisibleOnMinimap     = Collections.synchronizedSet(new HashSet<Integer>());
	private Set<Long>           placeablesVisibleOnMinimap = Collections.synchronizedSet(new HashSet<Long>());
	
	/**
	 * Tile bounds of the minimap region last sent, set by Terrain.getTerrainChunks. Both start at
	 * 0,0, so the first move asks for a refresh.
	 */
	private Point               topLeftVisibleCoord        = new Point(0, 0);
	private Point               bottomRightVisibleCoord    = new Point(0, 0);
	
	/**
	 * Loads a character of the account from its saved JSON (players/&lt;account&gt;.json). The
	 * "name" key is required.
	 */
	public PlayerCharacter(Account account, JSONObject data, long instanceId) {
		// org.json's getString throws JSONException when "name" is missing, so no character is
		// built without a name.
		super(data.getString("name"), instanceId);
		
		this.account = account;
		
		fromJSONObject(data);
	}
	
	/**
	 * A character template, which has no account.
	 */
	public PlayerCharacter(JSONObject data, long instanceId) {
		this(null, data, instanceId);
	}
	
	/**
	 * Null for a template.
	 */
	public Account getAccount() {
		return account;
	}
	
	/**
	 * Starts a play session and makes the character active in State.
	 */
	public void makeActive() {
		// lastPlayed marks the start of the latest session, not its end.
		lastPlayed   = FileUtils.fromDate(new Date());
		sessionStart = System.currentTimeMillis();
		
		State.instance().activateCharacter(this);
	}
	
	/**
	 * Ends the play session, adding its length to the time played, and lets State disconnect the
	 * character.
	 */
	public void resignActive() {
		// Skipped when no session is running, so a second resign, or one without makeActive, adds
		// nothing.
		if(sessionStart != -1) {
			// A session of 90 000 ms raises timePlayed by 90 000.
			timePlayed  += System.currentTimeMillis() - sessionStart;
			sessionStart = -1;
		}
		
		State.instance().resignActiveCharacter(this);
	}
	
	/**
	 * When the character was last made active; null if never.
	 */
	public String getLastPlayed() {
		return lastPlayed;
	}
	
	/**
	 * Milliseconds played, including the session in progress.
	 */
	public long getTimePlayed() {
		if(sessionStart == -1) {
			return timePlayed;
		}
		
		return timePlayed + (System.currentTimeMillis() - sessionStart);
	}
	
	public MetricsManager getMetricsManager() {
		return metricsManager;
	}
	
	public QuestData getQuesting() {
		return questing;
	}
	
	/* Party */
	
	public void joinParty(Party party) {
		// Any previous party id is overwritten, and leaveParty is not called for it.
		this.partyId = party.getId();
	}
	
	/**
	 * Ignored when the character is in another party.
	 */
	public void leaveParty(Party party) {
		if(this.partyId == party.getId()) {
			this.partyId = Party.NO_PARTY_ID;
		}
	}
	
	public boolean isInParty() {
		return partyId != Party.NO_PARTY_ID;
	}
	
	public long getPartyId() {
		return partyId;
	}
	
	/**
	 * False for null, non-players and when either is in no party. A character in a party counts
	 * as in party with itself.
	 */
	public boolean isInPartyWith(Character character) {
		return character instanceof PlayerCharacter && 
			   isInParty() && 
			   ((PlayerCharacter)character).getPartyId() == partyId;
	}
	
	/* Vendors */
	
	public void setVendorInstance(long vendorInstance) {
		this.vendorInstance = vendorInstance;
	}
	
	public long getVendorInstance() {
		return vendorInstance;
	}
	
	/**
	 * A copy of the items sold for buyback, newest first.
	 */
	public Set<VendoredItem> listVendoredItems() {
		synchronized(vendoredItems) {
			return new TreeSet<VendoredItem>(vendoredItems);
		}
	}
	
	/**
	 * Past the world's vendor.max.buyback the oldest item is dropped and deleted from the item
	 * cache, since nothing else holds it.
	 */
	public void vendorItem(VendoredItem vendoredItem) {
		synchronized(vendoredItems) {
			vendoredItems.add(vendoredItem);
			
			// A while, not an if, so a lowered maximum trims several old items at once. With a
			// maximum of 0, even the item just added is dropped and deleted.
			while(vendoredItems.size() > State.instance().getWorld().getVendorDefinitions().getMaxBuyback()) {
				State.instance().getWorld().getItemCache().deleteItem(vendoredItems.pollLast().getItem().getItemInstanceId());
			}
		}
	}
	
	/**
	 * Buys back entry slotIdx of listVendoredItems. The price is the full worth of the stack times
	 * getFactionBuyModifier(npc), and a new item of the same definition and stack size is
	 * assigned, as in a vendor purchase. Returns null when bought, otherwise the reason it was
	 * not.
	 */
	public String buybackItem(NonPlayerCharacter npc, byte slotIdx) {
		VendoredItem vendoredItem = null;
		
		synchronized(vendoredItems) {
			int i = 0;
			
			// TreeSet has no index access, so the set is walked to slotIdx. A negative slotIdx, or
			// one past the end, leaves vendoredItem null.
			for(VendoredItem listed : vendoredItems) {
				if(i++ == slotIdx) {
					vendoredItem = listed;
					break;
				}
			}
		}
		
		if(vendoredItem == null) {
			return "Item is currently unavailable for purchase.";
		}
		
		ItemInstance item   = vendoredItem.getItem();
		// A non-stackable item counts as one whatever its stack size. A stack of 20 worth 5 each
		// at a modifier of 1.1 costs 5 × 20 × 1.1 = 110.
		int          amount = item.getItemDef().isStackable() ? item.getStackSize() : 1;
		// Cloned because multiply changes the currency it is called on, and the definition's worth
		// must stay as defined.
		ICurrency    price  = item.getItemDef().getWorth().clone();
		
		price.multiply(amount);
		price.multiply(getFactionBuyModifier(npc));
		
		if(getCurrency().toPrimitive() < price.toPrimitive()) {
			return "You do not posess the funds required to purchase this item.";
		}
		
		if(!canAssignItem(item.getItemDef(), amount)) {
			return "You have no room in your inventory to place this item.";
		}
		
		// Removed before anything is queued, so the same entry cannot be bought back twice.
		synchronized(vendoredItems) {
			if(!vendoredItems.remove(vendoredItem)) {
				return "Item is currently unavailable for purchase.";
			}
		}
		
		// The charge, the new item and the list refresh are queued here. They take effect when the
		// game processes its incoming requests.
		try {
			CommandProperties properties = new CommandProperties();
			
			properties.setCharacter("character", this);
			properties.setCurrency("currency", price);
			properties.setInt("mode", ICurrency.CURRENCY_ALTER_MODE_SUBTRACT);
			properties.set("reason", vendoredItem);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.ALTER.CURRENCY", properties);
		} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
		}
		
		try {
			CommandProperties properties = new CommandProperties();
			
			properties.setCharacter("playerCharacter", this);
			// A new item of the same definition is assigned. The sold instance is deleted below.
			properties.setItem("item", item.getItemDef());
			properties.setInt("amount", amount);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", properties);
		} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
		}
		
		// Without an item the command only sends the updated buyback list.
		try {
			CommandProperties properties = new CommandProperties();
			
			properties.setPlayerCharacter("character", this);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.UPDATE.VENDORED.ITEMS", properties);
		} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
		}
		
		// Deleted only after the replacement is queued. The sold instance itself is never handed
		// back.
		State.instance().getWorld().getItemCache().deleteItem(item.getItemInstanceId());
		
		return null;
	}
	
	/**
	 * The buy modifier for the best faction level this character has with the factions of the
	 * NPC's settlement. 1.0 when the NPC has no settlement or the settlement no factions.
	 */
	public double getFactionBuyModifier(NonPlayerCharacter npc) {
		Settlement settlement = npc.getOriginatingSettlement();
		
		if(settlement == null || settlement.listFactions().size() == 0) {
			return 1.0d;
		}
		
		// Math.max keeps the highest level found among the settlement's factions, starting from
		// FACTION_LEVEL_INVALID.
		int best = ICharacterStats.FACTION_LEVEL_INVALID;
		
		// Each faction entry is cast to Long. An entry of another type throws ClassCastException.
		for(Object faction : settlement.listFactions()) {
			best = Math.max(best, getCharacterStats().getFactionLevel((Long)faction));
		}
		
		return getCharacterStats().getBuyModifierForFactionLevel(best);
	}
	
	/* Mail */
	
	/**
	 * The message being written, never null.
	 */
	public Mail getDraft() {
		return draft;
	}
	
	/* Home */
	
	/**
	 * A copy of the home, or the overworld spawn when no home was set.
	 */
	public Location getHomeLocation() {
		if(homeLocation == null) {
			Instance overworld = State.instance().getWorld().getOverworldInstance();
			
			// Built from the overworld's current spawn on every call, so a moved spawn also moves
			// the home of a character without one.
			return new Location(overworld.getInstanceId(), new Point(overworld.getPlayerSpawn()));
		}
		
		return new Location(homeLocation.getInstanceId(), new Point(homeLocation.getLocation()));
	}
	
	/**
	 * The point is copied, so a home made from the character's own location stays put when the
	 * character moves.
	 */
	public void setHomeLocation(Location home) {
		this.homeLocation = new Location(home.getInstanceId(), new Point(home.getLocation()));
	}
	
	/* Minimap: what the client was sent */
	
	public void initChunksVisibleOnMinimap() {
		chunksVisibleOnMinimap.clear();
	}
	
	public void initPlaceablesVisibleOnMinimap() {
		placeablesVisibleOnMinimap.clear();
	}
	
	public void chunkVisibleOnMinimap(int chunkId) {
		chunksVisibleOnMinimap.add(chunkId);
	}
	
	public boolean isChunkVisibleOnMinimap(int chunkId) {
		return chunksVisibleOnMinimap.contains(chunkId);
	}
	
	public void placeableVisibleOnMinimap(long placeableItemInstanceId) {
		placeablesVisibleOnMinimap.add(placeableItemInstanceId);
	}
	
	public boolean isPlaceableVisibleOnMinimap(long placeableItemInstanceId) {
		return placeablesVisibleOnMinimap.contains(placeableItemInstanceId);
	}
	
	public void setVisibleMinimapRegion(Point topLeft, Point bottomRight) {
		// Stored as given, not copied. A caller that changes these points afterwards changes the
		// stored region.
		this.topLeftVisibleCoord     = topLeft;
		this.bottomRightVisibleCoord = bottomRight;
	}
	
	public Point getTopLeftVisibleCoordForCurrentMiniMapView() {
		return topLeftVisibleCoord;
	}
	
	public Point getBottomRightVisibleCoordForCurrentMiniMapView() {
		return bottomRightVisibleCoord;
	}
	
	/* Movement */
	
	/**
	 * Entering a tile sets off the player triggers of the placeables in its chunk, until one
	 * reports it handled the player. Only for an active character, which also skips the call made
	 * while the character is built.
	 */
	@Override
	public void setLocation(Point coord) {
		super.setLocation(coord);
		
		// isInited is checked first, so no State lookup is made before State is set up.
		if(State.isInited() && State.instance().isCharacterActive(this)) {
			PlaceableItemCache pc = 
				State.instance().getWorld().getInstance(getInstanceId()).getPlaceableItemCache();
			
			// Only placeables the chunk lists as player-triggerable are tried, in the set's
			// iteration order. The first trigger that returns true ends the loop.
			for(Long placeableItemRef : (Set<Long>)State.instance().getWorld().getInstance(getInstanceId()).getTerrain().getChunkForCoord(getLocation().getX(), getLocation().getY()).getPlayerTriggerablePlaceableRefs()) {
				PlaceableItemInstance pii = pc.getPlaceableItemReference(placeableItemRef);
				
				// getPlayerTrigger is only reached for definitions that are player-triggered.
				if(pii.getItemDef().isPlayerTriggered() && pii.getItemDef().getPlayerTrigger().playerTriggeredOnTileEnter(pii, this)) {
					return;
				}
			}
		}
	}
	
	@Override
	public void pathingCompleted() {
		// Unlike setLocation, this runs without checking that the character is active. It fires
		// the stop triggers of the chunk where the path ended.
		PlaceableItemCache pc = 
			State.instance().getWorld().getInstance(getInstanceId()).getPlaceableItemCache();
		
		for(Long placeableItemRef : (Set<Long>)State.instance().getWorld().getInstance(getInstanceId()).getTerrain().getChunkForCoord(getLocation().getX(), getLocation().getY()).getPlayerTriggerablePlaceableRefs()) {
			PlaceableItemInstance pii = pc.getPlaceableItemReference(placeableItemRef);
			
			if(pii.getItemDef().isPlayerTriggered() && pii.getItemDef().getPlayerTrigger().playerTriggeredOnStop(pii, this)) {
				return;
			}
		}
	}
	
	/* Resource change events from the character stats */
	
	/**
	 * Records damage taken or healing received, handles death, and has the change sent to
	 * clients. Mode is one of the ICharacterStats health change codes and causeType one of the
	 * HEALTH_MODIFY_CAUSE_ values.
	 */
	@Override
	public void handleHealthChangeEvent(
		int mode, 
		int causeType, 
		Object cause,
		int amount,
		int overOrUnderflow
	) {
		super.handleHealthChangeEvent(
			mode, 
			causeType, 
			cause, 
			amount, 
			overOrUnderflow
		);
		
		// Maximum recalculations and zero changes are not recorded. The sign of amount picks the
		// metric: -12 goes to damage taken, 12 to healing received.
		if(mode != ICharacterStats.MAXIMUM_HEALTH_RECALCULATED && amount != 0) {
			getMetricsManager().handleMetricUpdate(
				amount < 0 ? "CORE.METRIC.COMBAT.DAMAGE.TAKEN" : "CORE.METRIC.COMBAT.HEALING.RECEIVED",
				resourceChangeMetric(causeType, cause, amount, overOrUnderflow)
			);
		}
		
		// Checked after the metric, so the killing blow is recorded as damage before the death.
		if(mode == ICharacterStats.CHARACTER_DEATH_OCCURRED) {
			died(causeType, cause);
		}
		
		// On a death this is queued after the death command, which died queues first.
		try {
			//Signal this Character's health has changed
			CommandProperties props = new CommandProperties(); 

			props.setCharacter("character", this);
			props.setInt("mode",            mode);
			
			State.instance().getGame().addIncomingRequest(
				"CORE.COMMAND.PLAYER.HEALTH", 
				props
			);
		} catch(CommandNotSupportedException cnse) {} 
		  catch(IsNotServerInvokedCommand insi) {}
	}
	
	@Override
	public void handleStaminaChangeEvent(
		int mode, 
		int causeType, 
		Object cause,
		int amount,
		int overOrUnderflow
	) {
		super.handleStaminaChangeEvent(
			mode, 
			causeType, 
			cause, 
			amount, 
			overOrUnderflow
		);
		
		// The sign of amount picks the metric: -5 goes to stamina drained, 5 to stamina restored.
		if(mode != ICharacterStats.MAXIMUM_STAMINA_RECALCULATED && amount != 0) {
			getMetricsManager().handleMetricUpdate(
				amount < 0 ? "CORE.METRIC.GENERAL.STAMINA.DRAINED" : "CORE.METRIC.GENERAL.STAMINA.RESTORED",
				resourceChangeMetric(causeType, cause, amount, overOrUnderflow)
			);
		}
		
		try {
			//Signal this Character's stamina has changed
			CommandProperties props = new CommandProperties(); 
	
			props.setCharacter("character", this);
			props.setInt("mode",            mode);
			
			State.instance().getGame().addIncomingRequest(
				"CORE.COMMAND.PLAYER.STAMINA", 
				props
			);
		} catch(CommandNotSupportedException cnse) {} 
		  catch(IsNotServerInvokedCommand insi) {}
	}
	
	/**
	 * Mode is ICharacterStats.EXPERIENCE_GAINED or EXPERIENCE_LOST.
	 */
	@Override
	public void handleExperienceChangeEvent(int mode) {
		try {
			CommandProperties props = new CommandProperties(); 
	
			props.setCharacter("character", this);
			props.setInt("mode",            mode);
			
			State.instance().getGame().addIncomingRequest(
				"CORE.COMMAND.PLAYER.EXPERIENCE", 
				props
			);
		} catch(CommandNotSupportedException cnse) {} 
		  catch(IsNotServerInvokedCommand insi) {}
	}
	
	/**
	 * Mode is ICharacterStats.ADVANCEMENT_GAINED or ADVANCEMENT_LOST.
	 */
	@Override
	public void handleAdvancementChangeEvent(int mode, String advancementId) {
		getMetricsManager().handleMetricUpdate(
			mode == ICharacterStats.ADVANCEMENT_GAINED ? "CORE.METRIC.ADVANCEMENT.GAINED" : "CORE.METRIC.ADVANCEMENT.LOST",
			advancementId
		);
		
		try {
			CommandProperties props = new CommandProperties(); 
	
			props.setInt("mode",             mode);
			props.setCharacter("character",  this);
			props.setString("advancement",   advancementId);
			
			State.instance().getGame().addIncomingRequest(
				"CORE.COMMAND.PLAYER.ADVANCEMENT", 
				props
			);
		} catch(CommandNotSupportedException cnse) {} 
		  catch(IsNotServerInvokedCommand insi) {}
	}
	
	/**
	 * The data the damage, healing and stamina metrics read. The cause stays an object (an
	 * Account, CharacterItemUse or PlaceableItemInstance), except a modifier, which those metrics
	 * read as its JSON.
	 */
	private static JSONObject resourceChangeMetric(int causeType, Object cause, int amount, int overOrUnderflow) {
		JSONObject props = new JSONObject();
		
		props.put("cause",           cause instanceof BaseModifier ? ((BaseModifier)cause).toJSONObject() : cause);
		props.put("causeType",       causeType);
		props.put("amount",          amount);
		props.put("overOrUnderflow", overOrUnderflow);
		
		return props;
	}
	
	/**
	 * Stops movement and charging, expires modifiers that do not persist through death, records
	 * the death (and the kill for a killing player), wears the equipment by the item death penalty
	 * and queues the death command. The character stays dead until revived.
	 */
	private void died(int causeType, Object cause) {
		// Set before the cancels and expirations below, so anything they run already sees the
		// character as dead.
		dead = true;
		
		if(isPathing()) cancelPath();
		if(getDirectionalMovement().isDirectionallyMoving()) getDirectionalMovement().cancelAllDirectionalMovement();
		
		getCharacterStats().itemChargeInterrupted();
		
		// Copied first, since expiring a modifier changes the collection.
		for(BaseModifier activeModifier : new ArrayList<BaseModifier>(getCharacterStats().listModifiers())) {
			if(!activeModifier.doesPersistThroughDeath()) {
				getCharacterStats().expireModifier(activeModifier.getId(), null);
			}
		}
		
		JSONObject death = new JSONObject();
		
		death.put("type",  causeType);
		death.put("cause", cause);
		
		getMetricsManager().handleMetricUpdate("CORE.METRIC.GENERAL.PLAYER.DEATH", death);
		
		// As for NPC kills, the killer is the user of the item (cause 2) or the cause itself
		// (cause 8).
		Character killer = null;
		
		// The instanceof checks keep a cause of an unexpected type from being cast. The killer
		// then stays null and no kill is recorded.
		if(causeType == ICharacterStats.HEALTH_MODIFY_CAUSE_ITEM_USE && cause instanceof CharacterItemUse) {
			killer = ((CharacterItemUse)cause).getCharacter();
		}
		else if(causeType == ICharacterStats.HEALTH_MODIFY_CAUSE_AREA_OF_EFFECT && cause instanceof Character) {
			killer = (Character)cause;
		}
		
		// No kill is recorded for a non-player killer or for killing oneself.
		if(killer instanceof PlayerCharacter && killer != this) {
			((PlayerCharacter)killer).getMetricsManager().handleMetricUpdate("CORE.METRIC.COMBAT.PC.SLAIN", getName());
		}
		
		// Equipped durable items lose the world's item death penalty, a share of their maximum
		// durability, but death alone leaves them at least 1.
		for(int slot = 0; slot < getInventoryBlock(EQUIPMENT_BLOCK).length; slot++) {
			ItemInstance item = getInventoryItem(slot, EQUIPMENT_BLOCK);
			
			if(item == null || !item.isDurable()) continue;
			
			// Maximum 100, penalty 0.1, current 50: min(10, 49) = 10. At current 5: min(10, 4) =
			// 4. At current 1 the loss is 0 and nothing is queued.
			int loss = Math.min((int)Math.round(item.getMaximumDurability() * State.instance().getWorld().getItemDefinitions().getDeathPenalty()), item.getCurrentDurability() - 1);
			
			if(loss > 0) {
				try {
					CommandProperties props = new CommandProperties();
					
					props.setCharacter("character", this);
					props.setInt("slotType",        EQUIPMENT_BLOCK);
					props.setInt("slotIndex",       slot);
					props.setInt("modify",          -loss);
					
					State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", props);
				} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
				}
			}
		}
		
		try {
			CommandProperties props = new CommandProperties();

			props.setCharacter("character", this);
			props.setInt("cause",           causeType);
			props.set("agent",              cause);
			
			State.instance().getGame().addIncomingRequest(
				"CORE.COMMAND.PLAYER.DEATH", 
				props
			);
		} catch(CommandNotSupportedException cnse) {} 
		  catch(IsNotServerInvokedCommand insi) {}
	}
	
	/* Persistence */
	
	/**
	 * Besides the keys Character reads: lastPlayed, createdOn, timePlayed, metrics, questData,
	 * draft, home and vendoredItems, all optional. The metrics manager is built before the quests,
	 * whose progress registers metric listeners.
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
		super.fromJSONObject(json);
		
		// Missing keys reset these fields, so loading again does not keep values from a previous
		// load.
		lastPlayed = json.has("lastPlayed") ? json.getString("lastPlayed") : null;
		createdOn  = json.has("createdOn") ? json.getString("createdOn") : null;
		timePlayed = json.has("timePlayed") ? json.getLong("timePlayed") : 0;
		
		// The manager writes into this object, which toJSONObject saves back.
		metricsManager = new MetricsManager(json.has("metrics") ? json.getJSONObject("metrics") : new JSONObject());
		
		questing = json.has("questData") ? new QuestData(this, json.getJSONObject("questData")) : new QuestData(this);
		
		draft = json.has("draft") ? new Mail(json.getJSONObject("draft")) : new Mail();
		
		homeLocation = json.has("home") ? new Location(json.getJSONObject("home")) : null;
		
		synchronized(vendoredItems) {
			// Cleared first, so loading replaces the buyback list instead of adding to it.
			vendoredItems.clear();
			
			if(json.has("vendoredItems")) {
				JSONArray vendoredData = json.getJSONArray("vendoredItems");
				
				for(int i = 0; i < vendoredData.length(); i++) {
					vendoredItems.add(new VendoredItem(vendoredData.getJSONObject(i)));
				}
			}
		}
		
		// Lets the stats listen to the metrics, once the rest of the character is loaded.
		getCharacterStats().initMetrics();
		
		// Gives the appearances their image hashes, which the character's binary form carries.
		if(getAppearances() != null && getAppearances().length > 0) {
			getAppearance().recompositeSprite();
		}
	}
	
	/**
	 * instanceId is written for Account, which reads it before building the character.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		
		json.put("instanceId",    getInstanceId());
		
		json.put("lastPlayed",    lastPlayed);
		json.put("createdOn",     createdOn);
		// getTimePlayed includes the running session. sessionStart is left alone, so saving more
		// than once in a session still counts that session only once.
		json.put("timePlayed",    getTimePlayed());
		
		json.put("metrics",       metricsManager.getMetrics());
		json.put("questData",     questing.toJSONObject());
		json.put("draft",         draft.toJSONObject());
		
		if(homeLocation != null) {
			// Written only when set. Without the key, loading gives null, which means the
			// overworld spawn.
			json.put("home",      homeLocation.toJSONObject());
		}
		
		JSONArray vendoredData = new JSONArray();
		
		// Saved from a copy, in set order, newest first.
		for(VendoredItem vendoredItem : listVendoredItems()) {
			vendoredData.put(vendoredItem.toJSONObject());
		}
		
		json.put("vendoredItems", vendoredData);
		
		return json;
	}
}
