package net.elvolin.state.character.stats;

import java.util.Collection;
import java.util.Iterator;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ToBinary;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.action.BaseChargedAction;

public interface ICharacterStats extends JSONObjectSerializable,ToBinary {
    /** The player has risen to the highest social ranking and the faction will be very friendly with them */
    public static final int FACTION_LEVEL_EXALTED = 8;
    /** The player has risen to a high social ranking, and the faction will look favorably toward them */
    public static final int FACTION_LEVEL_REVERED = 7;
    /** The player has risen to a somewhat high social ranking, and the faction will treat them relatively well */
    public static final int FACTION_LEVEL_HONORED = 6;
    /** The player has risen to a moderately high social ranking */
    public static final int FACTION_LEVEL_FRIENDLY = 5;
    /** The player is perfectly neutral in the faction's eyes */
    public static final int FACTION_LEVEL_NEUTRAL = 4;
    /** The player has drop to a moderately low social ranking */
    public static final int FACTION_LEVEL_UNFRIENDLY = 3;
    /** The player has drop to a very low social ranking and the faction will act hostile toward them */
    public static final int FACTION_LEVEL_SUSPECT = 2;
    /** The player's standing with the faction is low and the faction will act hostile toward them */
    public static final int FACTION_LEVEL_HOSTILE = 1;
    /** The player's standing with the faction is very low and the faction will attempt to harm them */
    public static final int FACTION_LEVEL_HATED = 0;
    /** The requested faction was not encountered by the player */
    public static final int FACTION_LEVEL_INVALID = -1;

    /**
     * Health change codes, passed as the mode of handleHealthChangeEvent. These are distinct from
     * the HEALTH_MODIFY_CAUSE_ values that say why health was modified.
     */
    public static final int MAXIMUM_HEALTH_RECALCULATED = 0;
    public static final int CHARACTER_DEATH_OCCURRED    = 1;
    public static final int HEALTH_GAINED               = 2;
    public static final int HEALTH_LOST                 = 3;

    /**
     * Stamina change codes for handleStaminaChangeEvent. These values overlap the health codes
     * numerically, so callers must know which kind of event they hold.
     */
    public static final int MAXIMUM_STAMINA_RECALCULATED = 0;
    public static final int STAMINA_GAINED = 1;
    public static final int STAMINA_LOST   = 2;

    public static final int EXPERIENCE_GAINED = 0;
    public static final int EXPERIENCE_LOST   = 1;

    public static final int ADVANCEMENT_GAINED = 0;
    public static final int ADVANCEMENT_LOST   = 1;

    /**
     * Health modify causes are passed to modifyHealth and getHealingAmount. This numbering is
     * separate from the stamina causes, so the same int can mean a different cause in each set.
     */
    public static final int HEALTH_MODIFY_CAUSE_ENVIRONMENT = 0;
    public static final int HEALTH_MODIFY_CAUSE_GM = 1;
    public static final int HEALTH_MODIFY_CAUSE_ITEM_USE = 2;
    public static final int HEALTH_MODIFY_CAUSE_ADVANCEMENT = 3;
    public static final int HEALTH_MODIFY_CAUSE_REGEN = 4;
    public static final int HEALTH_MODIFY_CAUSE_MAXIMUM_HEALTH_RECALCULATED = 5;
    public static final int HEALTH_MODIFY_CAUSE_EVOLUTION = 6;
    public static final int HEALTH_MODIFY_CAUSE_MODIFIER = 7;
    public static final int HEALTH_MODIFY_CAUSE_AREA_OF_EFFECT = 8;
    public static final int HEALTH_MODIFY_CAUSE_TRAPPED = 9;
    public static final int HEALTH_MODIFY_CAUSE_PLACEABLE_ITEM_INSTANCE = 10;

    /**
     * Stamina modify causes are passed to modifyStamina, getRestorativeAmount and
     * satisfiesStaminaRequirement.
     */
    public static final int STAMINA_MODIFY_CAUSE_ENVIRONMENT = 0;
    public static final int STAMINA_MODIFY_CAUSE_GM = 1;
    public static final int STAMINA_MODIFY_CAUSE_SPELL_USE = 2;
    public static final int STAMINA_MODIFY_CAUSE_ABILITY_USE = 3;
    public static final int STAMINA_MODIFY_CAUSE_TOOL_USE = 4;
    public static final int STAMINA_MODIFY_CAUSE_WEAPON_USE = 5;
    public static final int STAMINA_MODIFY_CAUSE_ADVANCEMENT = 6;
    public static final int STAMINA_MODIFY_CAUSE_REGEN = 7;
    public static final int STAMINA_MODIFY_CAUSE_CRAFTING = 8;
    public static final int STAMINA_MODIFY_CAUSE_MAXIMUM_STAMINA_RECALCULATED = 9;
    public static final int STAMINA_MODIFY_CAUSE_ITEM_USE = 10;
    public static final int STAMINA_MODIFY_CAUSE_MODIFIER = 11;
    public static final int STAMINA_MODIFY_CAUSE_AREA_OF_EFFECT = 12;
    public static final int STAMINA_MODIFY_CAUSE_PLACEABLE_ITEM_INSTANCE = 13;

