/*
 * Models one placeable object standing in a world instance: its item definition, its current state
 * (a prefix plus a base state), durability, respawn timing, damage dealt to it, the chunks it
 * occupies and several slot inventories. Loading runs fromJSONObject, which calls setItemDef,
 * setLocation, setUserDefinedData and setCurrentState in that order. setCurrentState looks up the
 * state definition and loads the renderer, manifestation and loot handlers named there by class.
 * Damage goes through applyDamageFrom, which at zero durability calls resolveDrops and
 * dispatchLoot, and these queue game commands on the shared State singleton. Many world
 * registrations are skipped while WorldGenerator.isNoState() is true.
 */
package net.elvolin.state.item;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.math.Dimension;
import net.elvolin.math.Locatable;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.Character.InventorySlot;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.access.BaseAccessHandler;
import net.elvolin.state.item.action.update.IPlaceableItemUpdateAction;
import net.elvolin.state.item.arc.handler.IArcHandler;
import net.elvolin.state.item.container.IContentsRenderer;
import net.elvolin.state.item.loot.DefaultLootDropStrategy;
import net.elvolin.state.item.loot.DroppedLoot;
import net.elvolin.state.item.loot.ILootDropStrategy;
import net.elvolin.state.item.loot.LootActor;
import net.elvolin.state.item.lootConsumer.ILootConsumer;
import net.elvolin.state.item.manifestation.DefaultManifestationHandler;
import net.elvolin.state.item.manifestation.IManifestationHandler;
import net.elvolin.state.item.phasing.PhasingState;
import net.elvolin.state.item.placement.IPlacementHandler;
import net.elvolin.state.item.trigger.player.InstanceTransitionPlayerTrigger;
import net.elvolin.state.item.updateable.PlaceableItemInstanceUpdateable;
import net.elvolin.state.mail.Mail;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.world.terrain.Chunk;
import net.elvolin.world.terrain.Terrain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Locatable; once an item definition is set, setLocation wraps every coordinate to the
 * terrain size and registers the footprint in terrain chunks, and before that it only stores the
 * point.
 */
public class PlaceableItemInstance extends Locatable implements JSONObjectSerializable, ToBinary {

	public static final int PASSABLE = 0;
	public static final int IMPASSABLE = 1;
	public static final int SUPER_PASSABLE = 2;
	public static final int SUPER_IMPASSABLE = 3;
	
	private Logger logger = LoggerFactory.getLogger(PlaceableItemInstance.class);
	
	/**
	 * instanceId selects the world instance and terrain through
	 * State.instance().getWorld().getInstance(instanceId); itemInstanceId identifies this
	 * placeable itself and is the id used for chunk references and in both serialised forms.
	 */
	private long instanceId, itemInstanceId;
	
	/**
	 * The base state without the prefix; the full state key used to look up "states" in the
	 * definition is statePrefix + currentBaseState.
	 */
	private String currentBaseState;
	
	/**
	 * A maxDurability of 0 makes applyDamageFrom ignore all damage, and setCurrentState stores 0
	 * when the state definition has no "durability".
	 */
	private int maxDurability;
	private int currentDurability;
	
	/**
	 * Rolled from the state's "respawnTime" definition on a non-loading state change, and
	 * currentRespawnTime is reset to 0 at the same point.
	 */
	private int maxRespawnTime;
	private int currentRespawnTime;
	
	/**
	 * Maps a damage type name to its JSON settings, copied from the definition's item-level
	 * "susceptible" object on every state change; applyDamageFrom reads the "expires" flag of the
	 * damage type it is given.
	 */
	private Map susceptible;
	
	/**
	 * Produced by the manifestation handler for the current state; impassablePointForIndex turns
	 * an index into a tile offset within the footprint.
	 */
	private int[] impassable;
	
	/**
	 * Ids of the chunks that hold a reference to this placeable; the TreeSet keeps each id once
	 * even when several footprint tiles fall in the same chunk.
	 */
	private Set occupiedChunks = new TreeSet();
	
	private Item itemDef;
	
	private Dimension dimensions;
	/**
	 * Running damage totals keyed by attacker object, kept until durability reaches zero;
	 * resolveDrops reads them to pick the looter and then empties both maps.
	 */
	private Map characterDamage, instanceDamage;
	/**
	 * The empty string means no placer; hasPlacer, canAccess, canModify and isPowered all branch
	 * on this.
	 */
	private String placer;
	private IManifestationHandler manifestationHandler;
	private IContentsRenderer contentsRenderer;
	private ILootDropStrategy lootDropStrategy;
	
	/**
	 * Persisted JSON that also backs the live slot arrays ("items", "crafting", the six conduit
	 * keys, "keySlot"), the state prefix, the power flag and rendered overlay images.
	 */
	private JSONObject userDefinedData;
	private IPlaceableItemUpdateAction updateAction;
	private ILootConsumer lootConsumer;

	/**
	 * Slot arrays stay null until setUserDefinedData builds them for the kinds the definition has;
	 * toBytes creates empty ones on demand.
	 */
	private ItemInstance[] containerContents, craftingContents;

	private ItemInstance[] 
		conduitEnergyInContents
	,	conduitEnergyOutContents
	,	conduitMatterInContents
	,	conduitMatterOutContents
	,	conduitInformationInContents
	,	conduitInformationOutContents;
	
	/**
	 * The item sitting in the access-control key slot; when it is present, canAccess takes the
	 * access handler class from its definition.
	 */
	private ItemInstance keyItem;
	
	private String crafter;

	private IArcHandler arcHandler;
	
	/**
	 * Created only outside no-state mode; setCurrentState registers or unregisters it with the
	 * world instance depending on whether the state needs timed updates.
	 */
	private PlaceableItemInstanceUpdateable updateable;

	private boolean lightingEnabled;
	
	/**
	 * Null until the first setCurrentState or a stored value is read in fromJSONObject; seasonal
	 * items get the season's prefix and others get "".
	 */
	private String statePrefix;
	
	/**
	 * Set by setStatePrefix when the prefix changes, so the next setCurrentState re-applies the
	 * state even when the base state is the same.
	 */
	private boolean stateChanged;

	/**
	 * Uses -1 as the world instance id.
	 */
	public PlaceableItemInstance() {
		this(-1);
	}
	
	/**
	 * Fills the maps and defaults before anything can read them.
	 */
	public PlaceableItemInstance(long instanceId) {
		susceptible = new HashMap();
		characterDamage = new HashMap();
		instanceDamage = new HashMap();
		placer = "";
		userDefinedData = null;
		updateAction = null;
		lootConsumer = null;
		containerContents = null;
		craftingContents = null;

		conduitEnergyInContents = null;
		conduitEnergyOutContents = null;
		conduitMatterInContents = null;
		conduitMatterOutContents = null;
		conduitInformationInContents = null;
		conduitInformationOutContents = null;
		
		keyItem = null;
		this.instanceId = instanceId;
		crafter = "";
		arcHandler = null;
		// The updateable is left null in no-state mode, which is why every later use of it checks
		// isNoState first.
		if(!WorldGenerator.isNoState()) {
			updateable = new PlaceableItemInstanceUpdateable(this);
		}
		lightingEnabled = true;
		stateChanged = false;
		
		// itemDef is still null here, so setLocation only stores the point through Locatable and
		// registers no chunks.
		setLocation(new Point(0,0));
		
	}
	
	/**
	 * The arc registration must follow fromJSONObject, because the arc flags come from the item
	 * definition that it loads.
	 */
	public PlaceableItemInstance(JSONObject obj, long instanceId) {
		this(instanceId);
		
		fromJSONObject(obj);
		
		if(getItemDef().isArcConsumer() || getItemDef().isArcGenerator()) {
			State.instance().getWorld().getArcManager().registerArcComponent(this);
		}
	}
	
	public final ItemInstance[] getCraftingContents() {
		return craftingContents;
	}
	
	public IArcHandler getArcHandler() {
		return arcHandler;
	}
	
	public IPlacementHandler getPlacementHandler() {
		return itemDef.getPlacementHandler();
	}
	
	/**
	 * Acts only when the flag really changes; it writes "arc.powered" into the user data, creating
	 * an empty object first if there is none, and then queues the power toggle command. Both
	 * failures are swallowed.
	 */
	public void setPowered(boolean powered) {
		if(isPowered() != powered) {
			try {
				if(getUserDefinedData() == null) {
					setUserDefinedData(new JSONObject());
				}
				
				getUserDefinedData().put("arc.powered", powered);
			} catch(JSONException e) {}

			try {
				CommandProperties cmdProps = new CommandProperties();
				cmdProps.setPlaceableItemInstance("placeable", this);
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ARC.TOGGLE.POWER", cmdProps);
			} catch (CommandNotSupportedException e) {
			} catch (IsNotServerInvokedCommand e) {
			}
		}
	}
	
	/**
	 * A placeable with no placer always counts as powered. A placed one counts as powered only
	 * when "arc.powered" is present and true, and a JSON read error also yields true.
	 */
	public boolean isPowered() {
		if(hasPlacer()) {
			try {
				if(getUserDefinedData().has("arc.powered") && getUserDefinedData().getBoolean("arc.powered")) {
					return true;
				} else {
					return false;
				}
			} catch(JSONException e) {
				return true;
			}
		} else {
			return true;
		}
	}
	
