/*
 * Holds one item definition and converts it between JSON, a compact binary form and typed getters.
 * fromJSONObject fills the fields, defaults absent flags and sizes, and builds handler objects by
 * loading the class names found in the JSON. toJSONObject writes most fields back and leaves out
 * false flags, zero sizes and absent parts, which fromJSONObject restores as defaults. Many
 * getters read nested entries of the props object on each call and return a fixed default when the
 * entry is missing or malformed. An item built from a macro id reports a prefixed id, counts as
 * non-instanced and writes only its ids in binary form.
 */
package net.elvolin.state.item;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.harvester.action.IHarvesterActionHandler;
import net.elvolin.state.item.lifecycle.BaseItemLifecycleHandler;
import net.elvolin.state.item.lifecycle.IItemLifecycleHandler;
import net.elvolin.state.item.phasing.IPhasingStrategy;
import net.elvolin.state.item.placement.DefaultPlacementHandler;
import net.elvolin.state.item.placement.IPlacementHandler;
import net.elvolin.state.item.presence.ActionPresence;
import net.elvolin.state.item.presence.ActionPresenceInstance;
import net.elvolin.state.item.presence.EquipmentPresence;
import net.elvolin.state.item.trigger.player.IPlayerTrigger;
import net.elvolin.util.FastMath;
import net.elvolin.util.audio.AudioDefinition;
import net.elvolin.world.environment.hz.TemperatureSensitivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Item definition, read from and written to JSON and binary form. An item may also stand for a macro.
 */
public class Item implements Comparable, JSONObjectSerializable, ToBinary {
	public final static String ITEM_PAIR_ID_KEY = "net.elvolin.next.item.pair.id";
	
	/**
	 * Maps a phasing strategy class name to the one instance created for it. Because the map is
	 * static, every Item that names the same class shares that instance, and the class is loaded
	 * and instantiated only once.
	 */
	private final static HashMap phasingStrategyCache = new HashMap();
	
	private final static Logger logger = LoggerFactory.getLogger(Item.class);
	
	public final static int ITEM_USE_TOOL   = 0;
	public final static int ITEM_USE_WEAPON = 1;
	
	public final static int MAX_STACK_SIZE = 64;
	
	// Item Definitions
	
	private String                    name;
	/**
	 * When non-null the item is a macro, and getItemId, isNonInstanced and toBytes all change
	 * behaviour on it. fromJSONObject clears it, so items read from JSON are never macros.
	 */
	private String                    macroId;
	private String                    description;
	private String                    itemId;
	private String                    spriteId;
	private String                    iconId;
	private String                    renderer;
	private EquipmentPresence         equipmentPresence;
	private ActionPresence            actionPresence;
	private String                    action;
	private boolean                   nonInstanced;
	private boolean                   editModeOnly;
	private boolean                   placeable;
	private boolean                   stackable;
	private boolean                   container;
	private boolean                   craftingStation;
	private boolean                   keyed;
	private boolean                   paired;
	private boolean                   conduit;
	private boolean                   arcGenerator;
	private boolean                   arcConsumer;
	private boolean                   informationProvider;
	private boolean                   informationConsumer;
	private boolean                   matterProvider;
	private boolean                   matterConsumer;
	private boolean                   lightsource;
	private int                       containerSize;
	private int                       conduitEnergyInSize;
	private int                       conduitEnergyOutSize;
	private int                       conduitMatterInSize;
	private int                       conduitMatterOutSize;
	private int                       conduitInformationInSize;
	private int                       conduitInformationOutSize;
	private ICurrency                 worth;
	/**
	 * Free-form definition data. The seasonal, crafting, weapon, tool, state, dimension and
	 * lightning lookups read it, and fromJSONObject also derives the harvester handler and both
	 * weather sensitivities from it.
	 */
	private JSONObject                props;
	/**
	 * Runs parallel with targetEffectInitData: entry i of each array describes the same effect,
	 * and both arrays have the same length.
	 */
	private	String[]                  targetEffectClasses;
	private JSONObject[]              targetEffectInitData;
	private AudioDefinition           soundEffect;
	/**
	 * The class name the trigger was loaded from, kept so toJSONObject can write it back. It is
	 * cleared together with playerTrigger when loading fails.
	 */
	private String                    playerTriggerClass;
	private IPlayerTrigger            playerTrigger;
	private IItemLifecycleHandler itemLifecycleHandler;
	private boolean                   visibleByPlacerOnly;
	private IPhasingStrategy          phasingStrategy;
	private IPlacementHandler            placementHandler;
	/**
	 * A value of 1 means not sensitive, and isPrecipitationSensitive tests exactly against 1.
	 */
	private double                    precipitationSensitivity;
	private TemperatureSensitivity    temperatureSensitivity;
	private IHarvesterActionHandler   harvesterActionHandler;
	private boolean                   ephemeral;
	
	/**
	 * Delegates to fromJSONObject, so a JSON object that lacks name, description or itemId makes
	 * construction throw JSONException.
	 */
	public Item(JSONObject obj) {
		fromJSONObject(obj);
	}
	
	/**
	 * Builds a macro item. Only the macro id and a base lifecycle handler are set, and every other
	 * field keeps its Java default of null, false or 0.
	 */
	public Item(String macroId) {
		setMacroId(macroId);
		
		itemLifecycleHandler = new BaseItemLifecycleHandler();
	}
	
	/**
	 * Orders by getItemId, so a macro item sorts by its "MACRO:" prefixed id among the ordinary
	 * ids.
	 */
	public int compareTo(Item i) {
		return getItemId().compareTo(i.getItemId());
	}
	
	public IItemLifecycleHandler getItemLifecycleHandler() {
		return itemLifecycleHandler;
	}
	
	public boolean isVisibleByPlacerOnly() {
		return visibleByPlacerOnly;
	}
	
	public boolean isTemperatureSensitive() {
		return (temperatureSensitivity != null) ? true : false;
	}
	