    /**
     * This is the sentinel for getAchievementAwarded when the achievement has not been awarded. It
     * is negative so that it cannot collide with a non-negative award value.
     */
    public static final int ACHIEVEMENT_UNAWARDED = -1;

    public abstract void init();

    public abstract void update(long ts);
    public abstract void setCharacter(Character character);
    public abstract Character getCharacter();

    public abstract void awardExperience(long amount);
    public abstract boolean deductExperience(long amount);

    public abstract long getCurrentExperience();
    public abstract long getLifetimeExperience();

    public abstract long getAdvancementCost(String advancementId);
    public abstract boolean addAdvancement(String advancementId);
    public abstract void  removeAdvancement(String advancementId);

    public abstract Iterator listAdvancements();

    public abstract boolean advancementSatisfiesPrerequisites(String advancementId);

    /**
     * Applied when the character is revived: setPostDeathHealth takes the health it comes back
     * with (Character.revived passes the revive's health), setPostDeathStamina a percentage of the
     * maximum.
     */
    public abstract void setPostDeathHealth(int health);
    public abstract void setPostDeathStamina(int percent);

    public abstract int getCurrentHealth();
    public abstract int getCurrentStamina();

    public abstract int getMaximumHealth();
    public abstract int getMaximumStamina();

    public abstract double getMovementSpeed();

    public abstract int getHealthRegenRate();
    public abstract int getStaminaRegenRate();

    public abstract void modifyHealth(int amount,int cause,Object source);
    public abstract void modifyStamina(int amount,int cause,Object source);

    public abstract boolean satisfiesStaminaRequirement(Item item,int cause,boolean strict);

    public abstract int getHealingAmount(int amount,int cause,Object source);
    public abstract int getRestorativeAmount(int amount,int cause,Object source);

    public abstract boolean attacked(Character attacker, Item weapon);
    public abstract double getMitigationPercent(Character attacker, Item weapon);
    public abstract int getDamage(Character attacker, Item weapon);
    public abstract int getDamage(PlaceableItemInstance placeable,Item weapon);
    public abstract int getDamage(Character attacker,String damageType,int baseDamage);

    public abstract int getCraftingLevel(String craftingSkill);

    public abstract long getAchievementAwarded(String achievement);
    public abstract void awardAchievement(String achievement);

    public abstract Iterable listAwardedAchievements();

    public abstract boolean itemChargeInterrupted();
    public abstract boolean isItemChargeInProgress();

    public abstract BaseChargedAction getItemChargeInProgress();
    public abstract void itemChargeInitiated(BaseChargedAction chargedAction);

    public abstract boolean invokeRecharge(Item item,long dilation);

    public abstract boolean isRecharging(Item item);

    public abstract long getWeaponCharge(Item item);
    public abstract long getToolCharge(Item item);
    public abstract long getWeaponRecharge(Item item);
    public abstract long getToolRecharge(Item item);

    public abstract boolean itemUsedAsWeapon(Item weapon);
    public abstract boolean itemUsedAsTool(Item tool);

    public abstract int getLootAmount(int baseAmount);
    public abstract int getLootAmount(Item item,int baseAmount);

    public abstract void equipmentChanged(int object,ItemInstance damaged,ItemInstance rebounded);

    public abstract boolean applyModifier(String modifierId,Character modifying);
    public abstract void expireModifier(String modifierId,Character character);

    public abstract boolean hasModifier(String modifierId);
    public abstract Collection<BaseModifier> listModifiers();

    public abstract void initMetrics();

    public abstract boolean hasEncounteredFaction(long factionId);

    public abstract int alterFactionStanding(long factionId,int amount);
    public abstract int getFactionStanding(long factionId);
    /**
     * This returns one of the FACTION_LEVEL_ constants. FACTION_LEVEL_INVALID means the faction
     * was never encountered.
     */
    public abstract int getFactionLevel(long factionId);

    public abstract double getBuyModifierForFactionLevel(int factionLevel);
    public abstract int getStartingFactionStandingForFactionLevel(int factionLevel);
}