	public boolean evolve() {
		return evolve(false);
	}
	
	/**
	 * Moves the base state one step along the definition's "stateProgression" array. If the
	 * current state requires a nearby NPC ("npcProximityRequired" with "npc" and "range"), the
	 * step happens only when an NPC with that definition is within range. From the last entry it
	 * returns to index 0 only when loop is true. The result is whether the proximity gate passed,
	 * not whether a step was taken, and any exception simply ends the method with the value held
	 * so far.
	 */
	public boolean evolve(boolean loop) {
		boolean shouldChange = true;
		JSONArray arr;

		try {
			arr = itemDef.getProps().getJSONArray("stateProgression");
			
			// The gate compares squared distances between positions that are both wrapped to the
			// terrain size. For example, range 5 gives 25, and an NPC 3 tiles across and 4 down
			// gives 9 + 16 = 25, which passes.
			if(getCurrentStateDefinition().has("npcProximityRequired")) {
				Terrain terrain = State.instance().getWorld().getInstance(instanceId).getTerrain();
				JSONObject obj = getCurrentStateDefinition().getJSONObject("npcProximityRequired");
				String npcDef = obj.getString("npc");
				int rangeSquared = obj.getInt("range")*obj.getInt("range");
				Point loc = new Point(FastMath.wrap(getLocation().getX(), terrain.getSize()), FastMath.wrap(getLocation().getY(), terrain.getSize()));
				
				Collection npcs = State.instance().getWorld().getInstance(instanceId).getNpcCache().list();
				
				// With a proximity rule present, the default flips to false, so a single matching
				// NPC must be found to allow the step.
				shouldChange = false;
				
				for(Iterator it = npcs.iterator();it.hasNext();) {
					NonPlayerCharacter npc  = (NonPlayerCharacter) it.next();
					
					if(npc.getNpcDef().equals(npcDef) && FastMath.distanceSquared(loc, new Point(FastMath.wrap(npc.getLocation().getX(), terrain.getSize()),FastMath.wrap(npc.getLocation().getY(), terrain.getSize()))) <= rangeSquared) {
						shouldChange = true;
						break;
					}
				}
			}
			
			// The match is against the base state, so the seasonal prefix plays no part in the
			// progression.
			if(shouldChange) {
				for(int i=0;i<arr.length();++i) {
					if(arr.getString(i).equals(currentBaseState)) {
						// Example: for ["seed","sprout","ripe"], "sprout" moves to "ripe"; "ripe"
						// moves to "seed" only with loop, and otherwise stays.
						if(i<arr.length()-1) {
							setCurrentState(arr.getString(i+1));
						} else if(loop) {
							setCurrentState(arr.getString(0));
						}
						break;
					}
				}
			}
		} catch(Exception e) {
		}
		
		// True is also returned when the state was missing from the progression or sat at its end
		// without loop.
		return shouldChange;
	}
	
	public IPlaceableItemUpdateAction getUpdateAction() {
		return updateAction;
	}
	
	/**
	 * Builds the update action named by the definition's "updateAction" class name through
	 * reflection, hands it this placeable and registers it with the world instance.
	 */
	public void initUpdateAction() {
		// The previous action is unregistered first, so calling this again does not leave two
		// actions updating the same placeable.
		if(updateAction != null) {
			State.instance().getWorld().getInstance(instanceId).unregisterUpdateable(updateAction);
		}
		
		if(itemDef.getProps().has("updateAction")) {
			try {
				// The class must have a public no-argument constructor and implement
				// IPlaceableItemUpdateAction; any failure here is swallowed.
				updateAction = (IPlaceableItemUpdateAction) PlaceableItemInstance.class.getClassLoader().loadClass(itemDef.getProps().getString("updateAction")).newInstance();
				updateAction.init(this);
				
				if(!WorldGenerator.isNoState()) {
					State.instance().getWorld().getInstance(instanceId).registerUpdateable(updateAction);
				}
			} catch (Exception e) {
			}
		}
	}
	
	public ILootConsumer getLootConsumer() {
		return lootConsumer;
	}
	
	/**
	 * Same pattern as initUpdateAction for the "lootConsumer" class name, except that registration
	 * here does not check WorldGenerator.isNoState.
	 */
	public void initLootConsumer() {
		if(lootConsumer != null) {
			State.instance().getWorld().getInstance(instanceId).unregisterLootConsumer(lootConsumer);
		}
		
		if(itemDef.getProps().has("lootConsumer")) {
			try {
				lootConsumer = (ILootConsumer) PlaceableItemInstance.class.getClassLoader().loadClass(itemDef.getProps().getString("lootConsumer")).newInstance();
				lootConsumer.init(this);
				
				// Once registered, the consumer can be reached through the world instance's
				// informLootConsumers, which dispatchLoot calls.
				State.instance().getWorld().getInstance(instanceId).registerLootConsumer(lootConsumer);
			} catch (Exception e) {
			}
		}
	}

	public Dimension getDimensions() {
		return dimensions;
	}
	
	public int[] getImpassable() {
		return impassable;
	}

	public Map<String,JSONObject> getSusceptible() {
		return susceptible;
	}
	
	public String getCrafter() {
		return crafter;
	}
	
	public void setCrafter(String crafter) {
		this.crafter = crafter;
	}
	
	public Item getItemDef() {
		return itemDef;
	}
	
	/**
	 * Prefers "placedState" unless ignorePlaced is true, and otherwise uses "mainState"; a
	 * definition that has neither makes getString throw.
	 */
	public static String getDefaultState(Item itemDef, boolean ignorePlaced) {
		if(itemDef.getProps().has("placedState") && !ignorePlaced) {
			return itemDef.getProps().getString("placedState");
		} else {
			return itemDef.getProps().getString("mainState");
		}
	}
	
	public void setItemDef(Item itemDef, boolean loading) {
		setItemDef(itemDef, false, loading);
	}
	