	public boolean isPrecipitationSensitive() {
		// This is an exact comparison on a double. A props value of 0.5 gives true, while 1.0 or
		// an absent value (reset to 1.0 on load) gives false.
		return (precipitationSensitivity != 1) ? true : false;
	}
	
	public TemperatureSensitivity getTemperatureSensitivity() {
		return temperatureSensitivity;
	}
	
	public double getPrecipitationSensitivity() {
		return precipitationSensitivity;
	}
	
	public boolean isPlayerTriggered() {
		return (playerTrigger != null) ? true : false;
	}
	
	public IPlayerTrigger getPlayerTrigger() {
		return playerTrigger;
	}
	
	public boolean isMacro() {
		return (macroId != null) ? true : false;
	}
	
	public void setMacroId(String mi) {
		macroId = mi;
	}
	
	public String getMacroId() {
		return macroId;
	}
	
	public boolean isSeasonal() {
		// Only a boolean true under "seasonal" counts. A non-boolean value raises JSONException,
		// which yields false.
		try {
			if(getProps().has("seasonal") && getProps().getBoolean("seasonal"))
				return true;
			return false;
		}
		catch(JSONException e) {
			return false;
		}
	}
	
	public boolean isContainer() {
		return container;
	}
	
	public void setContainer(boolean container) {
		this.container = container;
	}
	
	public boolean isCraftingStation() {
		return craftingStation;
	}
	
