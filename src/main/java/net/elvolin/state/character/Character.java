/*
 * Abstract base for a character in a world instance. It holds the character's item blocks,
 * spellbook, appearances, path-following state, orientation, stats, currency and most recent
 * attacker, and it saves and restores all of this as JSON. Changes other parts of the game must
 * see (moves, orientation, death, sprite and undead flag) are queued as command requests on the
 * game rather than sent directly. update is the per-tick driver: it expires the attacker, ticks
 * the stats, then advances either directional movement or the path set by setPath, and calls
 * pathingCompleted when the path ends. Stats exist only after fromJSONObject runs, and update and
 * toJSONObject need them; static helpers encode character references as a tagged binary record or
 * a TYPE|id string.
 */
package net.elvolin.state.character;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.core.player.PlayerPathCommand.PlayerPathDeferred;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.math.SubTileLocatable;
import net.elvolin.math.SubTileLocation;
import net.elvolin.state.State;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.character.movement.IDirectionalMovement;
import net.elvolin.state.character.stats.ICharacterResourceChangeDelegate;
import net.elvolin.state.character.stats.ICharacterStats;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.ItemLocation;
import net.elvolin.state.sprite.Appearance;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;
import net.elvolin.util.ILocatable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the resource-change delegate interface, so the handle*Event methods at the end
 * receive health, stamina and modifier events and keep the attacker fields current.
 */