	/**
	 * Sets the definition, then in order: dimensions, the default state, a private copy of the
	 * definition's user data and, for any of the six arc, information or matter flags, an arc
	 * handler. An exception at any step silently skips the steps after it.
	 */
	public void setItemDef(Item itemDef, boolean useMainState, boolean loading) {
		this.itemDef = itemDef;
		
		try {
			// The footprint size read here is what setLocation and impassablePointForIndex rely
			// on.
			dimensions = new Dimension(this.itemDef.getProps().getJSONObject("dimensions"));
			
			setCurrentState(getDefaultState(itemDef, useMainState), loading);
			
			if(this.itemDef.getProps().has("userDefinedData")) {
				// The toString and reparse round trip gives each placeable its own JSON object, so
				// later writes do not change the definition's template.
				setUserDefinedData(new JSONObject(this.itemDef.getProps().getJSONObject("userDefinedData").toString()));
			}
			
			if(this.itemDef.isArcConsumer() || this.itemDef.isArcGenerator() ||
					 this.itemDef.isInformationConsumer() || this.itemDef.isInformationProvider() ||
					 this.itemDef.isMatterConsumer() || this.itemDef.isMatterProvider()) {
				// Only the handler object is created here; fromJSONObject calls its init once the
				// whole placeable has loaded.
				arcHandler = (IArcHandler) PlaceableItemInstance.class.getClassLoader().loadClass(itemDef.getProps().getString("arcHandler")).newInstance();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the current state's grounding offset to the location and wraps the result to the
	 * terrain size.
	 */
	public Point getGroundedLocation() {
		return FastMath.wrap(getGroundingPointForCurrentState().addPoint(getLocation()), WorldGenerator.getTerrain(getInstanceId()).getSize());
	}
	
	public Point getGroundingPointForCurrentState() {
		return getItemDef().getGroundingPointForState(getCurrentState());
	}
	
	public JSONObject getCurrentStateDefinition() {
		return getItemDef().getStateDefinition(getCurrentState());
	}

	public String getStatePrefix() {
		return statePrefix;
	}
	
	/**
	 * The first call, from null, also counts as a change. The prefix is mirrored into the user
	 * data under "statePrefix" so that fromJSONObject can restore it.
	 */
	public void setStatePrefix(String statePrefix) {
		if(this.statePrefix == null || !this.statePrefix.equals(statePrefix)) {
			stateChanged = true;
		}
		
		this.statePrefix = statePrefix;
		
		try {
			if(getUserDefinedData() == null) {
				setUserDefinedData(new JSONObject());
			}

			getUserDefinedData().put("statePrefix", statePrefix);
		} catch(JSONException e) {
		}
	}
	
	/**
	 * The prefix must be set before this is used, since Java string concatenation would otherwise
	 * start the key with "null"; setCurrentState sets it first for that reason.
	 */
	public String getCurrentState() {
		return statePrefix + currentBaseState;
	}
	
	public String getCurrentBaseState() {
		return currentBaseState;
	}
	
	public void setCurrentState(String currentState) {
		setCurrentState(currentState, false);
	}

	/**
	 * Applies a base state: it loads the per-state handlers, rebuilds susceptibilities and
	 * impassability, rolls durability and respawn, registers or drops timed updates and, unless
	 * loading, refreshes chunks and broadcasts the change. With loading true it skips capturing
	 * the old position, re-rolling respawn values, refreshing chunks and broadcasting.
	 */
	public void setCurrentState(String currentBaseState, boolean loading) {
		String oldState = null;
		Point oldLoc = null;
		
		// A lazy default for the prefix, so getCurrentState never sees null below.
		if(statePrefix == null) {
			if(getItemDef().isSeasonal()) {
				setStatePrefix(WorldGenerator.getEnvironment().getItemStatePrefixForSeason(WorldGenerator.getEnvironment().getCalendar().getSeason()));
			} else {
				setStatePrefix("");
			}
		}
		
		// Re-applied when loading, after a prefix change, on the first call, or when the base
		// state differs; otherwise only the durability restore in the else branch runs.
		if(loading || stateChanged || this.currentBaseState == null || !this.currentBaseState.equals(currentBaseState)) {
			try {
				// The old grounded location and full state are captured before the switch so the
				// placeable cache can move or re-index the entry; when loading both stay null.
				oldLoc = loading?null:getGroundedLocation();
				oldState = loading?null:getCurrentState();
			} catch(Exception e) {}

			// Cleared before the work below, so a prefix change forces exactly one re-application.
			stateChanged = false;
			
			this.currentBaseState = currentBaseState;
	
			try {
				// Each of the three handlers falls back to none or to the default when its class
				// name is missing or cannot be instantiated, and the failure is logged with the
				// item and state.
				JSONObject stateDef = itemDef.getProps().getJSONObject("states").getJSONObject(getCurrentState());
				
				if(stateDef.isNull("contentsRenderer")) {
					contentsRenderer = null;
				} else {
					try {
						contentsRenderer = (IContentsRenderer) PlaceableItemInstance.class.getClassLoader().loadClass(stateDef.getString("contentsRenderer")).newInstance();
					} catch (Exception e) {
						logger.error("For placeable {} with state {}, problem instantiating the contents renderer: {}. Falling back to none.", new String[] {
								getItemDef().getItemId(),
								getCurrentState(),
								stateDef.getString("contentsRenderer")
						});
						
						contentsRenderer = null;						
					}
				}

				if(stateDef.isNull("manifestationHandler")) {
					manifestationHandler = new DefaultManifestationHandler();
				} else {
					try {
						manifestationHandler = (IManifestationHandler) PlaceableItemInstance.class.getClassLoader().loadClass(stateDef.getString("manifestationHandler")).newInstance();
					} catch (Exception e) {
						logger.error("For placeable {} with state {}, problem instantiating the manifestation handler: {}. Falling back to default.", new String[] {
								getItemDef().getItemId(),
								getCurrentState(),
								stateDef.getString("manifestationHandler")
						});
						
						manifestationHandler = new DefaultManifestationHandler();
					}
				}
				
				if(stateDef.isNull("lootDropStrategy")) {
					lootDropStrategy = new DefaultLootDropStrategy();
				} else {
					try {
						lootDropStrategy = (ILootDropStrategy) PlaceableItemInstance.class.getClassLoader().loadClass(stateDef.getString("lootDropStrategy")).newInstance();
					} catch (Exception e) {
						logger.error("For placeable {} with state {}, problem instantiating the loot drop strategy: {}. Falling back to default.", new String[] {
								getItemDef().getItemId(),
								getCurrentState(),
								stateDef.getString("lootDropStrategy")
						});
						
						lootDropStrategy = new DefaultLootDropStrategy();
					}
				}

				// The susceptibilities come from the item-level "susceptible" object rather than
				// the state, so they are the same after every state change.
				susceptible.clear();
				
				if(!itemDef.getProps().isNull("susceptible")) {
					JSONObject suscProps = itemDef.getProps().getJSONObject("susceptible");
					for(int i=0;i<suscProps.length();++i) {
						susceptible.put(suscProps.names().getString(i), suscProps.getJSONObject(suscProps.names().getString(i)));
					}
				}

				// Must follow the manifestation handler assignment above, since the impassable set
				// comes from the handler for the new state.
				impassable = manifestationHandler.getImpassable(this);
				
				// A new random durability is rolled from the definition, and current durability is
				// set to that full value; with no "durability" both are 0, which makes the
				// placeable ignore damage.
				if(!stateDef.isNull("durability")) {
					setMaxDurability(FastMath.valueFromRandomDefinition(stateDef.getJSONObject("durability")));
					setCurrentDurability(getMaxDurability());
				} else {
					setMaxDurability(0);
					setCurrentDurability(getMaxDurability());
				}
				
				// Timed updates are dropped only when the state has no respawn time and the item
				// reacts to neither season, temperature nor precipitation; otherwise the
				// updateable is re-initialised and registered.
				if(stateDef.isNull("respawnTime") && !itemDef.isSeasonal() && !itemDef.isTemperatureSensitive() && !itemDef.isPrecipitationSensitive()) {
					if(!WorldGenerator.isNoState()) {
						State.instance().getWorld().getInstance(instanceId).unregisterUpdateable(updateable);
					}
				} else {
					// Respawn values are not re-rolled while loading, so the stored ones that
					// fromJSONObject sets beforehand are kept.
					if(!loading && !stateDef.isNull("respawnTime")) {
						setMaxRespawnTime(FastMath.valueFromRandomDefinition(stateDef.getJSONObject("respawnTime")));
						setCurrentRespawnTime(0);
					}
					
					if(!WorldGenerator.isNoState()) {
						updateable.init();
						State.instance().getWorld().getInstance(instanceId).registerUpdateable(updateable);
					}
				}

				// Each occupied chunk recomputes its impassability flags for the new footprint
				// before the state change command is queued.
				if(!WorldGenerator.isNoState() && !loading) {
					for(Iterator it = getOccupiedChunks().iterator();it.hasNext();) {
						State.instance().getWorld().getInstance(instanceId).getTerrain().getChunk(((Integer) it.next()).intValue()).recomputeImpassabilityFlags();
					}
					
					try {
						CommandProperties cmdProps = new CommandProperties();
						cmdProps.setPlaceableItemInstance("placeableItemInstance", this);
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLACEABLE.STATE.CHANGE", cmdProps);
					} catch (CommandNotSupportedException e) {
					} catch (IsNotServerInvokedCommand e) {
					}
				}
			} catch(Exception e) {
			}
		} else {
			// Re-entering the same state restores an exhausted durability
			if(getCurrentDurability() == 0) {
				try {
					JSONObject stateDef = itemDef.getProps().getJSONObject("states").getJSONObject(getCurrentState());
					
					if(!stateDef.isNull("durability")) {
						setMaxDurability(FastMath.valueFromRandomDefinition(stateDef.getJSONObject("durability")));
						setCurrentDurability(getMaxDurability());
					}
				} catch(Exception e) {
				}
			}
			
			return;
		}
		
		// Reached whenever the state was re-applied, even if the block above stopped at an
		// exception, so the placeable cache always hears about the re-application.
		if(!WorldGenerator.isNoState() && State.instance().getWorld().getInstance(instanceId).getPlaceableItemCache() != null) {
			State.instance().getWorld().getInstance(instanceId).getPlaceableItemCache().placeableStateUpdated(this, oldLoc, oldState);
		}
	}
	
	/**
	 * Only withdraws the timed updateable; chunk references and other registrations are left as
	 * they are.
	 */
	public void removed() {
		if(!WorldGenerator.isNoState()) {
			State.instance().getWorld().getInstance(instanceId).unregisterUpdateable(updateable);
		}
	}

	public long getInstanceId() {
		return instanceId;
	}
	
	public long getItemInstanceId() {
		return itemInstanceId;
	}
	
	public void setItemInstanceId(long itemInstanceId) {
		this.itemInstanceId = itemInstanceId;
	}

	public int getMaxDurability() {
		return maxDurability;
	}

	public void setMaxDurability(int maxDurability) {
		this.maxDurability = maxDurability;
	}

	public int getCurrentDurability() {
		return currentDurability;
	}

	public void setCurrentDurability(int currentDurability) {
		this.currentDurability = currentDurability;
	}
	
	public String getPlacer() {
		return placer;
	}
	
	public void setPlacer(String placer) {
		this.placer = placer;
	}
	
	public boolean hasPlacer() {
		return (getPlacer() != null && !getPlacer().equals(""));
	}
	
	/**
	 * The three overloads all funnel into applyDamageFrom, which works out from the attacker's
	 * runtime type which damage ledger to update.
	 */
	public int applyDamage(String damageType, int amount) {
		return applyDamageFrom(null, damageType, amount);
	}


	public int applyDamage(Character character, String damageType, int amount) {
		return applyDamageFrom(character, damageType, amount);
	}
	
	public int applyDamage(PlaceableItemInstance placeableItemInstance, String damageType, int amount) {
		return applyDamageFrom(placeableItemInstance, damageType, amount);
	}
	
	/**
	 * With a maxDurability of zero nothing happens, and the unchanged durability is returned. A
	 * negative amount heals, capped at the maximum. When durability reaches 0, drops are resolved
	 * and the placeable is then either removed or reset to the first progression state. The return
	 * value is the durability after clamping.
	 */
	private int applyDamageFrom(Object from, String damageType, int amount) {
		Character c = null;
		PlaceableItemInstance p = null;
		
		if(from instanceof Character) {
			c = (Character) from;
		} else if(from instanceof PlaceableItemInstance) {
			p = (PlaceableItemInstance) from;
		}
		
		if(maxDurability > 0) {
			currentDurability -= amount;
		
			// Example: max 10, current 8, amount -5 gives 13, which is clamped back to 10.
			if(currentDurability > maxDurability) {
				currentDurability = maxDurability;
			}
			
			// The total for an attacker is rebuilt with remove and put. For example, hits of 3 and
			// then 4 from the same character leave 7, and that total decides the looter in
			// resolveDrops.
			if(c != null) {
				if(characterDamage.containsKey(c)) {
					characterDamage.put(c, ((Integer) characterDamage.remove(c)).intValue()+amount);
				} else {
					characterDamage.put(c, amount);
				}
			} else if(p != null) {
				if(instanceDamage.containsKey(p)) {
					instanceDamage.put(p, ((Integer) instanceDamage.remove(p)).intValue()+amount);
				} else {
					instanceDamage.put(p, amount);
				}
			}
			
			// Durability is clamped to 0 before drops are resolved, so an overkill never stores a
			// negative value.
			if(currentDurability <= 0) {
				currentDurability = 0;
				
				try {
					// holdPushed comes from the loot strategy and is passed on as
					// "transitionToInventoryItem" when the placeable is removed.
					boolean holdPushed = resolveDrops(damageType);

					// The placeable is removed when either the susceptibility entry for this
					// damage type or the item definition sets "expires" to true; otherwise it
					// regrows from the start of its progression.
					if(((JSONObject) susceptible.get(damageType)).has("expires") && ((JSONObject) susceptible.get(damageType)).getBoolean("expires") || itemDef.getProps().has("expires") && itemDef.getProps().getBoolean("expires")) {
						try {
							CommandProperties cmdProps = new CommandProperties();
							cmdProps.setPlaceableItemInstance("placeableItemInstance", this);
							cmdProps.setBoolean("transitionToInventoryItem", holdPushed);
							if(c != null && c instanceof PlayerCharacter) {
								cmdProps.setCharacter("playerCharacter", c);
							}
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.PLACEABLE.ITEM", cmdProps);
						} catch (CommandNotSupportedException e) {
						} catch (IsNotServerInvokedCommand e) {
						}
					} else {
						if(c != null && c instanceof PlayerCharacter) {
							phase((PlayerCharacter)c);
						}
						
						// Resetting to index 0 goes through setCurrentState, which rolls a fresh
						// durability for that state.
						setCurrentState(itemDef.getProps().getJSONArray("stateProgression").getString(0));
					}
					
					// Only a player who brings a CROP-type item to zero also receives a harvest
					// metric naming the item.
					if(c != null && c instanceof PlayerCharacter) {
						if("CROP".equals(getItemDef().getItemType())) {
							((PlayerCharacter)c).getMetricsManager().handleMetricUpdate("CORE.METRIC.ACTION.CROP.HARVESTED", getItemDef().getItemId());
						}
					}
				} catch (Exception e) {
				}
			}
		}
		
		return currentDurability;
	}
	
	/**
	 * Picks the single attacker with the most recorded damage in the current state's "drops" case,
	 * gives a player character the state's "experience", and hands out loot through dispatchLoot.
	 * It returns the strategy's transition flag, or false when there are no drops or nothing was
	 * chosen.
	 */
	private boolean resolveDrops(String damageType) {
		boolean holdPushed = false;
		
		try {
			// Starting at 0 with a strict comparison means an attacker whose total is 0 or less is
			// never picked, and within one map the first highest total in iteration order wins.
			double topAmount = 0.0D;
			
			Character topChar = null;
			PlaceableItemInstance topPlaceable = null;
			
			JSONObject stateObj = itemDef.getProps().getJSONObject("states").getJSONObject(getCurrentState());
			
			if(stateObj.has("drops")) {
				JSONArray dropList = stateObj.getJSONArray("drops");
				
				for(Iterator it = characterDamage.keySet().iterator();it.hasNext();) {
					Character c = (Character) it.next();
					if(c != null && topAmount < ((Integer) characterDamage.get(c)).intValue()) {
						topAmount = ((Integer) characterDamage.get(c)).intValue();
						topChar = c;
					}
				}
				
				// This scan continues from the character maximum, so a placeable is chosen only if
				// it strictly out-damaged the top character. For example, character 6 and
				// placeable 6 gives the character; placeable 7 gives the placeable.
				for(Iterator it = instanceDamage.keySet().iterator();it.hasNext();) {
					PlaceableItemInstance p = (PlaceableItemInstance) it.next();
					if(p != null && topAmount < ((Integer) instanceDamage.get(p)).intValue()) {
						topAmount = ((Integer) instanceDamage.get(p)).intValue();
						topPlaceable = p;
					}
				}
				
				// When both are set, the one with the larger total is kept, and a tie goes to the
				// character.
				if(topChar != null && topPlaceable != null) {
					if(((Integer) characterDamage.get(topChar)).intValue() >= ((Integer) instanceDamage.get(topPlaceable)).intValue()) {
						topPlaceable = null;
					} else {
						topChar = null;
					}
				}
				
				// A top character that is not a player receives neither experience nor loot,
				// because the placeable candidate has been cleared by then.
				if(topChar != null && topChar instanceof PlayerCharacter) {
					if(stateObj.has("experience")) {
						try {
							topChar.getCharacterStats().awardExperience(stateObj.getLong("experience"));
						} catch(Exception e) {}
					}
					holdPushed = dispatchLoot(damageType, new LootActor(topChar), dropList);
				} else if(topPlaceable != null) {
					holdPushed = dispatchLoot(damageType, new LootActor(topPlaceable), dropList);
				}
			}
		} catch (Exception e) {
		}
		
		// Character and placeable damage are both cleared here, so the next cycle starts fresh.
		characterDamage.clear();
		instanceDamage.clear();
		
		return holdPushed;
	}
	
	/**
	 * Lets the state's loot strategy decide the outcome, then carries it out in three ways:
	 * awarded items become assign-item commands, consumed items go to the instance's loot
	 * consumers, and mailed items go to the mail cache.
	 */
	private boolean dispatchLoot(String damageType, LootActor actor, JSONArray dropList) {
		DroppedLoot droppedLoot = lootDropStrategy.handleLootDrop(this, damageType, actor, dropList);
		
		// Each awarded entry is queued separately, and for a player actor a gathered-item metric
		// records the item id and the "amount" as stackSize.
		for(CommandProperties cmdProps : droppedLoot.getAwardedLoot()) {
			try {
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.ASSIGN.ITEM", cmdProps);
			} catch (CommandNotSupportedException e) {
			} catch (IsNotServerInvokedCommand e) {
			}

			if(actor.isPlayerCharacter()) {
				try {
					JSONObject gatheredItem = new JSONObject();
					
					gatheredItem.put("item", cmdProps.getItem("item").getItemId());
					gatheredItem.put("stackSize", cmdProps.getInt("amount"));
					((PlayerCharacter)actor.getActor()).getMetricsManager().handleMetricUpdate("CORE.METRIC.ITEM.GATHERED", gatheredItem);
				} catch (JSONException e) {
				}
			}
		}

		// Consumed loot is read under the fully qualified ITEM and AMOUNT keys and offered to the
		// loot consumers together with this placeable's location.
		for(CommandProperties consumedCmdProps : droppedLoot.getConsumedLoot()) {
			State
				.instance()
				.getWorld()
				.getInstance(getInstanceId())
				.informLootConsumers(
					this
				,	getLocation()
				,	new ItemDefinitions.ItemDefAndStackSize(consumedCmdProps.getItem("net.elvolin.state.item.PlaceableItemInstance.ITEM"), consumedCmdProps.getInt("net.elvolin.state.item.PlaceableItemInstance.AMOUNT"))
				,	consumedCmdProps
				);
		}
		
		for(Mail mail : droppedLoot.getMailedLoot()) {
			State.instance().getWorld().getMailCache().sendMail(mail);
		}
		
		// The strategy's flag tells the caller whether the removed placeable should become an
		// inventory item.
		return droppedLoot.isTransitionToInventoryItem();
	}
	
	public int getMaxRespawnTime() {
		return maxRespawnTime;
	}

	public void setMaxRespawnTime(int maxRespawnTime) {
		this.maxRespawnTime = maxRespawnTime;
	}

	public int getCurrentRespawnTime() {
		return currentRespawnTime;
	}

	public void setCurrentRespawnTime(int currentRespawnTime) {
		this.currentRespawnTime = currentRespawnTime;
	}
	
	public Set<Integer> getOccupiedChunks() {
		return occupiedChunks;
	}
	
	public JSONObject getUserDefinedData() {
		return userDefinedData;
	}
	
	/**
	 * Stores the JSON and, outside no-state mode, rebuilds every slot array the definition calls
	 * for. The arrays are sized from the definition, then filled by resolving the stored item
	 * instance ids through the world item cache. Null entries stay empty.
	 */
	public void setUserDefinedData(JSONObject userDefinedData) {
		this.userDefinedData = userDefinedData;
		
		// In no-state mode only the JSON is kept, and the slot arrays keep whatever they held
		// before.
		if(WorldGenerator.isNoState()) {
			return;
		}
		
		try {
			if(getItemDef().isContainer()) {
				// A fresh array is allocated even without stored ids, so a container always has
				// its full slot count after this call.
				containerContents = new ItemInstance[getItemDef().getContainerSize()];
				if(getUserDefinedData().has("items")) {
					JSONArray chestStuff = getUserDefinedData().getJSONArray("items");
					
					// If a stored array is longer than the slot count, the index write throws and
					// the outer catch stops the kinds that come after it.
					for(int i=0;i<chestStuff.length();++i) {
						if(!chestStuff.isNull(i)) {
							containerContents[i] = State.instance().getWorld().getItemCache().getItemInstance(chestStuff.getLong(i));
						}
					}
				}
			}

			if(getItemDef().isCraftingStation()) {
				// Crafting stations always get 25 slots, whatever the definition says; toBytes
				// uses the same fixed size.
				craftingContents = new ItemInstance[25];
				if(getUserDefinedData().has("crafting")) {
					JSONArray chestStuff = getUserDefinedData().getJSONArray("crafting");
					
					for(int i=0;i<chestStuff.length();++i) {
						if(!chestStuff.isNull(i)) {
							craftingContents[i] = State.instance().getWorld().getItemCache().getItemInstance(chestStuff.getLong(i));
						}
					}
				}
			}
			
			if(getItemDef().getConduitEnergyInSize() > 0) {
				conduitEnergyInContents = new ItemInstance[getItemDef().getConduitEnergyInSize()];
				if(getUserDefinedData().has("conduitEnergyInContents")) {
					JSONArray chestStuff = getUserDefinedData().getJSONArray("conduitEnergyInContents");
					
					for(int i=0;i<chestStuff.length();++i) {
						if(!chestStuff.isNull(i)) {
							conduitEnergyInContents[i] = State.instance().getWorld().getItemCache().getItemInstance(chestStuff.getLong(i));
						}
					}
				}
			}

			if(getItemDef().getConduitEnergyOutSize() > 0) {
				conduitEnergyOutContents = new ItemInstance[getItemDef().getConduitEnergyOutSize()];
				if(getUserDefinedData().has("conduitEnergyOutContents")) {
					JSONArray chestStuff = getUserDefinedData().getJSONArray("conduitEnergyOutContents");
					
					for(int i=0;i<chestStuff.length();++i) {
						if(!chestStuff.isNull(i)) {
							conduitEnergyOutContents[i] = State.instance().getWorld().getItemCache().getItemInstance(chestStuff.getLong(i));
						}
					}
				}
			}

			if(getItemDef().getConduitMatterInSize() > 0) {
				conduitMatterInContents = new ItemInstance[getItemDef().getConduitMatterInSize()];
				if(getUserDefinedData().has("conduitMatterInContents")) {
					JSONArray chestStuff = getUserDefinedData().getJSONArray("conduitMatterInContents");
					
					for(int i=0;i<chestStuff.length();++i) {
						if(!chestStuff.isNull(i)) {
							conduitMatterInContents[i] = State.instance().getWorld().getItemCache().getItemInstance(chestStuff.getLong(i));
						}
					}
				}
			}

			if(getItemDef().getConduitMatterOutSize() > 0) {
				conduitMatterOutContents = new ItemInstance[getItemDef().getConduitMatterOutSize()];
				if(getUserDefinedData().has("conduitMatterOutContents")) {
					JSONArray chestStuff = getUserDefinedData().getJSONArray("conduitMatterOutContents");
					
					for(int i=0;i<chestStuff.length();++i) {
						if(!chestStuff.isNull(i)) {
							conduitMatterOutContents[i] = State.instance().getWorld().getItemCache().getItemInstance(chestStuff.getLong(i));
						}
					}
				}
			}

			if(getItemDef().getConduitInformationInSize() > 0) {
				conduitInformationInContents = new ItemInstance[getItemDef().getConduitInformationInSize()];
				if(getUserDefinedData().has("conduitInformationInContents")) {
					JSONArray chestStuff = getUserDefinedData().getJSONArray("conduitInformationInContents");
					
					for(int i=0;i<chestStuff.length();++i) {
						if(!chestStuff.isNull(i)) {
							conduitInformationInContents[i] = State.instance().getWorld().getItemCache().getItemInstance(chestStuff.getLong(i));
						}
					}
				}
			}

			if(getItemDef().getConduitInformationOutSize() > 0) {
				conduitInformationOutContents = new ItemInstance[getItemDef().getConduitInformationOutSize()];
				if(getUserDefinedData().has("conduitInformationOutContents")) {
					JSONArray chestStuff = getUserDefinedData().getJSONArray("conduitInformationOutContents");
					
					for(int i=0;i<chestStuff.length();++i) {
						if(!chestStuff.isNull(i)) {
							conduitInformationOutContents[i] = State.instance().getWorld().getItemCache().getItemInstance(chestStuff.getLong(i));
						}
					}
				}
			}
			
			// The key is read only for keyed definitions with a non-null "keySlot"; otherwise
			// keyItem keeps its previous value.
			if(getItemDef().isKeyed() && getUserDefinedData().has("keySlot") && !getUserDefinedData().isNull("keySlot")) {
				keyItem = State.instance().getWorld().getItemCache().getItemInstance(getUserDefinedData().getLong("keySlot"));
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Before an item definition exists, the point is only stored. After that, the stored point is
	 * updated in place with wrapped coordinates, and chunk membership is rebuilt from scratch for
	 * the whole footprint, plus any instance-trigger tile.
	 */
	@Override
	public void setLocation(Point location) {
		if(itemDef == null) {
			super.setLocation(location);
			return;
		}
		
		try {
			Terrain terrain = WorldGenerator.getTerrain(instanceId);
			Dimension d = new Dimension(itemDef.getProps().getJSONObject("dimensions"));
		
			// The existing point object is changed rather than replaced, so other code holding it
			// sees the new position.
			getLocation().setX(FastMath.wrap(location.getX(), terrain.getSize()));
			getLocation().setY(FastMath.wrap(location.getY(), terrain.getSize()));
			
			// References in the old chunks are removed by itemInstanceId, so that id must be set
			// before the first move; fromJSONObject sets it first.
			for(Iterator i = occupiedChunks.iterator();i.hasNext();) {
				terrain.getChunk(((Integer) i.next()).intValue()).removePlaceableRef(getItemInstanceId());
			}
	
			occupiedChunks.clear();
	
			Chunk c;
			int offset;
			
			// Every tile of the w by h footprint is visited, for example 6 tiles for 3 by 2. Each
			// offset is wrapped separately so a footprint can straddle the terrain edge, and a
			// failed chunk lookup is logged and skipped.
			for(int x=0;x<d.getW();++x) {
				for(int y=0;y<d.getH();++y) {
					offset = terrain.getChunkIdForCoord(FastMath.wrap(location.getX()+x, terrain.getSize()),FastMath.wrap(location.getY()+y, terrain.getSize()));
					try {
						c = terrain.getChunk(offset);
						occupiedChunks.add(Integer.valueOf(offset));
						c.addPlaceableRef(this);
					} catch(Exception e) {
						logger.info("{},{} {}", new Object[] {x, y, offset});
					}
				}
			}

			// Placeables that are not instance triggers stop here; triggers also register the
			// chunk of their trigger tile.
			if(!InstanceTransitionPlayerTrigger.isInstanceTrigger(this)) {
				return;
			}
			
			JSONObject instanceTrigger = InstanceTransitionPlayerTrigger.getInstanceTriggerDef(this);
			Point p = new Point(instanceTrigger.getJSONObject("triggerTile"));

			// The trigger tile is stored relative to the placeable's location, so it is offset by
			// the already wrapped position.
			p = p.addPoint(getLocation());
			
			offset = terrain.getChunkIdForCoord(FastMath.wrap(p.getX(), terrain.getSize()), FastMath.wrap(p.getY(), terrain.getSize()));
			try {
				c = terrain.getChunk(offset);
				occupiedChunks.add(Integer.valueOf(offset));
				c.addPlaceableRef(this);
			} catch(Exception e) {
				logger.info("{},{} {}", new Object[] {FastMath.wrap(p.getX(), terrain.getSize()), FastMath.wrap(p.getY(), terrain.getSize()), offset});
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Restores a saved placeable; the order matters because each step depends on earlier ones.
	 */
	@Override
	public void fromJSONObject(JSONObject jsonObject) {
		// Set first because setLocation removes chunk references by this id.
		setItemInstanceId(jsonObject.getLong("itemInstanceId"));
		
		// loading is true, so the first state application skips broadcasts and chunk refreshes,
		// and "placedState" is preferred for the initial state.
		setItemDef(State.instance().getWorld().getItemDefinitions().getItemDef(jsonObject.getString("itemDef")), true);
		
		// Runs after the definition is set, so the footprint is registered in the terrain chunks.
		setLocation(new Point(jsonObject.getJSONObject("location")));
		
		setPlacer(jsonObject.has("placer")?jsonObject.getString("placer"):"");

		setCrafter(jsonObject.has("crafter")?jsonObject.getString("crafter"):"");

		// Each numeric field is overwritten only when present and not null, and otherwise keeps
		// what setItemDef produced.
		if(!jsonObject.isNull("maxRespawnTime")) {
			setMaxRespawnTime(jsonObject.getInt("maxRespawnTime"));
		}

		if(!jsonObject.isNull("maxDurability")) {
			setMaxDurability(jsonObject.getInt("maxDurability"));
		}

		if(!jsonObject.isNull("currentRespawnTime")) {
			setCurrentRespawnTime(jsonObject.getInt("currentRespawnTime"));
		}

		if(!jsonObject.isNull("currentDurability")) {
			setCurrentDurability(jsonObject.getInt("currentDurability"));
		}
		
		if(!jsonObject.isNull("lightingEnabled")) {
			setLightingEnabled(jsonObject.getBoolean("lightingEnabled"));
		}
		
		// Rebuilds the slot arrays from the saved ids; a saved prefix is assigned directly so it
		// does not set stateChanged.
		if(!jsonObject.isNull("userDefinedData")) {
			setUserDefinedData(jsonObject.getJSONObject("userDefinedData"));
			if(getUserDefinedData().has("statePrefix")) {
				this.statePrefix = getUserDefinedData().getString("statePrefix");
			}
		}
		
		// A non-seasonal item gets "" here through setStatePrefix; a seasonal one keeps the prefix
		// it stored, or else the current season's.
		if(itemDef.isSeasonal() && statePrefix==null) {
			setStatePrefix(WorldGenerator.getEnvironment().getItemStatePrefixForSeason(WorldGenerator.getEnvironment().getCalendar().getSeason()));
		} else if(!itemDef.isSeasonal()) {
			setStatePrefix("");
		}
		
		// The saved value is the base state, because toJSONObject stores currentBaseState; without
		// it the placed or main default is used.
		if(jsonObject.isNull("currentState")) {
			if(itemDef.getProps().has("placedState")) {
				setCurrentState(itemDef.getProps().getString("placedState"), true);
			} else {
				setCurrentState(itemDef.getProps().getString("mainState"), true);
			}
		} else {
			setCurrentState(jsonObject.getString("currentState"), true);
		}
		
		// The arc handler is initialised last, once state, location and user data are all in
		// place.
		if(getArcHandler() != null) {
			getArcHandler().init(this);
		}
	}

	/**
	 * Produces the persisted form read back by fromJSONObject; the prefix travels inside
	 * userDefinedData, not in "currentState".
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("itemDef", itemDef.getItemId());
		jsonObject.put("itemInstanceId", itemInstanceId);
		jsonObject.put("location", getLocation().toJSONObject());
		jsonObject.put("maxRespawnTime", maxRespawnTime);
		jsonObject.put("currentRespawnTime", currentRespawnTime);
		jsonObject.put("maxDurability", maxDurability);
		jsonObject.put("currentDurability", currentDurability);
		jsonObject.put("currentState", currentBaseState);
		jsonObject.put("placer", placer);
		jsonObject.put("userDefinedData",userDefinedData);
		jsonObject.put("lightingEnabled", lightingEnabled);
		
		// An empty crafter is left out, and fromJSONObject turns a missing one back into "".
		if(crafter != null && !"".equals(crafter)) {
			jsonObject.put("crafter", crafter);
		}
		
		return jsonObject;
	}
	
	/**
	 * Writes a fixed field order that the reading side must mirror: id, definition, placer,
	 * position, lighting, base state, durability, crafter and user data, then one section per
	 * inventory kind the definition has, in the same order setUserDefinedData builds them. On any
	 * exception it logs and returns null.
	 */
	@Override
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			EnhancedDataOutputStream edos = new EnhancedDataOutputStream(baos);
			
			// The item instance id is written as a double, and the coordinates below as 16-bit
			// shorts.
			edos.writeDouble(itemInstanceId);
			edos.writeUTF(itemDef.getItemId());
			edos.writeUTF(placer==null?"":placer);
			edos.writeShort(getLocation().getX());
			edos.writeShort(getLocation().getY());
			edos.writeBoolean(isLightingEnabled());
			edos.writeUTF(currentBaseState);
			edos.writeInt(maxDurability);
			edos.writeInt(currentDurability);
			edos.writeUTF(crafter==null?"":crafter);
			edos.writeLargeUTF(userDefinedData==null?"":userDefinedData.toString());
			
			if(getItemDef().isContainer()) {
				// A missing array is filled with an empty one of the definition's size, so the
				// reader always receives the expected slot count for each kind present.
				if(containerContents == null) {
					containerContents = new ItemInstance[getItemDef().getContainerSize()];
				}
				
				CharacterSerializer.writeInventoryBytes(edos, containerContents);
			}

			if(getItemDef().isCraftingStation()) {
				if(craftingContents == null) {
					craftingContents = new ItemInstance[25];
				}
				
				CharacterSerializer.writeInventoryBytes(edos, craftingContents);
			}
			
			if(getItemDef().getConduitEnergyInSize() > 0) {
				if(conduitEnergyInContents == null) {
					conduitEnergyInContents = new ItemInstance[getItemDef().getConduitEnergyInSize()];
				}
				
				CharacterSerializer.writeInventoryBytes(edos, conduitEnergyInContents);
			}

			if(getItemDef().getConduitEnergyOutSize() > 0) {
				if(conduitEnergyOutContents == null) {
					conduitEnergyOutContents = new ItemInstance[getItemDef().getConduitEnergyOutSize()];
				}
				
				CharacterSerializer.writeInventoryBytes(edos, conduitEnergyOutContents);
			}

			if(getItemDef().getConduitMatterInSize() > 0) {
				if(conduitMatterInContents == null) {
					conduitMatterInContents = new ItemInstance[getItemDef().getConduitMatterInSize()];
				}
				
				CharacterSerializer.writeInventoryBytes(edos, conduitMatterInContents);
			}

			if(getItemDef().getConduitMatterOutSize() > 0) {
				if(conduitMatterOutContents == null) {
					conduitMatterOutContents = new ItemInstance[getItemDef().getConduitMatterOutSize()];
				}
				
				CharacterSerializer.writeInventoryBytes(edos, conduitMatterOutContents);
			}
			
			if(getItemDef().getConduitInformationInSize() > 0) {
				if(conduitInformationInContents == null) {
					conduitInformationInContents = new ItemInstance[getItemDef().getConduitInformationInSize()];
				}
				
				CharacterSerializer.writeInventoryBytes(edos, conduitInformationInContents);
			}

			if(getItemDef().getConduitInformationOutSize() > 0) {
				if(conduitInformationOutContents == null) {
					conduitInformationOutContents = new ItemInstance[getItemDef().getConduitInformationOutSize()];
				}
				
				CharacterSerializer.writeInventoryBytes(edos, conduitInformationOutContents);
			}

			// A keyed definition always writes one key entry, which may be null.
			if(getItemDef().isKeyed()) {
				CharacterSerializer.writeInventoryBytes(edos, keyItem);
			}
			
			return baos.toByteArray();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		
		return null;
	}
	
	public boolean hasKey() {
		return (keyItem != null);
	}
	
	public ItemInstance getKey() {
		return keyItem;
	}
	
	// Inventory types: 4 crafting, 5 container, 6 key, 8/9 energy in/out, 10/11 matter in/out, 12/13 information in/out
	public int getInventoryLength(int inventoryType) {
		// Returns 0 for an unknown type or for an array that has not been built, so callers
		// scanning by length simply see no slots.
		if(inventoryType == Character.CONTAINER_BLOCK && containerContents != null) {
			return containerContents.length;
		} else if(inventoryType == Character.CRAFTING_BLOCK && craftingContents != null) {
			return craftingContents.length;
		} else if(inventoryType == Character.CONDUIT_ENERGY_IN_BLOCK && conduitEnergyInContents != null) {
			return conduitEnergyInContents.length;
		} else if(inventoryType == Character.CONDUIT_ENERGY_OUT_BLOCK && conduitEnergyOutContents != null) {
			return conduitEnergyOutContents.length;
		} else if(inventoryType == Character.CONDUIT_MATTER_IN_BLOCK && conduitMatterInContents != null) {
			return conduitMatterInContents.length;
		} else if(inventoryType == Character.CONDUIT_MATTER_OUT_BLOCK && conduitMatterOutContents != null) {
			return conduitMatterOutContents.length;
		} else if(inventoryType == Character.CONDUIT_INFORMATION_IN_BLOCK && conduitInformationInContents != null) {
			return conduitInformationInContents.length;
		} else if(inventoryType == Character.CONDUIT_INFORMATION_OUT_BLOCK && conduitInformationOutContents != null) {
			return conduitInformationOutContents.length;
		} else if(inventoryType == Character.ACCESS_CONTROL_KEY_BLOCK && itemDef.isKeyed()) {
				return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The index is range-checked against the array of the requested kind; the key slot ignores the
	 * index and returns keyItem.
	 */
	public ItemInstance getInventoryItem(int index, int inventoryType) {
		if(inventoryType == Character.CONTAINER_BLOCK && index >= 0 && index < containerContents.length) {
			return containerContents[index];
		} else if(inventoryType == Character.CRAFTING_BLOCK && index >= 0 && index < craftingContents.length) {
			return craftingContents[index];
		} else if(inventoryType == Character.CONDUIT_ENERGY_IN_BLOCK && index >= 0 && index < conduitEnergyInContents.length) {
			return conduitEnergyInContents[index];
		} else if(inventoryType == Character.CONDUIT_ENERGY_OUT_BLOCK && index >= 0 && index < conduitEnergyOutContents.length) {
			return conduitEnergyOutContents[index];
		} else if(inventoryType == Character.CONDUIT_MATTER_IN_BLOCK && index >= 0 && index < conduitMatterInContents.length) {
			return conduitMatterInContents[index];
		} else if(inventoryType == Character.CONDUIT_MATTER_OUT_BLOCK && index >= 0 && index < conduitMatterOutContents.length) {
			return conduitMatterOutContents[index];
		} else if(inventoryType == Character.CONDUIT_INFORMATION_IN_BLOCK && index >= 0 && index < conduitInformationInContents.length) {
			return conduitInformationInContents[index];
		} else if(inventoryType == Character.CONDUIT_INFORMATION_OUT_BLOCK && index >= 0 && index < conduitInformationOutContents.length) {
			return conduitInformationOutContents[index];
		} else if(inventoryType == Character.ACCESS_CONTROL_KEY_BLOCK) {
			return keyItem;
		} else {
			return null;
		}
	}
	
	/**
	 * Puts an item, or null to clear, into one slot and mirrors its id into the matching user data
	 * array, so that toJSONObject and setUserDefinedData stay in step. Any exception is swallowed.
	 */
	public void setInventory(int index, int inventoryType, ItemInstance itemInstance) {
		try {
			if(inventoryType == Character.CONTAINER_BLOCK && index >= 0 && index < containerContents.length) {
				containerContents[index] = itemInstance;
				// If the JSON array does not exist yet, it is built from every slot; otherwise
				// only the changed index is written.
				if(!userDefinedData.has("items")) {
					userDefinedData.put("items", new JSONArray());
					for(int i=0;i<containerContents.length;++i) {
						userDefinedData.getJSONArray("items").put(i, containerContents[i]==null?null:containerContents[i].getItemInstanceId());					
					}
				} else {
					userDefinedData.getJSONArray("items").put(index, itemInstance==null?null:itemInstance.getItemInstanceId());
				}
				
				// Containers with a contents renderer get fresh foreground and background overlays
				// stored as data URLs, a null image removes its key, and a user-data update
				// command is queued.
				if(contentsRenderer != null) {
					BufferedImage foreground = contentsRenderer.getForegroundContentsImage(this);
					BufferedImage background = contentsRenderer.getBackgroundContentsImage(this);
					
					if(foreground != null) {
						userDefinedData.put("foregroundContentsOverlay", FileUtils.imageToDataURL(foreground));
					} else {
						userDefinedData.remove("foregroundContentsOverlay");
					}
					
					if(background != null) {
						userDefinedData.put("backgroundContentsOverlay", FileUtils.imageToDataURL(background));
					} else {
						userDefinedData.remove("backgroundContentsOverlay");
					}
					
					try {
						CommandProperties cmdProps = new CommandProperties();
						cmdProps.setPlaceableItemInstance("placeableItemInstance", this);
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.USER.DEFINED.DATA.UPDATED", cmdProps);
					} catch (CommandNotSupportedException e) {
					} catch (IsNotServerInvokedCommand e) {
					}				
				}
			} else if(inventoryType == Character.CRAFTING_BLOCK && index >= 0 && index < craftingContents.length) {
				craftingContents[index] = itemInstance;
				
				if(!userDefinedData.has("crafting")) {
					userDefinedData.put("crafting", new JSONArray());
					for(int i=0;i<craftingContents.length;++i) {
						userDefinedData.getJSONArray("crafting").put(i, craftingContents[i]==null?null:craftingContents[i].getItemInstanceId());					
					}
				} else {
					userDefinedData.getJSONArray("crafting").put(index, itemInstance==null?null:itemInstance.getItemInstanceId());
				}
			} else if(inventoryType == Character.CONDUIT_ENERGY_IN_BLOCK && index >= 0 && index < conduitEnergyInContents.length) {
				conduitEnergyInContents[index] = itemInstance;
				
				if(!userDefinedData.has("conduitEnergyInContents")) {
					userDefinedData.put("conduitEnergyInContents", new JSONArray());
					for(int i=0;i<conduitEnergyInContents.length;++i) {
						userDefinedData.getJSONArray("conduitEnergyInContents").put(i, conduitEnergyInContents[i]==null?null:conduitEnergyInContents[i].getItemInstanceId());					
					}
				} else {
					userDefinedData.getJSONArray("conduitEnergyInContents").put(index, itemInstance==null?null:itemInstance.getItemInstanceId());
				}

				// Each conduit change is reported to the arc handler with the slot kind and index.
				arcHandler.conduitStateUpdated(inventoryType, index);
			} else if(inventoryType == Character.CONDUIT_ENERGY_OUT_BLOCK && index >= 0 && index < conduitEnergyOutContents.length) {
				conduitEnergyOutContents[index] = itemInstance;
				
				if(!userDefinedData.has("conduitEnergyOutContents")) {
					userDefinedData.put("conduitEnergyOutContents", new JSONArray());
					for(int i=0;i<conduitEnergyOutContents.length;++i) {
						userDefinedData.getJSONArray("conduitEnergyOutContents").put(i, conduitEnergyOutContents[i]==null?null:conduitEnergyOutContents[i].getItemInstanceId());					
					}
				} else {
					userDefinedData.getJSONArray("conduitEnergyOutContents").put(index, itemInstance==null?null:itemInstance.getItemInstanceId());
				}

				arcHandler.conduitStateUpdated(inventoryType, index);
			} else if(inventoryType == Character.CONDUIT_MATTER_IN_BLOCK && index >= 0 && index < conduitMatterInContents.length) {
				conduitMatterInContents[index] = itemInstance;
				
				if(!userDefinedData.has("conduitMatterInContents")) {
					userDefinedData.put("conduitMatterInContents", new JSONArray());
					for(int i=0;i<conduitMatterInContents.length;++i) {
						userDefinedData.getJSONArray("conduitMatterInContents").put(i, conduitMatterInContents[i]==null?null:conduitMatterInContents[i].getItemInstanceId());					
					}
				} else {
					userDefinedData.getJSONArray("conduitMatterInContents").put(index, itemInstance==null?null:itemInstance.getItemInstanceId());
				}

				arcHandler.conduitStateUpdated(inventoryType, index);
			} else if(inventoryType == Character.CONDUIT_MATTER_OUT_BLOCK && index >= 0 && index < conduitMatterOutContents.length) {
				conduitMatterOutContents[index] = itemInstance;

				if(!userDefinedData.has("conduitMatterOutContents")) {
					userDefinedData.put("conduitMatterOutContents", new JSONArray());
					for(int i=0;i<conduitMatterOutContents.length;++i) {
						userDefinedData.getJSONArray("conduitMatterOutContents").put(i, conduitMatterOutContents[i]==null?null:conduitMatterOutContents[i].getItemInstanceId());					
					}
				} else {
					userDefinedData.getJSONArray("conduitMatterOutContents").put(index, itemInstance==null?null:itemInstance.getItemInstanceId());
				}

				arcHandler.conduitStateUpdated(inventoryType, index);
			} else if(inventoryType == Character.CONDUIT_INFORMATION_IN_BLOCK && index >= 0 && index < conduitInformationInContents.length) {
				conduitInformationInContents[index] = itemInstance;
				
				if(!userDefinedData.has("conduitInformationInContents")) {
					userDefinedData.put("conduitInformationInContents", new JSONArray());
					for(int i=0;i<conduitInformationInContents.length;++i) {
						userDefinedData.getJSONArray("conduitInformationInContents").put(i, conduitInformationInContents[i]==null?null:conduitInformationInContents[i].getItemInstanceId());					
					}
				} else {
					userDefinedData.getJSONArray("conduitInformationInContents").put(index, itemInstance==null?null:itemInstance.getItemInstanceId());
				}

				arcHandler.conduitStateUpdated(inventoryType, index);
			} else if(inventoryType == Character.CONDUIT_INFORMATION_OUT_BLOCK && index >= 0 && index < conduitInformationOutContents.length) {
				conduitInformationOutContents[index] = itemInstance;

				if(!userDefinedData.has("conduitInformationOutContents")) {
					userDefinedData.put("conduitInformationOutContents", new JSONArray());
					for(int i=0;i<conduitInformationOutContents.length;++i) {
						userDefinedData.getJSONArray("conduitInformationOutContents").put(i, conduitInformationOutContents[i]==null?null:conduitInformationOutContents[i].getItemInstanceId());					
					}
				} else {
					userDefinedData.getJSONArray("conduitInformationOutContents").put(index, itemInstance==null?null:itemInstance.getItemInstanceId());
				}

				arcHandler.conduitStateUpdated(inventoryType, index);
			} else if(inventoryType == Character.ACCESS_CONTROL_KEY_BLOCK && (itemInstance == null || "KEY".equals(itemInstance.getItemDef().getItemType()))) {
				keyItem = itemInstance;
				userDefinedData.put("keySlot", itemInstance==null?null:itemInstance.getItemInstanceId());
			}
			
			// After the change, the placed item's lifecycle handler is told its new location in
			// this placeable.
			if(itemInstance != null) {
				itemInstance.getItemDef().getItemLifecycleHandler().itemMoved(itemInstance, new ItemLocation(this, inventoryType, index));
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Requires a non-null character who passes canAccess. With a non-null action on a placeable
	 * owned by someone else, it also requires the action to be listed in the current state's
	 * "allowAccessRestriction". A null action leaves the access check alone to decide.
	 */
	public boolean canModify(String action, Character character) {
		boolean can = (character != null && canAccess(character));
		
		if(can) {
			// The placer check does not apply here to the owner or to an unowned placeable.
			if(action != null && !character.getName().equals(getPlacer()) && !"".equals(getPlacer()) && getPlacer() != null) {
				can = false;

				// Example: with ["open"] listed, a non-owner with access may "open" but not
				// perform any other action.
				if(getCurrentStateDefinition().has("allowAccessRestriction")) {
					try {
						JSONArray arr = getCurrentStateDefinition().getJSONArray("allowAccessRestriction");
						
						for(int i=0;i<arr.length();++i) {
							if(action.equals(arr.getString(i))) {
								can = true;
								break;
							}
						}
					} catch(Exception e) {
					}
				}
			}
		}
		
		return can;
	}
	
	/**
	 * Unowned placeables are open to everyone. For keyed ones an access handler decides, and
	 * otherwise only the character whose name equals the placer gets in.
	 */
	public boolean canAccess(Character character) {
		if(!hasPlacer()) {
			return true;
		}
		
		if(getItemDef().isKeyed()) {
			String handlerClazz = null;
			
			BaseAccessHandler handler = null;
			
			// With no key inserted the world's default handler class is used; otherwise the key
			// definition's "accessHandler" is used.
			if(keyItem == null) {
				handlerClazz = State.instance().getWorld().getDefaultAccessHandler();
			} else {
				try {
					handlerClazz = keyItem.getItemDef().getProps().getString("accessHandler");
				} catch(JSONException e) {
				}
			}
			
			// A new handler is created on each call; if it cannot be created, for example because
			// the class name is null, the placer name check below decides.
			try {
				handler = (BaseAccessHandler) PlaceableItemInstance.class.getClassLoader().loadClass(handlerClazz).newInstance();
			} catch(Exception e) {
				
			}
			
			if(handler != null) {
				return handler.canAccess(character, this);
			}
		}
		
		return (character.getName().equals(getPlacer()));
	}
	
	/**
	 * Scans from the last slot down when reverse is true, and otherwise from the first; it returns
	 * null when no slot is empty or the kind has no slots.
	 */
	public InventorySlot firstEmptySlot(int inventoryType, boolean reverse) {
		if(reverse) {
			for(int j = getInventoryLength(inventoryType) - 1; j >= 0; --j) {
				if(getInventoryItem(j, inventoryType) == null) {
					return new InventorySlot(j, inventoryType);
				}
			}
		} else {
			for(int j = 0; j < getInventoryLength(inventoryType); ++j) {
				if(getInventoryItem(j, inventoryType) == null) {
					return new InventorySlot(j, inventoryType);
				}
			}
		}

		return null;
	}

	/**
	 * Never returns null: the result is (-1, -1) when the item cannot go in or no slot fits.
	 */
	private InventorySlot findFirstSlotForItem(Item item, int amount, int containerType) {
		int idx = -1, containerTypeBuffer = -1;
		
		ItemInstance itemInstance = null;

		// Edit-mode, non-instanced and placeable items are never put into these slots.
		if(item.isEditModeOnly() || item.isNonInstanced() || item.isPlaceable()) {
			idx = -1;
			containerTypeBuffer = -1;
		} else {
			OUTTER : for(int j=0;j<getInventoryLength(containerType);++j) {
				if((itemInstance = getInventoryItem(j, containerType)) != null) {
					// The first pass looks for the same definition object with room. A combined
					// size of at most 64 fits, so 60 + 4 is accepted but 60 + 5 is not.
					if(item.isStackable() && itemInstance.getItemDef() == item && ((amount + itemInstance.getStackSize()) <= 64)) {
						idx = j;
						containerTypeBuffer = containerType;
						break OUTTER;
					}
				}
			}

			// Only when no stack can take the amount does the second pass take the first empty
			// slot.
			if(idx == -1) {
				OUTTER : for(int j=0;j<getInventoryLength(containerType);++j) {
					if((itemInstance = getInventoryItem(j, containerType)) == null) {
						idx = j;
						containerTypeBuffer = containerType;
						break OUTTER;
					}
				}
			}
		}
		
		return new InventorySlot(idx, containerTypeBuffer);
	}
	
	/**
	 * Uses container slots (type 5 in getInventoryLength's table); the crafting variant below uses
	 * type 4.
	 */
	public InventorySlot findAvailableContainerSlotForItem(Item item, int amount) {
		return findFirstSlotForItem(item, amount, 5);
	}

	public InventorySlot findAvailableCraftingSlotForItem(Item item, int amount) {
		return findFirstSlotForItem(item, amount, 4);
	}
	
	public boolean isLightingEnabled() {
		return lightingEnabled;
	}
	
	/**
	 * Queues the lighting command only on a change. Because the field starts true, loading a saved
	 * false value through fromJSONObject also queues it.
	 */
	public void setLightingEnabled(boolean lightingEnabled) {
		if(this.lightingEnabled != lightingEnabled) {
			this.lightingEnabled = lightingEnabled;
			
			try {
				CommandProperties cmdProps = new CommandProperties();
				cmdProps.setPlaceableItemInstance("placeable", this);
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.SET.LIGHTING.STATE", cmdProps);
			} catch (CommandNotSupportedException e) {
			} catch (IsNotServerInvokedCommand e) {
			}
		}
	}

	public boolean isEphemeral() {
		return itemDef.isEphemeral();
	}
	
	/**
	 * Phasing is entirely defined by the definition's strategy; phase does nothing without one,
	 * and getPhasedState returns null.
	 */
	public boolean isPhased() {
		return itemDef.getPhasingStrategy() != null;
	}
	
	public void phase(PlayerCharacter pc) {
		if(isPhased()) {
			itemDef.getPhasingStrategy().phase(pc, this);
		}
	}
	
	public PhasingState getPhasedState(PlayerCharacter pc) {
		if(isPhased()) {
			return itemDef.getPhasingStrategy().getPhasingState(pc, this);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null when there is no user data, no "linkedPlaceables" entry, or the entry cannot be
	 * read as an array.
	 */
	public JSONArray getLinkedPlaceables() {
		try {
			if(getUserDefinedData() == null || !getUserDefinedData().has("linkedPlaceables")) {
				return null;
			} else {
				return getUserDefinedData().getJSONArray("linkedPlaceables");
			}
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Scans container slots only and expects them to have been built; it matches by definition
	 * object identity, while hasEnoughOfItem matches by item id.
	 */
	public List findAllSlotsWithItem(Item item) {
		List slots = new ArrayList();
		
		ItemInstance itemInstance = null;

		for(int j=0;j<containerContents.length;++j) {
			if((itemInstance = getInventoryItem(j, 5)) != null) {
				if(itemInstance.getItemDef() == item) {
					slots.add(new InventorySlot(j, 5));
				}
			}
		}
		
		return slots;
	}
	
	/**
	 * Counts stack sizes for stackable items and one for each unstackable instance, stopping as
	 * soon as the total reaches amount. For example, needing 10 from stacks of 6 and 5 succeeds at
	 * the second stack.
	 */
	public boolean hasEnoughOfItem(Item item, int amount) {
		int total = 0;
		
		ItemInstance itemInstance = null;

		for(int j=0;j<containerContents.length;++j) {
			if((itemInstance = getInventoryItem(j, 5)) != null) {
				if(itemInstance.getItemDef().getItemId().equals(item.getItemId())) {
					total += item.isStackable()?itemInstance.getStackSize():1;
					
					if(total >= amount) {						
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public Point impassablePointForIndex(int i) {
		return impassablePointForIndex(i, null);
	}
	
	/**
	 * Reuses the given point when one is passed, so a caller can avoid allocating a point on each
	 * call.
	 */
	public Point impassablePointForIndex(int i, Point p) {
		if(p == null) {
			p = new Point(0,0);
		}
		
		// Treats the index as row-major over the footprint width: y is the row and x the
		// remainder. For width 4 and index 9, y = 2 and x = round(0.25 × 4) = 1.
		p.setY(i/getDimensions().w);
		p.setX(Math.round(((float)i/getDimensions().w - p.getY())*getDimensions().w));
		
		return p;
	}
}