	public String getCraftingType() {
		// Returns null for items that are not crafting stations. For stations, any failure, such
		// as a missing craftType or null props, also yields null.
		try {
			if(!isCraftingStation())
				return null;
			
			return getProps().getString("craftType");
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public void setCraftingStation(boolean craftingStation) {
		this.craftingStation = craftingStation;
	}
	
	public boolean isKeyed() {
		return keyed;
	}
	
	public void setKeyed(boolean keyed) {
		this.keyed = keyed;
	}
	
	public boolean isPaired() {
		return paired;
	}
	
	public void setPaired(boolean paired) {
		this.paired = paired;
	}
	
	public boolean isConduit() {
		return conduit;
	}
	
	public void setConduit(boolean conduit) {
		this.conduit = conduit;
	}
	
	public boolean isArcGenerator() {
		return arcGenerator;
	}
	
	public void setArcGenerator(boolean arcGenerator) {
		this.arcGenerator = arcGenerator;
	}
	
	public boolean isArcConsumer() {
		return arcConsumer;
	}
	
	public void setArcConsumer(boolean arcConsumer) {
		this.arcConsumer = arcConsumer;
	}
	
	public boolean isInformationProvider() {
		return informationProvider;
	}
	
	public void setInformationProvider(boolean informationProvider) {
		this.informationProvider = informationProvider;
	}
	
	public boolean isInformationConsumer() {
		return informationConsumer;
	}
	
	public void setInformationConsumer(boolean informationConsumer) {
		this.informationConsumer = informationConsumer;
	}
	
	public boolean isMatterProvider() {
		return matterProvider;
	}
	
	public void setMatterProvider(boolean matterProvider) {
		this.matterProvider = matterProvider;
	}
	
	public boolean isMatterConsumer() {
		return matterConsumer;
	}
	
	public void setMatterConsumer(boolean matterConsumer) {
		this.matterConsumer = matterConsumer;
	}
	
	public boolean isLightsource() {
		return lightsource;
	}
	
	public void setLightsource(boolean lightsource) {
		this.lightsource = lightsource;
	}
	
	public int getContainerSize() {
		return containerSize;
	}
	
	public void setContainerSize(int containerSize) {
		this.containerSize = containerSize;
	}
	
	public int getConduitEnergyInSize() {
		return conduitEnergyInSize;
	}
	
	public void setConduitEnergyInSize(int conduitEnergyInSize) {
		this.conduitEnergyInSize = conduitEnergyInSize;
	}
	
	public int getConduitEnergyOutSize() {
		return conduitEnergyOutSize;
	}
	
	public void setConduitEnergyOutSize(int conduitEnergyOutSize) {
		this.conduitEnergyOutSize = conduitEnergyOutSize;
	}
	
	public int getConduitMatterInSize() {
		return conduitMatterInSize;
	}
	
	public void setConduitMatterInSize(int conduitMatterInSize) {
		this.conduitMatterInSize = conduitMatterInSize;
	}
	
	public int getConduitMatterOutSize() {
		return conduitMatterOutSize;
	}
	
	public void setConduitMatterOutSize(int conduitMatterOutSize) {
		this.conduitMatterOutSize = conduitMatterOutSize;
	}
	
	public int getConduitInformationInSize() {
		return conduitInformationInSize;
	}
	
	public void setConduitInformationInSize(int conduitInformationInSize) {
		this.conduitInformationInSize = conduitInformationInSize;
	}
	
	public int getConduitInformationOutSize() {
		return conduitInformationOutSize;
	}
	
	public void setConduitInformationOutSize(int conduitInformationOutSize) {
		this.conduitInformationOutSize = conduitInformationOutSize;
	}
	
	public boolean isStackable() {
		return stackable;
	}
	
	public void setStackable(boolean stackable) {
		this.stackable = stackable;
	}
	
	public JSONObject getProps() {
		return props;
	}
	
	public void setProps(JSONObject props) {
		this.props = props;
	}
	
	public ICurrency getWorth() {
		return worth;
	}
	
	public void setWorth(ICurrency worth) {
		this.worth = worth;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isNonInstanced() {
		// A macro counts as non-instanced whatever the stored flag says.
		if(isMacro()) {
			return true;
		}
		
		return nonInstanced;
	}

	public void setNonInstanced(boolean nonInstanced) {
		this.nonInstanced = nonInstanced;
	}

	public boolean isEditModeOnly() {
		return editModeOnly;
	}

	public void setEditModeOnly(boolean editModeOnly) {
		this.editModeOnly = editModeOnly;
	}

	public boolean isPlaceable() {
		return placeable;
	}

	public void setPlaceable(boolean placeable) {
		this.placeable = placeable;
	}
	
	public String getItemId() {
		// Example: macroId "heal" gives "MACRO:heal". The stored itemId is ignored while the item
		// is a macro.
		if(isMacro()) {
			return new StringBuilder("MACRO:").append(macroId).toString();
		}
		
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getSpriteId() {
		return spriteId;
	}

	public void setSpriteId(String spriteId) {
		this.spriteId = spriteId;
	}

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		this.iconId = iconId;
	}

	public String getRenderer() {
		return renderer;
	}

	public void setRenderer(String renderer) {
		this.renderer = renderer;
	}
	
	public EquipmentPresence getEquipmentPresence() {
		return equipmentPresence;
	}
	
	public void setEquipmentPresence(EquipmentPresence equipmentPresence) {
		this.equipmentPresence = equipmentPresence;
	}
	
	public boolean hasActionPresenceInstance() {
		// Only checks that an action presence was loaded, not that it holds any instance.
		return (actionPresence != null) ? true : false;
	}
	
	/**
	 * Requires a loaded action presence, that is, hasActionPresenceInstance must be true. The
	 * lookup by name is delegated to that presence.
	 */
	public ActionPresenceInstance getActionPresenceInstance(String name) {
		return actionPresence.getActionPresenceInstance(name);
	}
	
	public void setActionPresence(ActionPresenceInstance inst) {
		actionPresence.setActionPresenceInstance(inst);
	}
	
	public boolean hasTargetEffects() {
		// Relies on the arrays that fromJSONObject always sets, which are empty when the JSON has
		// no targetEffects.
		return (targetEffectClasses.length > 0) ? true : false;
	}
	
	public int getTargetEffectCount() {
		return targetEffectClasses.length;
	}
	
	public String getTargetEffectClass(int index) {
		return targetEffectClasses[index];
	}
	
	public JSONObject getTargetEffectInitData(int index) {
		return targetEffectInitData[index];
	}
	
	public boolean hasSoundEffect() {
		return (soundEffect != null) ? true : false;
	}
	
	public AudioDefinition getSoundEffect() {
		return soundEffect;
	}
	
	public void setSoundEffect(AudioDefinition soundEffect) {
		this.soundEffect = soundEffect;
	}
	
	public boolean isNpcOnly() {
		// Any exception, including a missing key or null props, reads as false.
		try {
			return getProps().getBoolean("npcOnly");
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public int getWeaponStamina() {
		// The weapon getters share one pattern: look up the key in the weapon object and fall back
		// to a default when the object or key is absent or the read fails. Stamina, charge and
		// recharge default to 0, and range defaults to 1.
		try {
			JSONObject   weaponDef = getWeaponDef();
			
			if(weaponDef != null && weaponDef.has("stamina")) {
				return weaponDef.getInt("stamina");
			}
			
			return 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public long getWeaponCharge() {
		try {
			JSONObject   weaponDef = getWeaponDef();
			
			if(weaponDef != null && weaponDef.has("charge")) {
				return weaponDef.getLong("charge");
			}
			
			return 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public long getWeaponRecharge() {
		try {
			JSONObject   weaponDef = getWeaponDef();
			
			if(weaponDef != null && weaponDef.has("recharge")) {
				return weaponDef.getLong("recharge");
			}
			
			return 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public boolean ignoreWeaponMatrices() {
		try {
			JSONObject   weaponDef = getWeaponDef();
			
			if(weaponDef != null && weaponDef.has("ignoreMatrices")) {
				return weaponDef.getBoolean("ignoreMatrices");
			}
			
			return false;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public int getWeaponRange() {
		// Range defaults to 1 rather than 0 when the weapon object or its range key is absent.
		try {
			JSONObject   weaponDef = getWeaponDef();
			
			if(weaponDef != null && weaponDef.has("range")) {
				return weaponDef.getInt("range");
			}
			
			return 1;
		}
		catch(Exception e) {
			return 1;
		}
	}
	
	public int getToolRange() {
		// getToolDef does not catch exceptions itself. The catch here turns its errors, and a null
		// props, into the default range of 1.
		try {
			JSONObject   toolDef = getToolDef();
			
			if(toolDef != null && toolDef.has("range")) {
				return toolDef.getInt("range");
			}
			
			return 1;
		}
		catch(Exception e) {
			return 1;
		}
	}
	
	public String getWeaponReagentItemType() {
		// Requires weapon.reagent to be an object holding a string "type"; anything else gives
		// null.
		try {
			JSONObject   weaponDef = getWeaponDef();
			
			if(weaponDef != null && weaponDef.has("reagent")) {
				JSONObject   reagentDef = weaponDef.getJSONObject("reagent");
				
				return reagentDef.getString("type");
			}
			
			return null;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public int getWeaponReagentItemCount() {
		// When a reagent object is present, FastMath computes the count from the whole object.
		// With no reagent, or on any failure, a count of 1 is returned.
		try {
			JSONObject   weaponDef = getWeaponDef();
			
			if(weaponDef != null && weaponDef.has("reagent")) {
				JSONObject   reagentDef = weaponDef.getJSONObject("reagent");
				
				return FastMath.valueFromRandomDefinition(reagentDef);
			}
			
			return 1;
		}
		catch(Exception e) {
			return 1;
		}
	}
	
	public int getToolStamina() {
		// The tool getters mirror the weapon getters: stamina, charge and recharge default to 0.
		try {
			JSONObject   toolDef = getToolDef();
			
			if(toolDef != null && toolDef.has("stamina")) {
				return toolDef.getInt("stamina");
			}
			
			return 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public long getToolCharge() {
		try {
			JSONObject   toolDef = getToolDef();
			
			if(toolDef != null && toolDef.has("charge")) {
				return toolDef.getLong("charge");
			}
			
			return 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public long getToolRecharge() {
		try {
			JSONObject   toolDef = getToolDef();
			
			if(toolDef != null && toolDef.has("recharge")) {
				return toolDef.getLong("recharge");
			}
			
			return 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public int getRechargeType() {
		// Read directly from props rather than from the weapon or tool object, and defaults to 0.
		try {
			JSONObject   props = getProps();
			
			if(props != null && props.has("rechargeType")) {
				return props.getInt("rechargeType");
			}
			
			return 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public boolean isSpell() {
		// The constant comes first, so a null type (returned when props has none) gives false.
		return "SPELL".equals(getItemType());
	}
	
	public String getItemType() {
		// Each of the four type lookups returns null when props is null, the key is missing or the
		// value is not a string.
		try {
			return getProps().getString("type");
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public String getItemSubType() {
		try {
			return getProps().getString("subType");
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public String getItemSpellType() {
		try {
			return getProps().getString("spellType");
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public String getItemSpellSchool() {
		try {
			return getProps().getString("spellSchool");
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public JSONObject getWeaponDef() {
		// Returns null when props has no weapon entry, when that entry is not an object, or when
		// any read fails.
		try {
			if(!getProps().has("weapon"))
				return null;
			
			return getProps().getJSONObject("weapon");
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public JSONObject getToolDef() {
		// The callers in this class wrap it in try blocks, which catch the errors from a null
		// props or a tool entry that is not an object.
		if(getProps().has("tool")) {
			return getProps().getJSONObject("tool");
		}
		
		return null;
	}
	
	public JSONObject getStateDefinition(String stateName) {
		// Looks up props.states[stateName] and returns null when either level is missing or any
		// read fails. hasState is therefore a plain null test on this result.
		try {
			if(getProps().has("states") && getProps().getJSONObject("states").has(stateName))
				return getProps().getJSONObject("states").getJSONObject(stateName);
			else
				return null;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	public boolean hasState(String stateName) {
		return (getStateDefinition(stateName) != null) ? true : false;
	}
	
	public Point getGroundedLocation(Point location) {
		// Uses the default state with rotation on, and offsets the given location by that state's
		// grounding point through addPoint.
		return getGroundingPointForState(null, true).addPoint(location);
	}
	
	public Point getGroundedLocationForState(String stateKey, Point location) {
		return getGroundingPointForState(stateKey, true).addPoint(location);
	}
	
	public Point getGroundingPoint() {
		return getGroundingPointForState(null, true);
	}
	
	public Point getGroundingPointForState(String stateKey) {
		return getGroundingPointForState(stateKey, true);
	}
	
	public Point getGroundingPointForState(String stateKey, boolean rotate) {
		// A null key is replaced by PlaceableItemInstance's choice of default state, which is the
		// only use of rotate here. An undefined state, or one without a groundingPoint object,
		// gives null.
		try {
			if(stateKey == null) {
				stateKey = PlaceableItemInstance.getDefaultState(this, rotate);
			}
			
			String stateDefKey = stateKey;
			
			if(hasState(stateDefKey)) {
				return new Point(getStateDefinition(stateDefKey).getJSONObject("groundingPoint"));
			}
			else {
				return null;
			}
		}
		catch(JSONException e) {
			return null;
		}
	}
	
	public JSONObject getPlacedItemDimensions() {
		// Returns null when props lacks dimensions or that entry is not an object.
		try {
			if(getProps().has("dimensions")) {
				return getProps().getJSONObject("dimensions");
			}
			
			return null;
		}
		catch(JSONException e) {
			return null;
		}
	}
	
	public IPhasingStrategy getPhasingStrategy() {
		return this.phasingStrategy;
	}
	
	public IPlacementHandler getPlacementHandler() {
		return this.placementHandler;
	}
	
	public IHarvesterActionHandler getHarvesterActionHandler() {
		return this.harvesterActionHandler;
	}
	
	public boolean isSusceptibleToLightning() {
		// Both an absent key and an explicit JSON null mean the item is not susceptible.
		return ( getProps().has("lightningSusceptibility") && !getProps().isNull("lightningSusceptibility") ) ? true : false;
	}
	
	public JSONObject getLightningSusceptibility() {
		// Returns null when the item is not susceptible or when the value is not an object.
		if( isSusceptibleToLightning() ) {
			try {
				return getProps().getJSONObject("lightningSusceptibility");
			}
			catch(JSONException e) {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	public boolean isEphemeral() {
		return this.ephemeral;
	}
	
	@Override
	public void fromJSONObject(JSONObject obj) {
		// Clearing the macro id first makes every JSON-loaded item an ordinary item.
		macroId                     = null;
		// These three keys are required. getString throws JSONException when one is missing, and
		// the exception leaves both this method and the constructor.
		name                        = obj.getString("name");
		description                 = obj.getString("description");
		itemId                      = obj.getString("itemId");
		
		// The handler class is loaded by name and built with its no-argument constructor. A
		// failure goes to the fatal error handler and leaves the field unassigned.
		if(obj.has("itemLifecycleHandler")) {
			try {
				itemLifecycleHandler = (IItemLifecycleHandler)(Item.class.getClassLoader().loadClass(obj.getString("itemLifecycleHandler")).newInstance());
			}
			catch(Exception e) {
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}
		else {
			itemLifecycleHandler = new BaseItemLifecycleHandler();
		}
		
		// Worth is read only when the world generator names a currency class. That class is
		// instantiated and given the stored long.
		if(WorldGenerator.getCurrency() != null && obj.has("worth")) {
			try {
				worth = (ICurrency)(Item.class.getClassLoader().loadClass(WorldGenerator.getCurrency()).newInstance());
				
				worth.fromPrimitive(obj.getLong("worth"));
			}
			catch(Exception e) {
				State.instance().getFatalErrorHandler().handleFatalError(e);
			}
		}
		
		// Optional strings and objects are assigned only when their keys are present. On a new
		// Item, absent keys leave them null.
		if(obj.has("spriteId")) {
			spriteId = obj.getString("spriteId");
		}
		
		if(obj.has("iconId")) {
			iconId = obj.getString("iconId");
		}
		
		if(obj.has("renderer")) {
			renderer = obj.getString("renderer");
		}
		
		if(obj.has("equipmentPresence")) {
			equipmentPresence = new EquipmentPresence(obj.getJSONObject("equipmentPresence"));
		}
		
		if(obj.has("actionPresence")) {
			actionPresence = new ActionPresence(obj.getJSONArray("actionPresence"));
		}
		
		// Both arrays are sized from the same JSON array before the loop, because
		// getTargetEffectCount reads the length of targetEffectClasses. Example: two entries, each
		// with "effect" and an "initData" object, give two-element arrays. An entry lacking either
		// key throws.
		if(obj.has("targetEffects")) {
			targetEffectClasses  = new String[obj.getJSONArray("targetEffects").length()];
			targetEffectInitData = new JSONObject[obj.getJSONArray("targetEffects").length()];
			
			for(int i = 0; i < getTargetEffectCount(); i++) {
				targetEffectClasses[i]  = obj.getJSONArray("targetEffects").getJSONObject(i).getString("effect");
				targetEffectInitData[i] = obj.getJSONArray("targetEffects").getJSONObject(i).getJSONObject("initData");
			}
		}
		else {
			// Empty arrays instead of null let the effect count and hasTargetEffects work on items
			// without effects.
			targetEffectClasses  = new String[0];
			targetEffectInitData = new JSONObject[0];
		}
		
		// A JSON null sound effect is treated as absent.
		if(obj.has("soundEffect") && !obj.isNull("soundEffect")) {
			soundEffect = new AudioDefinition(obj.getJSONObject("soundEffect"));
		}
		
		if(obj.has("action")) {
			action = obj.getString("action");
		}
		
		// Each flag below defaults to false when absent. The explicit reset means reading into an
		// existing object does not keep an older value.
		if(obj.has("nonInstanced")) {
			nonInstanced = obj.getBoolean("nonInstanced");
		}
		else {
			nonInstanced = false;
		}
		
		if(obj.has("editModeOnly")) {
			editModeOnly = obj.getBoolean("editModeOnly");
		}
		else {
			editModeOnly = false;
		}
		
		if(obj.has("placeable")) {
			placeable = obj.getBoolean("placeable");
		}
		else {
			placeable = false;
		}
		
		if(obj.has("stackable")) {
			stackable = obj.getBoolean("stackable");
		}
		else {
			stackable = false;
		}
		
		if(obj.has("container")) {
			container = obj.getBoolean("container");
		}
		else {
			container = false;
		}
		
		if(obj.has("craftingStation")) {
			craftingStation = obj.getBoolean("craftingStation");
		}
		else {
			craftingStation = false;
		}
		
		if(obj.has("keyed")) {
			keyed = obj.getBoolean("keyed");
		}
		else {
			keyed = false;
		}
		
		if(obj.has("paired")) {
			paired = obj.getBoolean("paired");
		}
		else {
			paired = false;
		}
		
		if(obj.has("conduit")) {
			conduit = obj.getBoolean("conduit");
		}
		else {
			conduit = false;
		}
		
		if(obj.has("arcGenerator")) {
			arcGenerator = obj.getBoolean("arcGenerator");
		}
		else {
			arcGenerator = false;
		}
		
		if(obj.has("arcConsumer")) {
			arcConsumer = obj.getBoolean("arcConsumer");
		}
		else {
			arcConsumer = false;
		}
		
		if(obj.has("informationProvider")) {
			informationProvider = obj.getBoolean("informationProvider");
		}
		else {
			informationProvider = false;
		}
		
		if(obj.has("informationConsumer")) {
			informationConsumer = obj.getBoolean("informationConsumer");
		}
		else {
			informationConsumer = false;
		}
		
		if(obj.has("matterProvider")) {
			matterProvider = obj.getBoolean("matterProvider");
		}
		else {
			matterProvider = false;
		}
		
		if(obj.has("matterConsumer")) {
			matterConsumer = obj.getBoolean("matterConsumer");
		}
		else {
			matterConsumer = false;
		}
		
		if(obj.has("lightsource")) {
			lightsource = obj.getBoolean("lightsource");
		}
		else {
			lightsource = false;
		}
		
		if(obj.has("ephemeral")) {
			ephemeral = obj.getBoolean("ephemeral");
		}
		else {
			ephemeral = false;
		}
		
		// Sizes default to 0 when absent, and toJSONObject writes them only when positive, so the
		// two methods agree on the default.
		if(obj.has("containerSize")) {
			containerSize = obj.getInt("containerSize");
		}
		else {
			containerSize = 0;
		}
		
		if(obj.has("conduitEnergyInSize")) {
			conduitEnergyInSize = obj.getInt("conduitEnergyInSize");
		}
		else {
			conduitEnergyInSize = 0;
		}
		
		if(obj.has("conduitEnergyOutSize")) {
			conduitEnergyOutSize = obj.getInt("conduitEnergyOutSize");
		}
		else {
			conduitEnergyOutSize = 0;
		}
		
		if(obj.has("conduitMatterInSize")) {
			conduitMatterInSize = obj.getInt("conduitMatterInSize");
		}
		else {
			conduitMatterInSize = 0;
		}
		
		if(obj.has("conduitMatterOutSize")) {
			conduitMatterOutSize = obj.getInt("conduitMatterOutSize");
		}
		else {
			conduitMatterOutSize = 0;
		}
		
		if(obj.has("conduitInformationInSize")) {
			conduitInformationInSize = obj.getInt("conduitInformationInSize");
		}
		else {
			conduitInformationInSize = 0;
		}
		
		if(obj.has("conduitInformationOutSize")) {
			conduitInformationOutSize = obj.getInt("conduitInformationOutSize");
		}
		else {
			conduitInformationOutSize = 0;
		}
		
		if(obj.has("props")) {
			props = obj.getJSONObject("props");
		}
		
		// These are reset before reading props so the values reflect only this JSON: no harvester
		// handler, no temperature sensitivity, and a precipitation factor of 1.0.
		harvesterActionHandler   = null;
		temperatureSensitivity   = null;
		precipitationSensitivity = 1.0D;
		
		if(props != null) {
			if(props.has("harvesterActionHandler") && !props.isNull("harvesterActionHandler")) {
				try {
					// A failed load is only logged and leaves the handler null, whereas a failed
					// lifecycle handler goes to the fatal error handler.
					harvesterActionHandler = (IHarvesterActionHandler)Item.class.getClassLoader().loadClass(props.getString("harvesterActionHandler")).newInstance();
				}
				catch(Exception e) {
					logger.error("Error loading Harvester Action Handler: {}", props.getString("harvesterActionHandler"), e);
				}
			}
			
			if(props.has("temperatureSensitivity") && !props.isNull("temperatureSensitivity")) {
				temperatureSensitivity = new TemperatureSensitivity(props.getJSONObject("temperatureSensitivity"));
			}
			
			if(props.has("precipitationSensitivity") && !props.isNull("precipitationSensitivity")) {
				precipitationSensitivity = props.getDouble("precipitationSensitivity");
			}
		}
		
		// The trigger is loaded through PlaceableItemInstance's class loader. On failure both the
		// name and the instance are cleared, so toJSONObject writes no trigger.
		if(obj.has("playerTrigger") && !obj.isNull("playerTrigger")) {
			try {
				playerTriggerClass = obj.getString("playerTrigger");
				
				playerTrigger    = (IPlayerTrigger)PlaceableItemInstance.class.getClassLoader().loadClass(playerTriggerClass).newInstance();
			}
			catch(Exception e) {
				logger.error("Error loading Player Trigger: {}", playerTriggerClass, e);
				
				playerTriggerClass = null;
				playerTrigger      = null;
			}
		}
		
		// isNull is also true for an absent key, so the flag is set only for a present, non-null
		// value and is otherwise left as it was.
		if(!obj.isNull("visibleByPlacerOnly")) {
			visibleByPlacerOnly = obj.getBoolean("visibleByPlacerOnly");
		}
		
		if(obj.isNull("phasingStrategy")) {
			phasingStrategy = null;
		}
		else {
			try {
				// The cache check means the class is instantiated only the first time any item
				// names it, and later items reuse that instance.
				if(!phasingStrategyCache.containsKey(obj.getString("phasingStrategy"))) {
					phasingStrategyCache.put(obj.getString("phasingStrategy"), (IPhasingStrategy)PlaceableItemInstance.class.getClassLoader().loadClass(obj.getString("phasingStrategy")).newInstance());
				}
				
				phasingStrategy = (IPhasingStrategy)phasingStrategyCache.get(obj.getString("phasingStrategy"));
			}
			catch(Exception e) {
				logger.error("For placeable {}, problem instantiating the phasing strategy: {}. Falling back to default.", new String[] { getItemId(), obj.getString("phasingStrategy") });
				
				// On failure the strategy is null, the same state as when no strategy is named.
				phasingStrategy = null;
			}
		}
		
		if(obj.isNull("placementHandler")) {
			// An absent or null entry gives a DefaultPlacementHandler, and so does a failed load,
			// so this field is never null once loading finishes.
			placementHandler = new DefaultPlacementHandler();
		}
		else {
			try {
				placementHandler = (IPlacementHandler)PlaceableItemInstance.class.getClassLoader().loadClass(obj.getString("placementHandler")).newInstance();
			}
			catch(Exception e) {
				logger.error("For placeable {}, problem instantiating the placement handler: {}. Falling back to default.", new String[] { getItemId(), obj.getString("placementHandler") });
				
				placementHandler = new DefaultPlacementHandler();
			}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		
		obj.put("name",        name);
		obj.put("description", description);
		
		obj.put("itemId", itemId);
		
		// Always written, so itemLifecycleHandler must be non-null here.
		obj.put("itemLifecycleHandler", itemLifecycleHandler.getClass().getCanonicalName());
		
		// A default handler is left out because fromJSONObject restores it for an absent key.
		if(!(placementHandler instanceof DefaultPlacementHandler)) {
			obj.put("placementHandler", placementHandler.getClass().getCanonicalName());
		}
		
		if(worth != null) {
			// Written in the currency's primitive form, which fromJSONObject passes back to
			// fromPrimitive.
			obj.put("worth", worth.toPrimitive());
		}
		
		if(spriteId != null) {
			obj.put("spriteId", spriteId);
		}
		
		if(iconId != null) {
			obj.put("iconId", iconId);
		}
		
		if(renderer != null) {
			obj.put("renderer", renderer);
		}
		
		if(equipmentPresence != null) {
			obj.put("equipmentPresence", equipmentPresence.toJSONObject());
		}
		
		if(actionPresence != null) {
			obj.put("actionPresence", actionPresence.toJSONArray());
		}
		
		// Rebuilds the targetEffects array in the shape fromJSONObject reads: one object per
		// index, holding "effect" and "initData".
		if(getTargetEffectCount() > 0) {
			obj.put("targetEffects", new JSONArray());
			
			for(int i = 0; i < getTargetEffectCount(); i++) {
				obj.getJSONArray("targetEffects").put(new JSONObject());
				
				obj.getJSONArray("targetEffects").getJSONObject(i).put("effect",  targetEffectClasses[i]);
				obj.getJSONArray("targetEffects").getJSONObject(i).put("initData", targetEffectInitData[i]);
			}
		}
		
		if(soundEffect != null) {
			obj.put("soundEffect", soundEffect.toJSONObject());
		}
		
		if(action != null) {
			obj.put("action", action);
		}
		
		// Flags are written only when true and sizes only when positive, and fromJSONObject
		// restores false and 0 for the missing keys.
		if(nonInstanced) {
			obj.put("nonInstanced", nonInstanced);
		}
		
		if(editModeOnly) {
			obj.put("editModeOnly", editModeOnly);
		}
		
		if(placeable) {
			obj.put("placeable", placeable);
		}
		
		if(stackable) {
			obj.put("stackable", stackable);
		}
		
		if(container) {
			obj.put("container", container);
		}
		
		if(ephemeral) {
			obj.put("ephemeral", ephemeral);
		}
		
		if(craftingStation) {
			obj.put("craftingStation", craftingStation);
		}
		
		if(keyed) {
			obj.put("keyed", keyed);
		}
		
		if(paired) {
			obj.put("paired", paired);
		}
		
		if(conduit) {
			obj.put("conduit", conduit);
		}
		
		if(arcGenerator) {
			obj.put("arcGenerator", arcGenerator);
		}
		
		if(arcConsumer) {
			obj.put("arcConsumer", arcConsumer);
		}
		
		if(informationProvider) {
			obj.put("informationProvider", informationProvider);
		}
		
		if(informationConsumer) {
			obj.put("informationConsumer", informationConsumer);
		}
		
		if(matterProvider) {
			obj.put("matterProvider", matterProvider);
		}
		
		if(matterConsumer) {
			obj.put("matterConsumer", matterConsumer);
		}
		
		if(lightsource) {
			obj.put("lightsource", lightsource);
		}
		
		if(containerSize > 0) {
			obj.put("containerSize", containerSize);
		}
		
		if(conduitEnergyInSize > 0) {
			obj.put("conduitEnergyInSize", conduitEnergyInSize);
		}
		
		if(conduitEnergyOutSize > 0) {
			obj.put("conduitEnergyOutSize", conduitEnergyOutSize);
		}
		
		if(conduitMatterInSize > 0) {
			obj.put("conduitMatterInSize", conduitMatterInSize);
		}
		
		if(conduitMatterOutSize > 0) {
			obj.put("conduitMatterOutSize", conduitMatterOutSize);
		}
		
		if(conduitInformationInSize > 0) {
			obj.put("conduitInformationInSize", conduitInformationInSize);
		}
		
		if(conduitInformationOutSize > 0) {
			obj.put("conduitInformationOutSize", conduitInformationOutSize);
		}
		
		// The harvester handler and the weather sensitivities are not written separately, because
		// fromJSONObject reads them back from props.
		if(props != null) {
			obj.put("props", props);
		}
		
		// The trigger is written as the name it was loaded from, not taken from the instance.
		if(playerTriggerClass != null && !"".equals(playerTriggerClass)) {
			obj.put("playerTrigger", playerTriggerClass);
		}
		
		if(visibleByPlacerOnly) {
			obj.put("visibleByPlacerOnly", visibleByPlacerOnly);
		}
		
		// Written as the instance's class name, which fromJSONObject feeds back into the cache
		// lookup.
		if(phasingStrategy != null) {
			obj.put("phasingStrategy", phasingStrategy.getClass().getCanonicalName());
		}
		
		return obj;
	}

	@Override
	public byte[] toBytes() {
		EnhancedDataOutputStream   eos  = null;
		ByteArrayOutputStream      bos  = null;
		
		try {
			bos = new ByteArrayOutputStream();
			
			eos = new EnhancedDataOutputStream(bos);
			
			// Layout: the itemId, then a macro flag. A macro adds only its macro id, while any
			// other item adds the full field list below. A reader must consume the fields in
			// exactly this order.
			eos.writeUTF(itemId);
			
			if(isMacro()) {
				eos.writeBoolean(true);
				
				eos.writeUTF(macroId);
			}
			else {
				eos.writeBoolean(false);
				eos.writeUTF(name);
				eos.writeUTF(description);
				
				// A boolean tells whether a worth value follows; the value itself is written as a
				// double.
				eos.writeBoolean(worth != null);
				if(worth != null) {
					eos.writeDouble(worth.toPrimitive());
				}
				
				// Null strings are written as empty strings, so a reader cannot tell null from
				// empty.
				eos.writeUTF(action == null ? "" : action);
				
				eos.writeUTF(props == null ? "" : props.toString());
				// Sixteen flags follow in fixed order, one boolean each.
				eos.writeBoolean(nonInstanced);
				eos.writeBoolean(editModeOnly);
				eos.writeBoolean(placeable);
				eos.writeBoolean(stackable);
				eos.writeBoolean(lightsource);
				
				eos.writeBoolean(paired);
				eos.writeBoolean(conduit);
				eos.writeBoolean(arcGenerator);
				eos.writeBoolean(arcConsumer);
				eos.writeBoolean(informationProvider);
				eos.writeBoolean(informationConsumer);
				eos.writeBoolean(matterProvider);
				eos.writeBoolean(matterConsumer);
				eos.writeBoolean(container);
				eos.writeBoolean(craftingStation);
				eos.writeBoolean(keyed);
				
				// Each size takes one byte, and writeByte keeps only the low eight bits, so a size
				// of 300 is stored as 44. Sizes must stay within 0 to 255 to read back unchanged.
				eos.writeByte(containerSize);
				eos.writeByte(conduitEnergyInSize);
				eos.writeByte(conduitEnergyOutSize);
				eos.writeByte(conduitMatterInSize);
				eos.writeByte(conduitMatterOutSize);
				eos.writeByte(conduitInformationInSize);
				eos.writeByte(conduitInformationOutSize);
				
				eos.writeUTF(iconId    == null ? "" : iconId);
				eos.writeUTF(renderer  == null ? "" : renderer);
				eos.writeUTF(spriteId == null ? "" : spriteId);
				
				// Each optional part is preceded by a presence boolean, followed by the part's own
				// bytes when present.
				if(equipmentPresence != null) {
					eos.writeBoolean(true);
					
					eos.write(equipmentPresence.toBytes());
				}
				else {
					eos.writeBoolean(false);
				}
				
				// An action presence that has no instances is written as absent.
				if(actionPresence != null && actionPresence.hasInstances()) {
					eos.writeBoolean(true);
					
					eos.write(actionPresence.toBytes());
				}
				else {
					eos.writeBoolean(false);
				}
				
				if(getTargetEffectCount() > 0) {
					eos.writeBoolean(true);
					// The effect count is a single byte. Each class name and its init data, as
					// JSON text, follow it.
					eos.writeByte(getTargetEffectCount());
					
					for(int i = 0; i < getTargetEffectCount(); i++) {
						eos.writeUTF(targetEffectClasses[i]);
						eos.writeLargeUTF(targetEffectInitData[i].toString());
					}
				}
				else {
					eos.writeBoolean(false);
				}
				
				if(soundEffect != null) {
					eos.writeBoolean(true);
					
					eos.write(soundEffect.toBytes());
				}
				else {
					eos.writeBoolean(false);
				}
				
				eos.writeBoolean(visibleByPlacerOnly);
			}
			
			// Any exception while writing returns null instead of a partial array. The finally
			// block closes the stream and ignores errors, such as a stream that was never created.
			return bos.toByteArray();
		}
		catch(Exception e) {
			return null;
		}
		finally {
			try { eos.close(); } catch(Exception e) {}
		}
	}
	
	/**
	 * Creates a new item from one of the item templates.
	 * @param itemTemplate one of the ITEM_TEMPLATE_ constants
	 * @param itemId the id of the new item
	 * @return the new item, or null for an unknown template
	 */
	public static Item fromItemTemplate(int itemTemplate, String itemId) {
		// ITEM_TEMPLATE_NONE and any unknown value fall through to the default branch and give
		// null.
		switch(itemTemplate) {
			case Item.ITEM_TEMPLATE_INVENTORY:
				return Item.createInventoryItemTemplate(itemId);
			case Item.ITEM_TEMPLATE_PLACEABLE:
				return Item.createPlaceableItemTemplate(itemId);
			default:
				return null;
		}
	}
	
	/**
	 * Creates a new inventory item with default values.
	 * @param itemId the id of the new item
	 * @return the new item, or null if its JSON could not be parsed
	 */
	private static Item createInventoryItemTemplate(String itemId) {
		try {
			// The itemId is pasted into the JSON text unescaped, so an id containing a double
			// quote makes the text invalid and the method returns null. No flags are set in the
			// text, so fromJSONObject gives every flag false.
			return new Item(new JSONObject(new StringBuilder().append("{")
															  .append("\"description\":\"A new inventory item. Name me please.\",")
															  .append("\"name\":\"New Item\",")
															  .append("\"iconId\":\"PUNCTUATION_QUES_RED\",")
															  .append("\"itemId\":\"").append(itemId).append("\",")
															  .append("\"props\":{")
															  .append("\"cursorFocus\":{")
															  .append("\"y\":16,")
															  .append("\"x\":16")
															  .append("}")
															  .append("}")
															  .append("}").toString()));
		}
		catch(JSONException e) {
			return null;
		}
	}
	
	/**
	 * Creates a new placeable item with default values.
	 * @param itemId the id of the new item
	 * @return the new item, or null if its JSON could not be parsed
	 */
	private static Item createPlaceableItemTemplate(String itemId) {
		try {
			// Builds a placeable, non-instanced, edit-mode-only item with a single state named
			// "default", a grounding point of zeros and 1 by 1 dimensions. The same unescaped
			// itemId rule applies. Because "default" has a groundingPoint,
			// getGroundingPointForState("default") returns a point rather than null.
			return new Item(new JSONObject(new StringBuilder().append("{")
															  .append("\"editModeOnly\":true,")
															  .append("\"description\":\"A new placeable item. Name me please.\",")
															  .append("\"name\":\"New Item\",")
															  .append("\"action\":\"net.elvolin.states.tiledGame.modes.PlaceItemMode\",")
															  .append("\"nonInstanced\":true,")
															  .append("\"placeable\":true,")
															  .append("\"itemId\":\"").append(itemId).append("\",")
															  .append("\"renderer\":\"net.elvolin.item.renderer.PlaceableItemRenderer\",")
															  .append("\"props\":{")
															  .append("\"cursorOffset\":{")
															  .append("\"y\":0,")
															  .append("\"x\":0")
															  .append("},")
															  .append("\"stateProgression\":[")
															  .append("\"default\"],")
															  .append("\"states\":{")
															  .append("\"default\":{")
															  .append("\"labelOffset\":{")
															  .append("\"y\":-16,")
															  .append("\"x\":16},")
															  .append("\"impassable\":[0],")
															  .append("\"description\":\"A new placeable item. Name me please.\",")
															  .append("\"name\":\"New Item\",")
															  .append("\"groundingPoint\":{")
															  .append("\"y\":0,")
															  .append("\"x\":0")
															  .append("},")
															  .append("\"background\":[{")
															  .append("\"y\":5,")
															  .append("\"x\":14")
															  .append("}]}")
															  .append("},")
															  .append("\"dimensions\":{")
															  .append("\"w\":1,")
															  .append("\"h\":1")
															  .append("},")
															  .append("\"mainState\":\"default\"")
															  .append("}")
															  .append("}").toString()));
		}
		catch(JSONException e) {
			return null;
		}
	}
	
	@Override
	public int compareTo(Object o) {
		// Bridges the raw Comparable interface to compareTo(Item). Passing anything but an Item
		// throws ClassCastException.
		return compareTo((Item)o);
	}
	
	/**
	 * The values that fromItemTemplate accepts.
	 */
	public final static int ITEM_TEMPLATE_NONE      = -1;
	public final static int ITEM_TEMPLATE_INVENTORY = 0;
	public final static int ITEM_TEMPLATE_PLACEABLE = 1;
}
