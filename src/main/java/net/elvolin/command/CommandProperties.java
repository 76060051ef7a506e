/*
 * Holds a command's named arguments in one map keyed by string. Every typed setter stores through
 * set, and every typed getter reads through get or the defaulting get and then casts. Numeric
 * getters read through Number, so a value stored as one number type can be read back as another. A
 * default applies only when the key is absent. A key that is present but null reads as null, so
 * the numeric and boolean reads need a non-null value.
 */
package net.elvolin.command;

import java.util.HashMap;
import java.util.Map;

import net.elvolin.math.Location;
import net.elvolin.math.Point;
import net.elvolin.math.SubTileLocation;
import net.elvolin.state.Account;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.mail.Mail;
import net.elvolin.state.quest.QuestProgress;
import net.elvolin.state.vendor.VendorInstance;
import net.elvolin.util.audio.AudioDefinition;
import net.elvolin.world.biome.Biome;
import net.elvolin.world.instance.Instance;

/**
 * Named values handed to a command, by the server when it invokes a command itself and by the
 * console when it forwards a line. A missing number reads as 0 and a missing flag as false unless
 * a default is given.
 */
public class CommandProperties {
	/**
	 * Keys are plain strings that the code filling the properties and the command reading them
	 * must agree on, such as "character" or "minutes". Setting a key again replaces its earlier
	 * value.
	 */
	private final Map<String, Object> values = new HashMap<>();

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * This tests containsKey rather than null, so an explicit null wins over the default: after
	 * set("mode", null), getString("mode", "x") returns null, not "x".
	 */
	private Object get(String key, Object defaultValue) {
		return values.containsKey(key) ? values.get(key) : defaultValue;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		Object value = get(key, defaultValue);

		// Any stored object can be read as text: after setInt("minutes", 5), getString("minutes")
		// returns "5".
		return value == null ? null : value.toString();
	}

	public void setString(String key, String value) {
		set(key, value);
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		// The value may be any Number, so setLong("n", 7L) then getInt("n") gives 7. A long beyond
		// int range is narrowed by intValue: 4294967297L reads as 1.
		return ((Number)get(key, defaultValue)).intValue();
	}

	public void setInt(String key, int value) {
		set(key, value);
	}

	public long getLong(String key) {
		return getLong(key, 0L);
	}

	public long getLong(String key, long defaultValue) {
		// An Integer stored with setInt widens here without loss, so getLong on it returns the
		// same value.
		return ((Number)get(key, defaultValue)).longValue();
	}

	public void setLong(String key, long value) {
		set(key, value);
	}

	/**
	 * There is no overload that takes a default, so an absent key always reads as 0f here.
	 */
	public float getFloat(String key) {
		return ((Number)get(key, 0f)).floatValue();
	}

	public void setFloat(String key, float value) {
		set(key, value);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		// The stored value must be a Boolean: the string "true" fails the cast rather than being
		// parsed.
		return (Boolean)get(key, defaultValue);
	}

	public void setBoolean(String key, boolean value) {
		set(key, value);
	}

	public <T extends Character> T getCharacter(String key) {
		// The cast to T is erased, so a stored value of the wrong Character subtype is not caught
		// here; the ClassCastException surfaces where the caller assigns the result.
		return (T)get(key);
	}

	public <T extends Character> T getCharacter(String key, T defaultValue) {
		return (T)get(key, defaultValue);
	}

	public void setCharacter(String key, Character value) {
		set(key, value);
	}

	public PlayerCharacter getPlayerCharacter(String key) {
		// Unlike getCharacter, this cast is checked inside the method.
		return (PlayerCharacter)get(key);
	}

	public void setPlayerCharacter(String key, PlayerCharacter value) {
		set(key, value);
	}

	public void setCharacterItemUse(String key, CharacterItemUse value) {
		set(key, value);
	}

	public Account getAccount(String key) {
		return (Account)get(key);
	}

	public Account getAccount(String key, Account defaultValue) {
		return (Account)get(key, defaultValue);
	}

	public void setAccount(String key, Account value) {
		set(key, value);
	}

	public Instance getInstance(String key) {
		return (Instance)get(key);
	}

	public void setInstance(String key, Instance value) {
		set(key, value);
	}

	public Point getPoint(String key) {
		return (Point)get(key);
	}

	public void setPoint(String key, Point value) {
		set(key, value);
	}

	public Point[] getPath(String key) {
		return (Point[])get(key);
	}

	public void setPath(String key, Point[] value) {
		set(key, value);
	}

	public Location getLocation(String key) {
		return (Location)get(key);
	}

	public void setLocation(String key, Location value) {
		set(key, value);
	}

	public SubTileLocation getSubTileLocation(String key, SubTileLocation defaultValue) {
		return (SubTileLocation)get(key, defaultValue);
	}

	public void setSubTileLocation(String key, SubTileLocation value) {
		set(key, value);
	}

	public Item getItem(String key) {
		return (Item)get(key);
	}

	public void setItem(String key, Item value) {
		set(key, value);
	}

	public ItemInstance getItemInstance(String key) {
		return (ItemInstance)get(key);
	}

	public void setItemInstance(String key, ItemInstance value) {
		set(key, value);
	}

	public PlaceableItemInstance getPlaceableItemInstance(String key) {
		return (PlaceableItemInstance)get(key);
	}

	public void setPlaceableItemInstance(String key, PlaceableItemInstance value) {
		set(key, value);
	}

	public ICurrency getCurrency(String key) {
		return (ICurrency)get(key);
	}

	public void setCurrency(String key, ICurrency value) {
		set(key, value);
	}

	public AudioDefinition getAudioDefinition(String key, AudioDefinition defaultValue) {
		return (AudioDefinition)get(key, defaultValue);
	}

	public void setAudioDefinition(String key, AudioDefinition value) {
		set(key, value);
	}

	public Biome getBiome(String key) {
		return (Biome)get(key);
	}

	public void setBiome(String key, Biome value) {
		set(key, value);
	}

	public Mail getMessage(String key) {
		return (Mail)get(key);
	}

	public void setMessage(String key, Mail value) {
		set(key, value);
	}

	public BaseModifier getModifier(String key) {
		return (BaseModifier)get(key);
	}

	public void setModifier(String key, BaseModifier value) {
		set(key, value);
	}

	public QuestProgress getQuestProgress(String key) {
		return (QuestProgress)get(key);
	}

	public void setQuestProgress(String key, QuestProgress value) {
		set(key, value);
	}

	public VendorInstance getVendorInstance(String key) {
		return (VendorInstance)get(key);
	}

	public void setVendorInstance(String key, VendorInstance value) {
		set(key, value);
	}

	public String toString() {
		// Prints the key=value pairs in the map's own iteration order, which is not insertion
		// order.
		return values.toString();
	}
}