public abstract class Character extends SubTileLocatable 
			implements JSONObjectSerializable, ICharacterResourceChangeDelegate, ILocatable {
	
	/**
	 * Gender codes; getGender only ever returns male, female or neuter, never GENDER_UNSPECIFIED.
	 */
	public static final int    GENDER_UNSPECIFIED = -1;
	public static final int    GENDER_MALE     = 0;
	public static final int    GENDER_FEMALE   = 1;
	public static final int    GENDER_NEUTER   = 2;
	
	/**
	 * Slot positions in the equipment block; setInventory accepts an item at a position only if
	 * its definition lists that position among its equippable slots.
	 */
	public static final int    EQUIP_SLOT_HEAD        =  0;
	public static final int    EQUIP_SLOT_CHEST       =  1;
	public static final int    EQUIP_SLOT_WAIST       =  2;
	public static final int    EQUIP_SLOT_LEG         =  3;
	public static final int    EQUIP_SLOT_HANDS       =  4;
	public static final int    EQUIP_SLOT_FEET        =  5;
	public static final int    EQUIP_SLOT_NECK        =  6;
	public static final int    EQUIP_SLOT_LEFT_RING   =  7;
	public static final int    EQUIP_SLOT_RIGHT_RING  =  8;
	public static final int    EQUIP_SLOT_CLOAK       =  9;
	public static final int    EQUIP_SLOT_SURCOAT     = 10;
	
	/**
	 * Positions 0 to 44 of the inventory block, one per entry of an INVENTORY_SIZE array.
	 */
	public static final int    INV_SLOT_00     =  0;
	public static final int    INV_SLOT_01     =  1;
	public static final int    INV_SLOT_02     =  2;
	public static final int    INV_SLOT_03     =  3;
	public static final int    INV_SLOT_04     =  4;
	public static final int    INV_SLOT_05     =  5;
	public static final int    INV_SLOT_06     =  6;
	public static final int    INV_SLOT_07     =  7;
	public static final int    INV_SLOT_08     =  8;
	public static final int    INV_SLOT_09     =  9;
	public static final int    INV_SLOT_10     = 10;
	public static final int    INV_SLOT_11     = 11;
	public static final int    INV_SLOT_12     = 12;
	public static final int    INV_SLOT_13     = 13;
	public static final int    INV_SLOT_14     = 14;
	public static final int    INV_SLOT_15     = 15;
	public static final int    INV_SLOT_16     = 16;
	public static final int    INV_SLOT_17     = 17;
	public static final int    INV_SLOT_18     = 18;
	public static final int    INV_SLOT_19     = 19;
	public static final int    INV_SLOT_20     = 20;
	public static final int    INV_SLOT_21     = 21;
	public static final int    INV_SLOT_22     = 22;
	public static final int    INV_SLOT_23     = 23;
	public static final int    INV_SLOT_24     = 24;
	public static final int    INV_SLOT_25     = 25;
	public static final int    INV_SLOT_26     = 26;
	public static final int    INV_SLOT_27     = 27;
	public static final int    INV_SLOT_28     = 28;
	public static final int    INV_SLOT_29     = 29;
	public static final int    INV_SLOT_30     = 30;
	public static final int    INV_SLOT_31     = 31;
	public static final int    INV_SLOT_32     = 32;
	public static final int    INV_SLOT_33     = 33;
	public static final int    INV_SLOT_34     = 34;
	public static final int    INV_SLOT_35     = 35;
	public static final int    INV_SLOT_36     = 36;
	public static final int    INV_SLOT_37     = 37;
	public static final int    INV_SLOT_38     = 38;
	public static final int    INV_SLOT_39     = 39;
	public static final int    INV_SLOT_40     = 40;
	public static final int    INV_SLOT_41     = 41;
	public static final int    INV_SLOT_42     = 42;
	public static final int    INV_SLOT_43     = 43;
	public static final int    INV_SLOT_44     = 44;
	
	/**
	 * Positions in the action play block; the action edit block below numbers its own array the
	 * same way, 0 to 9.
	 */
	public static final int    ACTION_PLAY_SLOT_00 = 0;
	public static final int    ACTION_PLAY_SLOT_01 = 1;
	public static final int    ACTION_PLAY_SLOT_02 = 2;
	public static final int    ACTION_PLAY_SLOT_03 = 3;
	public static final int    ACTION_PLAY_SLOT_04 = 4;
	public static final int    ACTION_PLAY_SLOT_05 = 5;
	public static final int    ACTION_PLAY_SLOT_06 = 6;
	public static final int    ACTION_PLAY_SLOT_07 = 7;
	public static final int    ACTION_PLAY_SLOT_08 = 8;
	public static final int    ACTION_PLAY_SLOT_09 = 9;
	
	public static final int    ACTION_EDIT_SLOT_00 = 0;
	public static final int    ACTION_EDIT_SLOT_01 = 1;
	public static final int    ACTION_EDIT_SLOT_02 = 2;
	public static final int    ACTION_EDIT_SLOT_03 = 3;
	public static final int    ACTION_EDIT_SLOT_04 = 4;
	public static final int    ACTION_EDIT_SLOT_05 = 5;
	public static final int    ACTION_EDIT_SLOT_06 = 6;
	public static final int    ACTION_EDIT_SLOT_07 = 7;
	public static final int    ACTION_EDIT_SLOT_08 = 8;
	public static final int    ACTION_EDIT_SLOT_09 = 9;
	
	/**
	 * Crafting positions are row-major over a 5 by 5 grid: CRAFTING_r_c equals r * 5 + c, so
	 * CRAFTING_2_3 is 2 * 5 + 3 = 13.
	 */
	public static final int    CRAFTING_0_0 =  0;
	public static final int    CRAFTING_0_1 =  1;
	public static final int    CRAFTING_0_2 =  2;
	public static final int    CRAFTING_0_3 =  3;
	public static final int    CRAFTING_0_4 =  4;
	
	public static final int    CRAFTING_1_0 =  5;
	public static final int    CRAFTING_1_1 =  6;
	public static final int    CRAFTING_1_2 =  7;
	public static final int    CRAFTING_1_3 =  8;
	public static final int    CRAFTING_1_4 =  9;
	
	public static final int    CRAFTING_2_0 = 10;
	public static final int    CRAFTING_2_1 = 11;
	public static final int    CRAFTING_2_2 = 12;
	public static final int    CRAFTING_2_3 = 13;
	public static final int    CRAFTING_2_4 = 14;
	
	public static final int    CRAFTING_3_0 = 15;
	public static final int    CRAFTING_3_1 = 16;
	public static final int    CRAFTING_3_2 = 17;
	public static final int    CRAFTING_3_3 = 18;
	public static final int    CRAFTING_3_4 = 19;
	
	public static final int    CRAFTING_4_0 = 20;
	public static final int    CRAFTING_4_1 = 21;
	public static final int    CRAFTING_4_2 = 22;
	public static final int    CRAFTING_4_3 = 23;
	public static final int    CRAFTING_4_4 = 24;
	
	/**
	 * Both are -1; a refused slot search returns this pair and InventorySlot.isValid tests for -1.
	 */
	public static final int    INVALID_SLOT  = -1;
	public static final int    INVALID_BLOCK = -1;
	
	/**
	 * Block numbers choose which array the slot methods act on. Only blocks 0 to 4 are stored in
	 * this class; for the others getInventoryBlock and getInventoryItem give null, countEmptySlots
	 * gives 0 and firstEmptySlot gives -1.
	 */
	public static final int    EQUIPMENT_BLOCK               =  0;
	public static final int    INVENTORY_BLOCK               =  1;
	public static final int    ACTION_PLAY_BLOCK             =  2;
	public static final int    ACTION_EDIT_BLOCK             =  3;
	public static final int    CRAFTING_BLOCK                =  4;
	public static final int    CONTAINER_BLOCK               =  5;
	public static final int    ACCESS_CONTROL_KEY_BLOCK      =  6;
	public static final int    MAIL_ATTACHMENTS_BLOCK        =  7;
	
	/**
	 * Conduit block numbers continue the sequence; no array in this class holds items for them.
	 */
	public static final int    CONDUIT_ENERGY_IN_BLOCK       =  8;
	public static final int    CONDUIT_ENERGY_OUT_BLOCK      =  9;
	public static final int    CONDUIT_MATTER_IN_BLOCK       = 10;
	public static final int    CONDUIT_MATTER_OUT_BLOCK      = 11;
	public static final int    CONDUIT_INFORMATION_IN_BLOCK  = 12;
	public static final int    CONDUIT_INFORMATION_OUT_BLOCK = 13;
	
	
	/**
	 * Array lengths for the blocks held here; getInventoryItem range-checks positions against
	 * these values.
	 */
	public static final int    EQUIPMENT_SIZE        = 12;
	public static final int    INVENTORY_SIZE        = 45;
	public static final int    ACTION_PLAY_SIZE      = 10;
	public static final int    ACTION_EDIT_SIZE      = 10;
	public static final int    CRAFTING_SIZE         = 25;
	public static final int    MAIL_ATTACHMENTS_SIZE = 9;
	
	/**
	 * setOrientation accepts only the four compass codes; ORIENTATION_INVALID is what
	 * findOrientationBasedOnPath returns when no direction applies.
	 */
	public static final int    ORIENTATION_INVALID = -1;
	public static final int    ORIENTATION_NORTH   =  0;
	public static final int    ORIENTATION_EAST    =  1;
	public static final int    ORIENTATION_SOUTH   =  2;
	public static final int    ORIENTATION_WEST    =  3;
	
	/**
	 * Three crafting layouts cut from the 5 by 5 grid: the top-left 3 by 3 cells here, then 4 by
	 * 4, then the whole grid. For example, the second row of this layout starts at CRAFTING_1_0 =
	 * 5.
	 */
	public static final int[]  CRAFTING_0_ARRANGEMENT = {
		CRAFTING_0_0, CRAFTING_0_1, CRAFTING_0_2, 
		CRAFTING_1_0, CRAFTING_1_1, CRAFTING_1_2, 
		CRAFTING_2_0, CRAFTING_2_1, CRAFTING_2_2
	};
	
	public static final int[]  CRAFTING_1_ARRANGEMENT = {
		CRAFTING_0_0, CRAFTING_0_1, CRAFTING_0_2, CRAFTING_0_3,
		CRAFTING_1_0, CRAFTING_1_1, CRAFTING_1_2, CRAFTING_1_3,
		CRAFTING_2_0, CRAFTING_2_1, CRAFTING_2_2, CRAFTING_2_3,
		CRAFTING_3_0, CRAFTING_3_1, CRAFTING_3_2, CRAFTING_3_3,
	};
	
	public static final int[]  CRAFTING_2_ARRANGEMENT = {
		CRAFTING_0_0, CRAFTING_0_1, CRAFTING_0_2, CRAFTING_0_3, CRAFTING_0_4,
		CRAFTING_1_0, CRAFTING_1_1, CRAFTING_1_2, CRAFTING_1_3, CRAFTING_1_4,
		CRAFTING_2_0, CRAFTING_2_1, CRAFTING_2_2, CRAFTING_2_3, CRAFTING_2_4,
		CRAFTING_3_0, CRAFTING_3_1, CRAFTING_3_2, CRAFTING_3_3, CRAFTING_3_4,
		CRAFTING_4_0, CRAFTING_4_1, CRAFTING_4_2, CRAFTING_4_3, CRAFTING_4_4,
	};
	
	/**
	 * Indexed by crafting level from 0; it has three entries, the same as MAX_CRAFTING_LEVEL.
	 */
	public static final int[][] CRAFTING_ARRANGEMENTS = {
		CRAFTING_0_ARRANGEMENT, 
		CRAFTING_1_ARRANGEMENT,
		CRAFTING_2_ARRANGEMENT
	};
	
	/**
	 * Each matrix maps a position 0 to 8 of a 3 by 3 row-major grid to its position for one
	 * facing; the north matrix is the identity.
	 */
	public static final int[] ORIENTATION_NORTH_MATRIX = {
		0, 1, 2,
		3, 4, 5,
		6, 7, 8
	};
	
	/**
	 * East is the identity grid turned a quarter turn clockwise: source 0 (top-left) maps to 6
	 * (bottom-left).
	 */
	public static final int[] ORIENTATION_EAST_MATRIX = {
		6, 3, 0,
		7, 4, 1,
		8, 5, 2
	};
	
	/**
	 * South is a half turn: every position p maps to 8 - p, for example 1 to 7.
	 */
	public static final int[] ORIENTATION_SOUTH_MATRIX = {
		8, 7, 6,
		5, 4, 3,
		2, 1, 0
	};
	
	/**
	 * West is a quarter turn counter-clockwise: source 0 maps to 2 and source 2 maps to 8.
	 */
	public static final int[] ORIENTATION_WEST_MATRIX = {
		2, 5, 8,
		1, 4, 7,
		0, 3, 6
	};
	
	/**
	 * Base time per tile in update's path progress, multiplied by the movement speed from the
	 * stats. At speed 1.0 a 5-point path (4 steps) needs 4 * 270 = 1080 units of elapsed time to
	 * finish.
	 */
	public static final long TILE_TRAVERSAL_TIME = 270l;
	
	public static final int MAX_CRAFTING_LEVEL = 3;
	
	/**
	 * Per-instance logger for rejected equipment insertions and for bad spellbook or stats data.
	 */
	private Logger                   logger         = LoggerFactory.getLogger(Character.class);
	
    /**
     * Spell ids. On load and save an id is kept only if the world's item definitions contain it,
     * and learnSpell never adds a duplicate.
     */
    private List<String>             spellbook      = new ArrayList<String>();
    
    /**
     * Index into appearances used by getAppearance; setAppearanceIndex only accepts values inside
     * that array.
     */
    private int                      appearanceIndex;
    private Appearance[]             appearances;
    
    /**
     * One array per stored block, with null for an empty slot. getInventoryBlock and
     * getCraftingContents return these arrays themselves, so writes through them skip
     * setInventory's checks and notifications.
     */
    private ItemInstance[] equipment       = new ItemInstance[EQUIPMENT_SIZE];
    private ItemInstance[] inventory       = new ItemInstance[INVENTORY_SIZE];
    private ItemInstance[] actionPlay      = new ItemInstance[ACTION_PLAY_SIZE];
    private ItemInstance[] actionEdit      = new ItemInstance[ACTION_EDIT_SIZE];
    private ItemInstance[] crafting        = new ItemInstance[CRAFTING_SIZE];
    
    /**
     * The constructor sets these to 1 and 0; fromJSONObject defaults missing keys to 100 and 1.
     */
    private int                      baseHealth;
    private int                      baseStamina;
    
    private int                      baseHealthRegenRate;
    private int                      baseStaminaRegenRate;
    
    /**
     * World instance whose terrain and NPC cache are consulted for path checks, orientation,
     * location wrapping and NPC lookup.
     */
    private long                     instanceId;
	private String                   name;
	
	/**
	 * Holds a compass code; fromJSONObject writes it straight from saved data, without
	 * setOrientation's checks.
	 */
	private int                      orientation;
	
	/**
	 * Tile points being followed; null means not pathing. setPath replaces the list and resets
	 * pathCompletion to zero.
	 */
	private List<Point>              path;
	/**
	 * Fraction of the whole path covered, starting at 0; update finishes the path once it reaches
	 * 1.
	 */
	private float                    pathCompletion;
	
	/**
	 * Assigned only in fromJSONObject or initCharacterStats, so it is null until a load has run.
	 */
	private ICharacterStats          characterStats;
	
	/**
	 * Selected target, set and cleared by callers; it is independent of the attacker fields.
	 */
	private Character                target;
	
    private ICurrency                currency;
	
    /**
     * Loaded in the constructor and bound to this character; while it reports directional
     * movement, update skips path following.
     */
    private IDirectionalMovement     directionalMovement;
    
	/**
	 * When set, update's next tile step places the character directly and runs this handler
	 * instead of queuing a move; it is cleared after that one use.
	 */
	private PlayerPathDeferred deferredPath;
	
	/**
	 * dead comes from saved data and is cleared by revived; playingDead is set by playDead. isDead
	 * is true if either flag is set.
	 */
	protected boolean                dead;
	protected boolean                playingDead;
	protected boolean                undead;
	
	/**
	 * Free-form namespaced properties; null until loaded or first set, and written out only when
	 * non-null.
	 */
	private JSONObject               props;
	
	/**
	 * attackTime is -1 exactly when attacker is null, and update relies on that before comparing
	 * it with the server time.
	 */
	private Character                attacker;
	private long                     attackTime;
	
	
	/**
	 * Currency and directional movement implementations are loaded by class name from the world's
	 * subsystem settings, so State must already have a world; a load failure goes to the fatal
	 * error handler. Stats and appearances are not created here; fromJSONObject and setAppearance
	 * supply them.
	 */
	public Character(String name, long instanceId) {
		super();
		
		// With null, this only sets attackTime to -1 and does not read the server time.
		this.setAttacker(null);
		
		try {
            currency = (ICurrency)net.elvolin.state.character.Character.class.getClassLoader().loadClass(State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY")).newInstance();
        }
        catch(Exception e) {
            State.instance().getFatalErrorHandler().handleFatalError(e);
        }
		
		try {
            directionalMovement = (IDirectionalMovement)net.elvolin.state.character.Character.class.getClassLoader().loadClass(State.instance().getWorld().getSubsystems().getSubsystemImplementation("DIRECTIONAL.MOVEMENT")).newInstance();
            // The movement implementation needs its character before update calls into it.
            directionalMovement.setCharacter(this);
        }
        catch(Exception e) {
            State.instance().getFatalErrorHandler().handleFatalError(e);
        }
		
		Arrays.fill(equipment, null);
		Arrays.fill(inventory, null);
		Arrays.fill(actionPlay, null);
		Arrays.fill(actionEdit, null);
		Arrays.fill(crafting, null);
		
		baseHealth = 1;
		baseStamina = 1;
		
		baseHealthRegenRate = 0;
		baseStaminaRegenRate = 0;
		
		this.name = name;
		this.instanceId = instanceId;
		// Starts at tile (0, 0) with no sub-tile offset until loaded loc and stLoc replace these
		// values.
		this.setLocation(new Point(0, 0));
		this.setSubTileLocation(new SubTileLocation(0.0d, 0.0d));
		path = null;
		pathCompletion = 0.0f;
		deferredPath = null;
		
		dead = false;
		playingDead = false;
		undead = false;
	}
	
	/**
	 * Derived from the sprite definition name: male, female, or neuter otherwise.
	 */
	public int getGender() {
		// Needs appearances to be set. The suffix check is case-sensitive, and Female ends in a
		// lower-case male, so it doesn't match Male by mistake.
		if(getAppearance().getSpriteDefinition().getName().endsWith("Male")) {
			return GENDER_MALE;
		}
		else if(getAppearance().getSpriteDefinition().getName().endsWith("Female")) {
			return GENDER_FEMALE;
		}
		
		return GENDER_NEUTER;
	}
	
	/**
	 * Returns the live props object, or null if none has been loaded or set.
	 */
	final JSONObject getProps() {
		return this.props;
	}
	
	/**
	 * keyPath is resolved against props by FileUtils.getNamespacedProperty.
	 */
	public Object getProp(String keyPath) {
		return FileUtils.getNamespacedProperty(keyPath, props);
	}
	
	/**
	 * props is reassigned from the helper's return value rather than changed in place, so the
	 * helper decides the resulting object, including when props was null.
	 */
	public void setProp(String[] keyPath, Object value) {
		this.props = FileUtils.setNamespacedProperty(keyPath, value, props);
	}
	
	/**
	 * Splits on literal dots, so a.b.c becomes the three-part key path a, b, c.
	 */
	public void setProp(String keyPath, Object value) {
	    this.props = FileUtils.setNamespacedProperty(keyPath.split("\\."), value, props);
    }
	
	/**
	 * Returns the backing list itself; changes made through it bypass learnSpell's duplicate
	 * check.
	 */
	public final List listSpellbookContents() {
	    return this.spellbook;
	}
	
	/**
	 * Adding an id that is already present does nothing.
	 */
	public void learnSpell(String spellId) {
	    if(!this.spellbook.contains(spellId)) {
	        this.spellbook.add(spellId);
	    }
	}
	
	/**
	 * Ids that aren't in the spellbook are ignored.
	 */
	public void forgetSpell(String spellId) {
	    if(this.knowsSpell(spellId)) {
	        this.spellbook.remove(spellId);
	    }
	}
	
	public boolean knowsSpell(String spellId) {
	    return this.spellbook.contains(spellId);
	}
	
	public ICurrency getCurrency() {
        return currency;
    }
	
	public IDirectionalMovement getDirectionalMovement() {
        return directionalMovement;
    }
	
	/**
	 * Unknown block numbers leave data null and give 0. For example, an inventory holding 3 items
	 * gives 45 - 3 = 42.
	 */
	public int countEmptySlots(int block) {
		ItemInstance[] data = null;
		int  count = 0;
		
		switch(block) {
			case EQUIPMENT_BLOCK:
				data = equipment;
				break;
			case INVENTORY_BLOCK:
				data = inventory;
				break;
			case ACTION_PLAY_BLOCK:
				data = actionPlay;
				break;
			case ACTION_EDIT_BLOCK:
				data = actionEdit;
				break;
			case CRAFTING_BLOCK:
				data = crafting;
				break;
		}
		
		if(data != null) {
			for(int i=0; i<data.length; i++) {
				if(data[i] == null) ++count;
			}
		}
		
		return count;
	}
	
	/**
	 * Scans from position 0 and returns the lowest empty index; returns -1 when the block is full
	 * or isn't stored here.
	 */
	public int firstEmptySlot(int block) {
		ItemInstance[] data = null;
		
		switch(block) {
			case EQUIPMENT_BLOCK:
				data = equipment;
				break;
			case INVENTORY_BLOCK:
				data = inventory;
				break;
			case ACTION_PLAY_BLOCK:
				data = actionPlay;
				break;
			case ACTION_EDIT_BLOCK:
				data = actionEdit;
				break;
			case CRAFTING_BLOCK:
				data = crafting;
				break;
		}
		
		if(data != null) {
			for(int i=0; i<data.length; i++) {
				if(data[i] == null) return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the live array, so callers see slots directly and can change them; returns null for
	 * block numbers not stored here.
	 */
	public final ItemInstance[] getInventoryBlock(int block) {
		switch(block) {
			case EQUIPMENT_BLOCK:
				return equipment;
			case INVENTORY_BLOCK:
				return inventory;
			case ACTION_PLAY_BLOCK:
				return actionPlay;
			case ACTION_EDIT_BLOCK:
				return actionEdit;
			case CRAFTING_BLOCK:
				return crafting;
		}
		
		return null;
	}
	
	/**
	 * Only drops the path; no move command is queued, so the character stays on its current tile.
	 */
	public void cancelPath() {
		setPath(null);
	}

	public boolean isPathing() {
		return path != null ? true : false;
	}
	
	/**
	 * Called every tick. It expires the attacker, ticks the stats, then runs either directional
	 * movement or path following, never both in one call. For a path, the completed fraction is
	 * turned into a tile index before and after the advance, and the step logic runs only when
	 * that index changes, so several ticks can pass on one tile.
	 */
	public void update(long elapsed) {
	    // The attacker is forgotten 15 seconds after the last attack.
	    if(attackTime != -1 && State.instance().getGame().getCurrentServerTime() - attackTime >= 15000l) {
	        setAttacker(null);
	    }
	    
	    // Requires characterStats to have been loaded.
	    characterStats.update(elapsed);
	    
		if(directionalMovement.isDirectionallyMoving()) {
		    directionalMovement.handleDirectionalMovement(elapsed);
		}
		else if (isPathing()) {
			int       distance;
	
			// Tile index before this tick's advance; it is also the point to fall back to if the
			// next tile is blocked.
			distance    = (int)Math.floor(pathCompletion * path.size());
			
			// divide by number of tiles in the path. This yields the total completion percentage.
			pathCompletion += elapsed / ((double)(path.size() - 1) * ((double)TILE_TRAVERSAL_TIME * getCharacterStats().getMovementSpeed()));
			
			// Example: 5 points, speed 1.0, completion 0.35 and elapsed 108. Before the advance,
			// floor(0.35 * 5) = 1. The advance adds 108 / (4 * 270) = 0.1, so completion becomes
			// 0.45 and this index is floor(2.25) = 2, a new tile.
			int ind = (int)Math.floor(pathCompletion * path.size());
			
			// Near the end the product can reach path.size(), for example 1.0 * 5 = 5, so the
			// index is clamped to the last point.
			if(ind > path.size() - 1) {
			    ind = path.size() - 1;
			}
	
			// A death mid-path also ends it. The final move asks for cancelPath, orientation comes
			// from the last two points, then the subclass hook runs; returning skips the step
			// logic below.
			if (pathCompletion >= 1.0f || isDead()) {
			    try {
			        CommandProperties props;
			        
			        (props = new CommandProperties()).setCharacter("character", this);
	                props.setPoint("location", path.get(ind));
	                props.setBoolean("cancelPath", true);
	                // Either exception from queuing the move is ignored, and the path still
	                // finishes locally.
	                State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.MOVE", props);
	            }
	            catch(CommandNotSupportedException|IsNotServerInvokedCommand e) {
		        }
			    
			    // An ORIENTATION_INVALID result, for example from a one-point path or a diagonal
			    // last step, leaves the orientation unchanged.
			    setOrientation(findOrientationBasedOnPath());
			    pathingCompleted();
			    
				return;
			}
			else if (ind != distance) {
			    Point location = path.get(ind);
			    
			    // A blocked tile sends the character back to the previous index's point with
			    // cancelPath set; the local path field isn't cleared here.
			    if(State.instance().getWorld().getInstance(this.instanceId).getTerrain().getChunkForCoord(location.getX(), location.getY()).isTileImpassable(location)) {
			        try {
	                    CommandProperties props;
	                    
	                    (props = new CommandProperties()).setCharacter("character", this);
	                    props.setPoint("location", path.get(distance));
	                    props.setBoolean("cancelPath", true);
                        State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.MOVE", props);
	                }
	                catch(CommandNotSupportedException|IsNotServerInvokedCommand e) {
                    }
	            }
			    else {
			        // Normal step: queue a move to the new tile without cancelling, turn to face
			        // along this step with the broadcast suppressed, then return.
			        if(deferredPath == null) {
	                    try {
	                        CommandProperties props;
	                        
	                        (props = new CommandProperties()).setCharacter("character", this);
	                        props.setPoint("location", location);
	                        props.setBoolean("cancelPath", false);
		                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.MOVE", props);
		                }
		                catch(CommandNotSupportedException|IsNotServerInvokedCommand e) {
		                }
	                    
	                    // The old point comes first, so for example a step from (3, 5) to (4, 5)
	                    // keeps Y the same and the direction is decided by comparing X.
	                    setOrientation(findOrientationBasedOnPath(path.get(distance), path.get(ind)), true);
				    	return;
			        }
			        
			        // With a deferred path pending, the tile is set locally instead of by command
			        // and the handler runs; any exception is swallowed so the reset below still
			        // happens.
			        try {
		                setLocation(location);
			            deferredPath.handle();
			        }
			        catch (Exception e) {
			        }
			        
			        // Cleared after one use, so later steps go back to queued moves.
			        deferredPath = null;
			    }
			}
		}
	}

	/**
	 * Same index formula as update but without its clamp; path must be non-null.
	 */
	public int getCurrentPathTileIndex() {
		return (int)Math.floor(pathCompletion * path.size());
	}
	
	/**
	 * Called by update after the final move has been queued and the orientation set, when the path
	 * is complete or the character is dead.
	 */
	public abstract void pathingCompleted();

	/**
	 * Maps a 3 by 3 grid position through the current facing's matrix; for example, facing west,
	 * position 0 gives 2. Positions outside 0 to 8 give INVALID_SLOT.
	 */
	public final int getOrientationModifierMatrixPosition(int sourcePosition) {
		if (sourcePosition >= 0 && sourcePosition <= 8) {
			return getOrientationModifierMatrix()[sourcePosition];
		} else {
			return INVALID_SLOT;
		}
	}

	/**
	 * Any orientation outside the four compass codes, such as ORIENTATION_INVALID, is treated as
	 * south.
	 */
	public final int[] getOrientationModifierMatrix() {
		switch (orientation) {
		case ORIENTATION_NORTH:
			return ORIENTATION_NORTH_MATRIX;
		case ORIENTATION_EAST:
			return ORIENTATION_EAST_MATRIX;
		case ORIENTATION_SOUTH:
			return ORIENTATION_SOUTH_MATRIX;
		case ORIENTATION_WEST:
			return ORIENTATION_WEST_MATRIX;
		default:
			return ORIENTATION_SOUTH_MATRIX;
		}
	}

	/**
	 * Only straight steps have a direction: equal Y compares X, equal X compares Y, and any other
	 * step gives ORIENTATION_INVALID. The difference comes from FastMath.diff with the instance's
	 * terrain size; zero or less means east or south, more means west or north. Points equal on
	 * both axes take the X branch.
	 */
	public int findOrientationBasedOnPath(Point point1, Point point2) {
		if (point1.getY() == point2.getY()) {
			if(FastMath.diff(point1.getX(), point2.getX(), State.instance().getWorld().getInstance(getInstanceId()).getTerrain().getSize()) <= 0) {
				return ORIENTATION_EAST;
			}
			else {
			    return ORIENTATION_WEST;
			}
		} else if (point1.getX() == point2.getX()) {
			if(FastMath.diff(point1.getY(), point2.getY(), State.instance().getWorld().getInstance(getInstanceId()).getTerrain().getSize()) <= 0) {
				return ORIENTATION_SOUTH;
			}
			else {
			    return ORIENTATION_NORTH;
			}
		} else {
			return ORIENTATION_INVALID;
		}
	}

	/**
	 * Uses the last two points, so it needs at least two; a null path or a shorter one gives
	 * ORIENTATION_INVALID.
	 */
	public int findOrientationBasedOnPath() {
		if(path == null || path.size() <= 1) return ORIENTATION_INVALID;
		
		return findOrientationBasedOnPath(path.get(path.size() - 2), path.get(path.size() - 1));
	}

	public int getOrientation() {
		return orientation;
	}
	
	/**
	 * This form always broadcasts a change.
	 */
	public void setOrientation(int orientation) {
	    setOrientation(orientation, false);
    }

	/**
	 * Changes the value only when it is one of the four compass codes and differs from the current
	 * one, so repeated or invalid codes queue nothing.
	 */
	public void setOrientation(int orientation, boolean suppressBroadcast) {
		if (this.orientation != orientation && (orientation == ORIENTATION_NORTH || orientation == ORIENTATION_SOUTH
				|| orientation == ORIENTATION_EAST || orientation == ORIENTATION_WEST)) {
			this.orientation = orientation;
			
			if(!suppressBroadcast) {
    			try {
                    CommandProperties props;
                    
                    (props = new CommandProperties()).setCharacter("character", this);
                    props.setInt("orientation", getOrientation());
                    // Queues an orientation command with the new value; if queuing fails, the
                    // field has still changed.
                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.ORIENTATION", props);
                }
                catch(CommandNotSupportedException|IsNotServerInvokedCommand e) {
                    return;
                }
			}
		}
	}
	
	public Character getTarget() {
        return target;
    }
	
	public void clearTarget() {
	    this.target = null;
    }
	
	public void setTarget(Character target) {
        this.target = target;
    }
	
	public ICharacterStats getCharacterStats() {
        return characterStats;
    }
	
	/**
	 * Stores an item, or null to clear, at a position in a block. The position isn't range-checked
	 * here, so it must lie inside the block's array. Only equipment has rules: the slot must be
	 * allowed, the stats hear of the old and new item, and a sprite update is queued. For any
	 * non-null item the definition's lifecycle handler then receives the new ItemLocation.
	 */
	public void setInventory(int position, int block, ItemInstance itemInstance) {
		switch(block) {
			case EQUIPMENT_BLOCK:
				// An item without equipment presence gets an empty slot list.
				List<Integer> equipSlots = itemInstance != null && itemInstance.getItemDef().getEquipmentPresence() != null ?
						itemInstance.getItemDef().getEquipmentPresence().getEquippableSlots() : new ArrayList<Integer>();

				// Examples: clearing with null passes; an item equippable in slots [0, 6] passes
				// at 0 and is rejected at 1; an item with no equippable slots is always rejected.
				if (itemInstance != null && equipSlots.size() == 0 || (equipSlots.size() > 0 && !equipSlots.contains(position))) {
					logger.error("Invalid item inventory insertion for {}.", itemInstance.getItemDef().getItemId());
					break;
				}

				ItemInstance old = equipment[position];
				
				equipment[position] = itemInstance;
				
				// Stats can still be null while fromJSONObject restores the inventory, because
				// stats are loaded after it.
				if(getCharacterStats() != null) {
				    getCharacterStats().equipmentChanged(position, old, equipment[position]);
				}
				
				try {
                    CommandProperties props;
                    
                    (props = new CommandProperties()).setCharacter("character", this);
                    // Queued so the character's sprite can reflect the changed equipment.
                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.CHARACTER.SPRITE.UPDATE", props);
                }
                catch(CommandNotSupportedException|IsNotServerInvokedCommand e) {
                }

				break;
			case INVENTORY_BLOCK:
				inventory[position] = itemInstance;
				break;
			case ACTION_PLAY_BLOCK:
			    actionPlay[position] = itemInstance;
				break;
			case ACTION_EDIT_BLOCK:
				actionEdit[position] = itemInstance;
				break;
			case CRAFTING_BLOCK:
				crafting[position] = itemInstance;
				break;
		}
		
		if(itemInstance != null) {
			// Runs for every non-null item after the switch and tells its definition where the
			// item now sits.
			itemInstance.getItemDef().getItemLifecycleHandler().itemMoved(itemInstance, new ItemLocation(this, block, position));
		}
	}
	
	/**
	 * Reads the slot's package-visible fields directly.
	 */
	public ItemInstance getInventoryItem(InventorySlot slot) {
		return getInventoryItem(slot.index, slot.block);
	}

	/**
	 * Out-of-range positions and unknown blocks return null instead of throwing.
	 */
	public ItemInstance getInventoryItem(int position, int block) {
		switch (block) {
		case EQUIPMENT_BLOCK:
			if (position < 0 || position >= EQUIPMENT_SIZE)
				return null;
			return equipment[position];
		case INVENTORY_BLOCK:
			if (position < 0 || position >= INVENTORY_SIZE)
				return null;
			return inventory[position];
		case ACTION_PLAY_BLOCK:
			if (position < 0 || position >= ACTION_PLAY_SIZE)
				return null;
			return actionPlay[position];
		case ACTION_EDIT_BLOCK:
			if (position < 0 || position >= ACTION_EDIT_SIZE)
				return null;
			return actionEdit[position];
		case CRAFTING_BLOCK:
			if (position < 0 || position >= CRAFTING_SIZE)
				return null;
			return crafting[position];
		}

		return null;
	}
	
	/**
	 * Matches by item id string across the item's equippable equipment slots, action play and
	 * inventory, but not action edit or crafting. Stackable items count their stack size, others
	 * count 1, and the method returns as soon as the total reaches count. Example: count 10 with
	 * stacks of 4 and 7 gives 4, then 11, so true. A count of 0 still needs one matching item.
	 */
	public boolean hasEnoughOfItem(Item itemDef, int count) {
	    List<Integer> equipSlots = itemDef.getEquipmentPresence() == null ?
                new ArrayList<Integer>() : itemDef.getEquipmentPresence().getEquippableSlots();
        
        int total = 0;
        
        // Check equipment inventory.
        ItemInstance itemInstance;
        
        for(Integer es : equipSlots) {
            if(
                (itemInstance = getInventoryItem(es, EQUIPMENT_BLOCK)) != null && 
                itemInstance.getItemDef().getItemId().equals(itemDef.getItemId())
            ) {
                total += itemDef.isStackable() ? itemInstance.getStackSize() : 1;
                
                if(total >= count) {
                    return true;
                }
            }
        }
        
        // Check action play inventory.
        for (int i = 0; i < ACTION_PLAY_SIZE; i++) {
            if(
                (itemInstance = getInventoryItem(i, ACTION_PLAY_BLOCK)) != null && 
                itemInstance.getItemDef().getItemId().equals(itemDef.getItemId())
            ) {
                total += itemDef.isStackable() ? itemInstance.getStackSize() : 1;
                
                if(total >= count) {
                    return true;
                }
            }
        }
        
        // Check inventory content.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if(
                (itemInstance = getInventoryItem(i, INVENTORY_BLOCK)) != null && 
                itemInstance.getItemDef().getItemId().equals(itemDef.getItemId())
            ) {
                total += itemDef.isStackable() ? itemInstance.getStackSize() : 1;
                
                if(total >= count) {
                    return true;
                }
            }
        }
		
		return false;
	}
	
	/**
	 * Searches the same three areas as hasEnoughOfItem and returns true at the first item whose id
	 * matches.
	 */
	public boolean hasItem(Item itemDef) {
	    List<Integer> equipSlots = itemDef.getEquipmentPresence() == null ?
                new ArrayList<Integer>() : itemDef.getEquipmentPresence().getEquippableSlots();
        
        // Check equipment inventory.
        ItemInstance itemInstance;
        
        for(Integer es : equipSlots) {
            if(
                (itemInstance = getInventoryItem(es, EQUIPMENT_BLOCK)) != null && 
                itemInstance.getItemDef().getItemId().equals(itemDef.getItemId())
            ) {
                return true;
            }
        }
        
        // Check action play inventory.
        for (int i = 0; i < ACTION_PLAY_SIZE; i++) {
            if(
                (itemInstance = getInventoryItem(i, ACTION_PLAY_BLOCK)) != null && 
                itemInstance.getItemDef().getItemId().equals(itemDef.getItemId())
            ) {
                return true;
            }
        }
        
        // Check inventory content.
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if(
                (itemInstance = getInventoryItem(i, INVENTORY_BLOCK)) != null && 
                itemInstance.getItemDef().getItemId().equals(itemDef.getItemId())
            ) {
                return true;
            }
        }
        
        return false;
	}
	
	/**
	 * Looks for this exact instance, compared by reference, in the same three areas.
	 */
	public boolean hasItem(ItemInstance item) {
		List<Integer> equipSlots = item.getItemDef().getEquipmentPresence() == null ?
				new ArrayList<Integer>() : item.getItemDef().getEquipmentPresence().getEquippableSlots();

		// Check equipment inventory.
		ItemInstance itemInstance;

		for (Integer es : equipSlots) {
			if ((itemInstance = getInventoryItem(es, EQUIPMENT_BLOCK)) != null && itemInstance == item) {
				return true;
			}
		}

		// Check action play inventory.
		for (int i = 0; i < ACTION_PLAY_SIZE; i++) {
			if ((itemInstance = getInventoryItem(i, ACTION_PLAY_BLOCK)) != null && itemInstance == item) {
				return true;
			}
		}

		// Check inventory content.
		for (int i = 0; i < INVENTORY_SIZE; i++) {
			if ((itemInstance = getInventoryItem(i, INVENTORY_BLOCK)) != null && itemInstance == item) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Default search with neither preference nor force.
	 */
	public boolean canAssignItem(Item itemDef, int count) {
	    return canAssignItem(itemDef, count, false, false, null);
	}
	
	/**
	 * The fourth argument is passed on as findAvailableSlotForItem's force flag. Returns true
	 * whenever a slot index was found; the search itself may also send a message to a player.
	 */
	public boolean canAssignItem(Item itemDef, int count, boolean preferInventory, boolean preferActionPlay,
	        String sourceVmId) {
		InventorySlot slot = findAvailableSlotForItem(itemDef, count, preferInventory, preferActionPlay, sourceVmId);

		if (slot.getIndex() < 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Resolves the id through the world's item cache, then looks for that instance by reference in
	 * equipment, action play, inventory and crafting, in that order. Returns {block, index}, for
	 * example {INVENTORY_BLOCK, 7}, or null when the id is unknown or the character doesn't hold
	 * the item.
	 */
	public int[] findSlotWithItem(long itemInstanceId) {
		ItemInstance item      = State.instance().getWorld().getItemCache().getItemInstance(itemInstanceId);
		Item itemDef  = item != null ? item.getItemDef() : null;
		List<Integer> equipSlots = itemDef == null || itemDef.getEquipmentPresence() == null ?
			new ArrayList<Integer>() : itemDef.getEquipmentPresence().getEquippableSlots();

		if (item != null) {
			// Check equipment inventory.
			for (Integer es : equipSlots) {
				if (getInventoryItem(es, EQUIPMENT_BLOCK) == item) {
					return new int[]{EQUIPMENT_BLOCK, es};
				}
			}

			// Check action play inventory.
			for (int i = 0; i < ACTION_PLAY_SIZE; i++) {
				if (getInventoryItem(i, ACTION_PLAY_BLOCK) == item) {
					return new int[]{ACTION_PLAY_BLOCK, i};
				}
			}

			// Check inventory content.
			for (int i = 0; i < INVENTORY_SIZE; i++) {
				if (getInventoryItem(i, INVENTORY_BLOCK) == item) {
					return new int[]{INVENTORY_BLOCK, i};
				}
			}

			// Check crafting.
            for (int i = 0; i < CRAFTING_SIZE; i++) {
                if (getInventoryItem(i, CRAFTING_BLOCK) == item) {
                    return new int[]{CRAFTING_BLOCK, i};
                }
            }
		}

		return null;
	}
	
	/**
	 * Equipment entries are the empty equippable slots. Action play and inventory entries are
	 * slots already holding this same definition, compared by reference. Elements are
	 * InventorySlot.
	 */
	public List findAllSlotsWithItem(Item itemDef) {
	    // Raw list whose elements are InventorySlot.
	    List slots   = new ArrayList();
		List<Integer> equipSlots = itemDef.getEquipmentPresence() == null ?
			new ArrayList<Integer>() : itemDef.getEquipmentPresence().getEquippableSlots();
		ItemInstance itemInstance;
		

		// Check equipment inventory.
		for (Integer es : equipSlots) {
		    // Only empty equippable slots are collected, so looking up these entries gives null.
		    if(getInventoryItem(es, EQUIPMENT_BLOCK) == null) {
		        slots.add(new InventorySlot(es, EQUIPMENT_BLOCK));
		    }
		}

		// Check action play inventory.
		for (int i = 0; i < ACTION_PLAY_SIZE; i++) {
		    // Definitions are compared by reference here, unlike the id comparison in hasItem.
		    if((itemInstance = getInventoryItem(i, ACTION_PLAY_BLOCK)) != null && itemInstance.getItemDef() == itemDef) {
		        slots.add(new InventorySlot(i, ACTION_PLAY_BLOCK));
		    }
		}

		// Check inventory content.
		for (int i = 0; i < INVENTORY_SIZE; i++) {
		    if((itemInstance = getInventoryItem(i, INVENTORY_BLOCK)) != null && itemInstance.getItemDef() == itemDef) {
		        slots.add(new InventorySlot(i, INVENTORY_BLOCK));
		    }
		}
		
		return slots;
	}
	
	public InventorySlot findAvailableSlotForItem(Item itemDef, int count) {
	    return findAvailableSlotForItem(itemDef, count, false, false, null);
	}

	/**
	 * Picks where count more of itemDef would go, returning that slot or (-1, -1). Steps in order:
	 * the inventoryLimit check; an empty equippable slot; refusal for edit-mode-only,
	 * non-instanced or placeable items; a stack with room in action play, then in the inventory;
	 * the first empty action play slot; the first empty inventory slot. preferInventory and force
	 * each skip the equipment and stacking steps.
	 */
	public InventorySlot findAvailableSlotForItem(Item itemDef, int count, boolean preferInventory, boolean force, String sourceVmId) {
			
		List<Integer> equipSlots = itemDef.getEquipmentPresence() == null ?
				new ArrayList<Integer>() : itemDef.getEquipmentPresence().getEquippableSlots();

		// Findings.
		int foundPosition = -1;
		int foundBlock    = -1;

        ItemInstance itemInstance;
        
        // Counts what is already held in action play and inventory stacks plus the requested
        // count. For example, a limit of 5 with stacks of 2 and 2 and a count of 2 gives 6 > 5, so
        // the item is refused. Any exception here, including one from the client message, is
        // swallowed and the search continues.
        if(itemDef.getProps().has("inventoryLimit")) {
            try {
                int maxCount = itemDef.getProps().getInt("inventoryLimit");
                int foundCount = count;
                
                List<InventorySlot> slots = findAllSlotsWithItem(itemDef);
                
                for(InventorySlot slot : slots) {
                    // Equipment entries from findAllSlotsWithItem are empty slots, so only action
                    // play and inventory stacks add to the count.
                    if((itemInstance = getInventoryItem(slot)) != null && itemInstance.getItemDef() == itemDef) {
                        foundCount += itemInstance.getItemDef().isStackable() ?
                                itemInstance.getStackSize() : 1;
                    }
                }
                
                if(foundCount > maxCount) {
                    if(this instanceof PlayerCharacter) {
                        Command.logToClient(
                                new StringBuilder()
                                    .append("You cannot possibly carry more than ")
                                    .append(maxCount)
                                    .append(" of ")
                                    .append(itemDef.getName())
                                    .append(" at any one time.").toString(),
                                "#F00",
                                "inventory",
                                (PlayerCharacter)this
                        );
                    }
                    
                    return new InventorySlot(-1, -1);
                }
            }
            catch(Exception e) {}
        }

		// Unless told to prefer the inventory or to force the assignment, try an empty equipment slot first.
		if(!preferInventory && !force) {
			for (Integer es : equipSlots) {
				if (getInventoryItem(es, EQUIPMENT_BLOCK) == null) {
					foundPosition = es;
					foundBlock    = EQUIPMENT_BLOCK;
					break;
				}
			}
		}

		// This check comes after the equipment search, so an equipment slot already found is
		// discarded for these kinds of items.
		if (itemDef.isEditModeOnly() || itemDef.isNonInstanced() || itemDef.isPlaceable()) {
			return new InventorySlot(INVALID_SLOT, INVALID_BLOCK);
		}

		// Check action play inventory for a stack with room (at most 64).
		if(foundPosition == -1 && !preferInventory && !force) {
			for (int i = 0; i < ACTION_PLAY_SIZE; i++) {
				// Joins an existing stack only if the result stays at or under 64. For example,
				// count 10 on a stack of 60 would make 70 and is skipped; on a stack of 50 it
				// makes 60 and is taken.
				if ((itemInstance = getInventoryItem(i, ACTION_PLAY_BLOCK)) != null && 
	                itemDef.isStackable() && itemInstance.getItemDef() == itemDef && count + itemInstance.getStackSize() <= 64) {
				    foundPosition = i;
				    foundBlock    = ACTION_PLAY_BLOCK;
				    break;
				}
			}
		}

		// A stackable item may use the spot as long as the stack doesn't exceed 64.
		if(foundPosition == -1 && !preferInventory && !force) {
			for (int i = 0; i < INVENTORY_SIZE; i++) {
				if ((itemInstance = getInventoryItem(i, INVENTORY_BLOCK)) != null && 
				    itemDef.isStackable() && itemInstance.getItemDef() == itemDef && count + itemInstance.getStackSize() <= 64) {
				    foundPosition = i;
				    foundBlock    = INVENTORY_BLOCK;
	                break;
				}
			}
		}
		
		// Check action play inventory.
        if(foundPosition == -1) {
            // These fallbacks run even with preferInventory or force, and action play is still
            // tried before the inventory.
            for (int i = 0; i < ACTION_PLAY_SIZE; i++) {
                if (getInventoryItem(i, ACTION_PLAY_BLOCK) == null) {
                    foundPosition = i;
                    foundBlock    = ACTION_PLAY_BLOCK;
                    break;
                }
            }
        }
        
        // Check inventory content.
        if(foundPosition == -1) {
            for (int i = 0; i < INVENTORY_SIZE; i++) {
                if (getInventoryItem(i, INVENTORY_BLOCK) == null) {
                    foundPosition = i;
                    foundBlock    = INVENTORY_BLOCK;
                    break;
                }
            }
        }
		
        // Only a PlayerCharacter is told the inventory is full; the returned slot then holds -1 in
        // both fields.
        if(foundPosition == -1 && this instanceof PlayerCharacter) {
            try {
                Command.logToClient(
                        "Your inventory is full.",
                        "#FFF",
                        "inventory",
                        (PlayerCharacter)this
                );
            }
            catch (IOException e) {}
        }

		return new InventorySlot(foundPosition, foundBlock);
	}

	public void setAppearance(JSONArray appearanceList) {
		// Picks a random index with FastMath.randomIndexFrom. fromJSONObject uses this form and no
		// index is saved, so each reload chooses the appearance anew.
		setAppearance(appearanceList, FastMath.randomIndexFrom(appearanceList));
	}
	
	/**
	 * Builds one Appearance per JSON entry, then selects index if it lies inside the array and a
	 * random one otherwise. Any exception is swallowed.
	 */
	public void setAppearance(JSONArray appearanceList, int index) {
		try {
			appearances = new Appearance[appearanceList.length()];

			for (int i = 0; i < appearanceList.length(); i++) {
				appearances[i] = new Appearance(this, appearanceList.getJSONObject(i));
			}

			if(index >= 0 && index < appearances.length) {
			    setAppearanceIndex(index);
			}
			else {
                setAppearanceIndex(FastMath.randomIndexFrom(appearanceList));
            }
		} catch (Exception e) {
		}
	}
	
	public void setAppearanceIndex(int index) {
	    // Out-of-range indexes keep the current one; appearances must already be set.
	    if(index != this.appearanceIndex && index >= 0 && index < appearances.length) {
	        this.appearanceIndex = index;
	    }
	}
	
	public int getAppearanceIndex() {
	    return this.appearanceIndex;
	}

	public Appearance getAppearance() {
		// Needs setAppearance to have run first.
		return appearances[appearanceIndex];
	}

	public Appearance[] getAppearances() {
		return appearances;
	}

	/**
	 * Saving passes false and leaves imageHash out; with true, each entry gets the hash when its
	 * appearance has one.
	 */
	public JSONArray getSerializedAppearances(boolean withHash) {
		JSONArray json = new JSONArray();

		for (Appearance appearance : appearances) {
			JSONObject   aPojo;

			json.put((aPojo = appearance.toJSONObject()));

			if(withHash) {
				if (appearance.getImageHash() != null) {
					aPojo.put("imageHash", appearance.getImageHash());
				}
			}
		}

		return json;
	}

	/**
	 * @return the path
	 */
	public final List getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(List path) {
		// Any new path, including null, restarts completion at zero.
		this.path = path;
		setPathCompletion(0.0f);
	}

	/**
	 * @return the pathCompletion
	 */
	public float getPathCompletion() {
		return pathCompletion;
	}

	/**
	 * @param pathCompletion
	 *            the pathCompletion to set
	 */
	public void setPathCompletion(float pathCompletion) {
		this.pathCompletion = pathCompletion;
	}

	public void adjustLocationX(int x) {
        // Shifts the tile X by x and passes the sum through FastMath.wrap with the instance's
        // terrain size.
        getLocation().setX(FastMath.wrap(getLocation().getX() + x, State.instance().getWorld().getInstance(this.getInstanceId()).getTerrain().getSize()));
    }
	
	public void adjustLocationY(int y) {
		// Same as adjustLocationX, for the Y axis.
		getLocation().setY(FastMath.wrap(getLocation().getY() + y, State.instance().getWorld().getInstance(this.getInstanceId()).getTerrain().getSize()));
	}

	/**
	 * @return the instanceId
	 */
	public long getInstanceId() {
		return instanceId;
	}

	/**
	 * @param instanceId the instanceId to set
	 */
	public void setInstanceId(long instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public boolean isDead() {
		// Playing dead counts as dead.
		if(dead || playingDead) return true;
		
		return false;
	}
	
	public boolean isPlayingDead() {
		return playingDead;
	}
	
	public boolean isUndead() {
		return undead;
	}
	
	/**
	 * Sets only playingDead, not dead, then queues the death command; revived leaves playingDead
	 * as it is.
	 */
	public void playDead() {
	    this.playingDead = true;
	    
	    try {
            CommandProperties props;
            
            (props = new CommandProperties()).setCharacter("character", this);
            State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.DEATH", props);
        }
        catch(CommandNotSupportedException|IsNotServerInvokedCommand e) {
        }
	}
	
	/**
	 * Queues the flag command only when the value actually changes.
	 */
	public void setUndead(boolean undead) {
		if(this.undead != undead) {
			this.undead = undead;
			
			try {
	            CommandProperties props;
	            
	            (props = new CommandProperties()).setCharacter("character", this);
	            State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.SET.UNDEAD.FLAG", props);
	        }
	        catch(CommandNotSupportedException|IsNotServerInvokedCommand e) {
	        }
		}
	}
	
	/**
	 * Clears dead and passes the given health value to the stats.
	 */
	public void revived(int preDeathHealth) {
		this.dead       = false;

		this.getCharacterStats().setPostDeathHealth(preDeathHealth);
	}

	public int getBaseHealth() {
		return baseHealth;
	}

	public int getBaseStamina() {
		return baseStamina;
	}

	public int getBaseHealthRegenRate() {
		return baseHealthRegenRate;
	}

	public int getBaseStaminaRegenRate() {
		return baseStaminaRegenRate;
	}

	public void prepForRemoval() {
		/**
		 * Delete all instanced items held by this character so they don't pile up in the item cache.
		 */
		expireInventory();
	}

	/**
	 * Covers all five stored blocks.
	 */
	protected void expireInventory() {
		expireInventoryFor(equipment);
		expireInventoryFor(inventory);
		expireInventoryFor(actionPlay);
		expireInventoryFor(actionEdit);
		expireInventoryFor(crafting);
	}

	/**
	 * Items whose definition is non-instanced are kept in the cache; the others are deleted by
	 * instance id. The arrays keep their references.
	 */
	protected void expireInventoryFor(ItemInstance[] inventoryBlockData) {
		for (ItemInstance item : inventoryBlockData) {
			if (item != null && !item.getItemDef().isNonInstanced()) {
				State.instance().getWorld().getItemCache().deleteItem(item.getItemInstanceId());
			}
		}
	}

	/**
	 * Restores state in a fixed order: base values, name, flags, spellbook, currency, inventory,
	 * appearances, orientation, location, stats, props, then stats init. The name key is required
	 * because it is read with getString and no has check. Stats are loaded after the inventory,
	 * which setInventory allows for, and init runs last so it sees everything else.
	 */
	@Override
	public void fromJSONObject(JSONObject json) {
	    // When true, this flag is passed to the item cache for items given by definition id.
	    boolean doNotInstantiateInventory =
	        json.has("doNotInstantiateInventory") && json.getBoolean("doNotInstantiateInventory");
		baseHealth       = json.has("baseHealth") ? json.getInt("baseHealth") : 100;
		baseStamina      = json.has("baseStamina") ? json.getInt("baseStamina") : 100;
		
		baseHealthRegenRate = json.has("baseHealthRegenRate") ? json.getInt("baseHealthRegenRate") : 1;
		baseStaminaRegenRate = json.has("baseStaminaRegenRate") ? json.getInt("baseStaminaRegenRate") : 1;
		
		name        = json.getString("name");
		
		if(json.has("dead")) {
			dead = json.getBoolean("dead");
		}
		else dead=false;
		
		if(json.has("undead")) {
			undead = json.getBoolean("undead");
		}
		else undead=false;

		JSONArray spells;
		
		// Only ids that exist as item definitions are kept; the others are logged and dropped.
		if(json.has("spellbook") && (spells = json.getJSONArray("spellbook")) != null) {
		    for(int i=0; i<spells.length(); i++) {
		        if(State.instance().getWorld().getItemDefinitions().itemDefExists(spells.getString(i))) {
		            spellbook.add(spells.getString(i));
		        }
		        else {
		            logger.error("Spell {} in the spellbook of '{}' does not exist!", spells.getString(i), name);
		        }
		    }
		}
		
		// A fresh currency instance replaces the constructor's one and is filled from the saved
		// long.
		if(json.has("currency")) {
			try {
	            currency = (ICurrency)net.elvolin.state.character.Character.class.getClassLoader().loadClass(State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY")).newInstance();
	            currency.fromPrimitive(json.getLong("currency"));
	        }
	        catch(Exception e) {
	            State.instance().getFatalErrorHandler().handleFatalError(e);
	        }
		}
		
		JSONArray inventoryBlockData;
		JSONArray blockData;
		ItemInstance itemInstance;
		
		// inventory is an array of blocks: the outer index is the block number and the inner index
		// the slot, matching toJSONObject's order. A string entry is a definition id that makes a
		// new item, a number is an instance id looked up in the cache, and null clears the slot.
		if(json.has("inventory") && (inventoryBlockData = json.getJSONArray("inventory")) != null) {
			for (int i = 0; i < inventoryBlockData.length(); i++) {
				blockData = inventoryBlockData.getJSONArray(i);

				for (int j = 0; j < blockData.length(); j++) {
					try {
						itemInstance = null;

						if(!blockData.isNull(j)) {
							Object itemRef;

							if((itemRef = blockData.get(j)) instanceof String) {
							    try {
	                                itemInstance = State.instance().getWorld().getItemCache().newItem((String)itemRef, doNotInstantiateInventory);
	                            }
	                            catch(Exception e) {
	                            }
							}
							else {
							    itemInstance = State.instance().getWorld().getItemCache().getItemInstance(blockData.getLong(j));
							}
						}

						// Going through setInventory applies the equipment checks, lifecycle
						// notices and queued commands; a failure on one slot is swallowed and the
						// remaining slots still load.
						setInventory(j, i, itemInstance);
					} catch (Exception e) {
					}
				}
			}
		}
		
		if(json.has("appearances")) {
			// No index is stored, so a random appearance is chosen.
			setAppearance(json.getJSONArray("appearances"));
		}
		
		if(json.has("orientation")) {
			// Taken as stored, without setOrientation's checks or broadcast.
			orientation = json.getInt("orientation");
		}
		else {
			orientation = ORIENTATION_SOUTH;
		}

		if(json.has("loc")) {
		    getLocation().fromJSONObject(json.getJSONObject("loc"));
		}
		
		if(json.has("stLoc")) {
            getSubTileLocation().fromJSONObject(json.getJSONObject("stLoc"));
        }
		
		if(json.has("charStats")) {
		    try {
                // The stats class is loaded by its saved name and bound to this character before
                // its data is read.
                characterStats = (ICharacterStats)net.elvolin.state.character.Character.class.getClassLoader().loadClass(json.getJSONObject("charStats").getString("className")).newInstance();
                characterStats.setCharacter(this);
                characterStats.fromJSONObject(json.getJSONObject("charStats").getJSONObject("data"));
            }
            catch(Exception e) {
                logger.error("Character stats class: {} is invalid. Attempting to assign default.", json.getJSONObject("charStats").getString("className"));
                // Falls back to the configured stats class with the same data.
                initCharacterStats(json.getJSONObject("charStats").getJSONObject("data"));
            }
		}
		else {
		    // Without saved stats, the configured class starts from its own defaults.
		    initCharacterStats(null);
		}
		
		if(json.has("props")) {
			props = json.getJSONObject("props");
		}
		
		// Runs last, once stats data, location and props are all loaded.
		characterStats.init();
	}
	
	/**
	 * Loads the stats class named by the stats subsystem and binds it. Bad data is logged and the
	 * new object keeps its own defaults; a class that can't be loaded is logged and passed to the
	 * fatal error handler.
	 */
	private void initCharacterStats(JSONObject data) {
	    try {
	        characterStats = (ICharacterStats)net.elvolin.state.character.Character.class.getClassLoader().loadClass(State.instance().getWorld().getSubsystems().getCharacterStatsSystem().getCharacterStatsImpl()).newInstance();
            characterStats.setCharacter(this);
            
            try {
                if(data != null) {
                    characterStats.fromJSONObject(data);
                }
            }
            catch(Exception e) {
                logger.error("Character stats data  for class: {} is invalid. Initializing to defaults.", State.instance().getWorld().getSubsystems().getCharacterStatsSystem().getCharacterStatsImpl());
                return;
            }
        }
        catch(Exception e) {
            logger.error("Character stats class: {} is invalid. Exiting.", State.instance().getWorld().getSubsystems().getCharacterStatsSystem().getCharacterStatsImpl());
            State.instance().getFatalErrorHandler().handleFatalError(e);
        }
	}

	/**
	 * Appends the block's entries to the given array and returns that array; unknown blocks return
	 * null and leave it unchanged.
	 */
	public final JSONArray inventoryBlockToJSON(int block, JSONArray json) {
		switch (block) {
		case EQUIPMENT_BLOCK:
			return appendInventoryIds(json, equipment);
		case INVENTORY_BLOCK:
			return appendInventoryIds(json, inventory);
		case ACTION_PLAY_BLOCK:
			return appendInventoryIds(json, actionPlay);
		case ACTION_EDIT_BLOCK:
			return appendInventoryIds(json, actionEdit);
		case CRAFTING_BLOCK:
			return appendInventoryIds(json, crafting);
		}

		return null;
	}
	
	/**
	 * Comma-separated definition ids with null for empty slots; for example, three slots with only
	 * the middle one filled give null,<that item's id>,null. Unknown blocks give null.
	 */
	public final String inventoryBlockToIdsList(int block) {
	    switch (block) {
        case EQUIPMENT_BLOCK:
            return inventoryIdsToString(equipment);
        case INVENTORY_BLOCK:
            return inventoryIdsToString(inventory);
        case ACTION_PLAY_BLOCK:
            return inventoryIdsToString(actionPlay);
        case ACTION_EDIT_BLOCK:
            return inventoryIdsToString(actionEdit);
        case CRAFTING_BLOCK:
            return inventoryIdsToString(crafting);
        }

        return null;
	}

	private static JSONArray appendInventoryIds(JSONArray json, ItemInstance[] block) {
		for (int i = 0; i < block.length; i++) {
			if (block[i] == null) {
				json.put((Object)null);
			} else {
				// An instance id of 0 is written as the definition id instead; fromJSONObject
				// reads that back by creating a new item from the definition.
				if(block[i].getItemInstanceId() == 0) {
					json.put(block[i].getItemDef().getItemId());
				}
				else {
					json.put(block[i].getItemInstanceId());
				}
			}
		}

		return json;
	}
	
	private static String inventoryIdsToString(ItemInstance[] block) {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < block.length; i++) {
            if (block[i] == null) {
                sb.append("null");
            } else {
               sb.append(block[i].getItemDef().getItemId());
            }
            
            // No comma follows the last slot.
            if(i < block.length - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();

		// Only player characters save their inventory and name. The five block arrays go in
		// block-number order 0 to 4, so fromJSONObject can use the outer index as the block.
		if (this instanceof PlayerCharacter) {
			JSONArray iArr        = new JSONArray();
			Object[]  blockArrays = new Object[5];

			for (int i = 0; i < blockArrays.length; i++) {
				iArr.put((blockArrays[i] = new JSONArray()));
			}

			inventoryBlockToJSON(EQUIPMENT_BLOCK, iArr.getJSONArray(0));
			inventoryBlockToJSON(INVENTORY_BLOCK, iArr.getJSONArray(1));
			inventoryBlockToJSON(ACTION_PLAY_BLOCK, iArr.getJSONArray(2));
			inventoryBlockToJSON(ACTION_EDIT_BLOCK, iArr.getJSONArray(3));
			inventoryBlockToJSON(CRAFTING_BLOCK, iArr.getJSONArray(4));

			json.put("inventory", iArr);

			json.put("name", name);
		}
		
		// Spells whose definitions no longer exist are logged and left out.
		json.put("spellbook", new JSONArray());
		
		for(String spell : spellbook) {
		    if(State.instance().getWorld().getItemDefinitions().itemDefExists(spell)) {
                json.getJSONArray("spellbook").put(spell);
            }
            else {
                logger.error("Spell {} in the spellbook of '{}' does not exist!", spell, name);
            }
		}

		json.put("appearances", getSerializedAppearances(false));
		
		// Needs currency to exist here, and characterStats for the stats entry below.
		json.put("currency", currency.toPrimitive());

		json.put("baseHealth", baseHealth);
		json.put("baseStamina", baseStamina);
		
		json.put("baseHealthRegenRate", baseHealthRegenRate);
		json.put("baseStaminaRegenRate", baseStaminaRegenRate);
		
		json.put("orientation", orientation);
		json.put("loc", getLocation().toJSONObject());
		json.put("stLoc", getSubTileLocation().toJSONObject());
		json.put("dead", dead);
		json.put("undead", undead);
		
		json.put("charStats", new JSONObject());
		
		// The class's canonical name is stored so fromJSONObject can load the same class again.
		json.getJSONObject("charStats").put("className", characterStats.getClass().getCanonicalName());
		json.getJSONObject("charStats").put("data", characterStats.toJSONObject());
		
		if(props != null) {
			json.put("props", props);
		}
		
		return json;
	}

	public final ItemInstance[] getCraftingContents() {
		return crafting;
	}
	
	/**
	 * Clears the sub-tile offset so the character sits on whole tiles while the deferred handler
	 * is pending.
	 */
	public void setDeferredPath(PlayerPathDeferred deferred) {
		this.deferredPath = deferred;
		
		this.getSubTileLocation().setX(0.0d);
		this.getSubTileLocation().setY(0.0d);
	}

	
	/**
	 * Reads the one-byte tag written by characterToData. Tag 0 means an NPC whose id follows as a
	 * double and is looked up in this instance's NPC cache; tag 1 means a player whose name
	 * follows and is found among active characters. Any other tag reads nothing more and gives
	 * null.
	 */
	public static Character getCharacterFromData(EnhancedDataInputStream edis, long instanceId) throws IOException {
		Character updated = null;
		
		switch(edis.read()) {
			case 0:
				updated = State.instance().getWorld().getInstance(instanceId).getNpcCache().getNpc((long)edis.readDouble());
				break;
			case 1:
				updated = State.instance().findActiveCharacter(edis.readUTF());
				break;
		}
		
		return updated;
	}
	
	
	public static String characterIdentifier(String data) {
	    try {
	        // Returns the part after the first |, for example NPC|abc gives abc. Input without a |
	        // or a null string gives null through the catch.
	        return data.split("\\|")[1];
	    }
	    catch(Exception e) {
	        return null;
	    }
    }
	
	public static String characterId(String data) {
        try {
            // Gives the same result as characterIdentifier(String).
            return data.split("\\|")[1];
        }
        catch(Exception e) {
            return null;
        }
    }
	
	public static String characterType(String data) {
        try {
            // Returns the part before the first |; for a string without one, this is the whole
            // string.
            return data.split("\\|")[0];
        }
        catch(Exception e) {
            return null;
        }
    }
	
	/**
	 * PC identifiers carry the name itself; NPC identifiers are looked up in the NPC definitions
	 * for their name field. Other types, missing parts or failed lookups give null.
	 */
	public static String characterNameForIdentifier(String thatCharData) {
	    try {
            String[] splitStr = thatCharData.split("\\|");
            
            if("PC".equals(splitStr[0])) {
                return splitStr[1];
            }
            else if("NPC".equals(splitStr[0])) {
                return State.instance().getWorld().getNpcDefinitions().getNpcDef(splitStr[1]).getString("name");
            }
            
            return null;
        }
        catch(Exception e) {
            return null;
        }
	}
	
	/**
	 * Builds the strings the helpers above parse, NPC|definition or PC|name; any other subclass
	 * gives null.
	 */
	public static String characterIdentifier(Character data) {
	    if(data instanceof NonPlayerCharacter) {
	        return new StringBuilder().append("NPC|").append(((NonPlayerCharacter)data).getNpcDef()).toString();
        }
        else if(data instanceof PlayerCharacter) {
            return new StringBuilder().append("PC|").append(((PlayerCharacter)data).getName()).toString();
        }
	    
	    return null;
	}
	
	/**
	 * Writes the tag and id that getCharacterFromData reads back, with the NPC id sent as a
	 * double. A character of neither kind writes nothing.
	 */
	public static void characterToData(EnhancedDataOutputStream edos, Character character) throws IOException {
		if(character instanceof NonPlayerCharacter) {
			edos.writeByte(0);
			edos.writeDouble(((NonPlayerCharacter)character).getNpcId());
		}
		else if (character instanceof PlayerCharacter) {
			edos.writeByte(1);
			edos.writeUTF(((PlayerCharacter)character).getName());
		}
	}
	
	
	/**
	 * Wraps a single appearance object into a one-element appearances array and removes the
	 * appearance key, so setAppearance can read it; data without that key is left unchanged.
	 */
	public static final void fixCharacterAppearanceData(JSONObject charData) {
		try {
			if(charData.has("appearance")) {
				JSONArray ary;
				
				(ary = new JSONArray()).put(charData.getJSONObject("appearance"));
				
				charData.put("appearances", ary);
				
				charData.remove("appearance");
			}
		}
		catch(Exception e) {
		}
	}
	
	public Character getAttacker() {
        return attacker;
    }
	
	/**
	 * True until the attacker is cleared, either by a death or by update once the time limit
	 * passes.
	 */
	public boolean isBeingAttacked() {
	    if(attacker != null) return true;
	    
	    return false;
    }
	
	private void setAttacker(Character attacker) {
        this.attacker = attacker;
        
        // Stores the server time with each attacker so update can expire it; clearing stores -1.
        this.attackTime = attacker == null ? -1l : State.instance().getGame().getCurrentServerTime();
    }
	
	/**
	 * Acts only on a death and on health lost through item use or area of effect; gains and other
	 * causes leave the attacker as it is.
	 */
	@Override
    public void handleHealthChangeEvent(int mode, int causeType, Object cause, int amount, int overOrUnderflow) {
        // A death clears the attacker.
        if(mode == ICharacterStats.CHARACTER_DEATH_OCCURRED) {
            setAttacker(null);
            
            return;
        }
        
        // Attack-related changes record their source as the attacker.
        if(mode == ICharacterStats.HEALTH_LOST && causeType == ICharacterStats.HEALTH_MODIFY_CAUSE_ITEM_USE) {
            // For this pair, cause must be a CharacterItemUse, because it is cast without a check.
            this.setAttacker(((CharacterItemUse)cause).getCharacter());
            
            return;
        }
        
        if(mode == ICharacterStats.HEALTH_LOST && causeType == ICharacterStats.HEALTH_MODIFY_CAUSE_AREA_OF_EFFECT) {
            // The attacker is recorded only when the cause is a Character.
            if(cause instanceof Character)this.setAttacker((Character)cause);
            
            return;
        }
	}
	
	/**
	 * Mirrors the health handler without a death case: stamina lost through item use or area of
	 * effect sets the attacker.
	 */
	@Override
    public void handleStaminaChangeEvent(int mode, int causeType, Object cause, int amount, int overOrUnderflow) {
	    // For this pair, cause must be a CharacterItemUse, because it is cast without a check.
	    if(mode == ICharacterStats.STAMINA_LOST && causeType == ICharacterStats.STAMINA_MODIFY_CAUSE_ITEM_USE) {
            this.setAttacker(((CharacterItemUse)cause).getCharacter());
            
            return;
        }
	    
	    if(mode == ICharacterStats.STAMINA_LOST && causeType == ICharacterStats.STAMINA_MODIFY_CAUSE_AREA_OF_EFFECT) {
	        if(cause instanceof Character)this.setAttacker((Character)cause);
	        
	        return;
	    }
    }
	
	/**
	 * Looks up the modifier definition and records source as the attacker for debuffs and for the
	 * two types that depend on the undead flag. Self-applied, sourceless or unknown modifiers are
	 * ignored, and any exception is swallowed.
	 */
	@Override
    public void handleModifierApplyEvent(String modifier, Character source) {
        try {
            JSONObject modiferDef = State.instance().getWorld().getModifierDefinitions().getModifierDef(modifier);
            
            if(source == null || this == source || modiferDef == null) return;
            
            if(modiferDef.getInt("type") == BaseModifier.TYPE_DEBUFF) {
                setAttacker(source);
                
                return;
            }
            
            // TYPE_DUBN counts as an attack only on undead characters, and TYPE_BUDN only on living
            // ones.
            if(isUndead() && modiferDef.getInt("type") == BaseModifier.TYPE_DUBN) {
                setAttacker(source);
                
                return;
            }
            
            if(!isUndead() && modiferDef.getInt("type") == BaseModifier.TYPE_BUDN) {
                setAttacker(source);
                
                return;
            }
        }
        catch(Exception e) {}
    }

	/**
	 * A (position, block) pair; the fields are package-visible and read directly by
	 * getInventoryItem.
	 */
	public static class InventorySlot {
		int index;
		int block;

		public InventorySlot(int position, int block) {
			super();
			this.index = position;
			this.block = block;
		}

		public int getIndex() {
			return index;
		}

		public int getBlock() {
			return block;
		}

		/**
		 * Either field at -1 makes the slot invalid, as with the result of a failed slot search.
		 */
		public boolean isValid() {
		    if(block == -1 || index == -1) return false;

		    return true;
		}

		@Override
		public String toString() {
		    // Prints the block before the index, for example {1, 7} for inventory slot 7.
		    return new StringBuilder().append("{").append(block).append(", ").append(index).append("}").toString();
		}
	}
}
