package net.elvolin.server.worldgen.defaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.CharacterItemUse;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.character.stats.ICharacterStats;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.item.RechargingInstance;
import net.elvolin.state.item.action.BaseChargedAction;
import net.elvolin.state.metric.IMetricListener;
import net.elvolin.state.metric.spell.ModifierWithActor;
import net.elvolin.util.FastMath;
import net.elvolin.world.politics.Faction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default world's character stats.
 * <ul>
 * <li>Maximum health and stamina are the character's base values plus the "health" and "stamina"
 * of the "stats" object in the props of each equipped item; those items' "mitigation" fractions
 * add up (at most 1) to the share of damage taken away.</li>
 * <li>Health and stamina regenerate by the character's base regen rates once every
 * "regenInterval" of the stats definition, unless the character is dead. Health reaching 0 is a
 * death.</li>
 * <li>Weapon damage is the "damage" random definition of the weapon (or, against placeables, of the
 * tool) less mitigation. Using an item costs its tool or weapon "stamina".</li>
 * <li>Experience buys advancements at their "cost"; an advancement needs its "prerequisite".
 * Holding "CRAFTING.SKILL.&lt;type&gt;.LEVEL&lt;n&gt;" gives crafting level n + 1 in that type.</li>
 * <li>Faction standings start at the faction's initial standing and map to levels through the
 * definition's "factionLevelStandings".</li>
 * </ul>
 * Healing, restoration, loot, charge and recharge amounts are used as given.
 */
public class DefaultCharacterStats implements ICharacterStats {
	/** Item use passed to satisfiesStaminaRequirement: 0 for tool use, 1 for weapon use. */
	public static final int ITEM_USE_TOOL   = 0;
	public static final int ITEM_USE_WEAPON = 1;
	
	public static final String CRAFTING_SKILL_PREFIX = "CRAFTING.SKILL.";
	
	private Character                   character;
	
	/** Below 0 until loaded or initialised; init() then sets the maximum. */
	private int                         health  = -1;
	private int                         stamina = -1;
	
	private int                         maximumHealth;
	private int                         maximumStamina;
	
	private long                        experience;
	private long                        lifetimeExperience;
	
	private Set<String>                 advancements       = new LinkedHashSet<String>();
	private Map<String, Long>           achievements       = new LinkedHashMap<String, Long>();
	private Map<Long, Integer>          factionStandings   = new LinkedHashMap<Long, Integer>();
	
	private List<BaseModifier>          modifiers          = new CopyOnWriteArrayList<BaseModifier>();
	private List<RechargingInstance>    recharging         = new CopyOnWriteArrayList<RechargingInstance>();
	
	private BaseChargedAction           chargeInProgress;
	private long                        chargeElapsed;
	private long                        chargeDuration;
	
	private long                        regenElapsed;
	
	private IMetricListener             achievementListener;
	
	public DefaultCharacterStats() {
	}
	
	private static JSONObject getDefinition() {
		return WorldGenerator.getCharacterStatsSystem().getCharacterStatsDefinition();
	}
	
	/**
	 * Recomputes the maxima from the base values and equipment. With notify, a changed maximum
	 * clamps the current value and is reported as recalculated.
	 */
	private void recalculateMaximums(boolean notify) {
		int oldHealth  = maximumHealth;
		int oldStamina = maximumStamina;
		
		maximumHealth  = character.getBaseHealth() + (int)getEquipmentStat("health");
		maximumStamina = character.getBaseStamina() + (int)getEquipmentStat("stamina");
		
		if(notify && maximumHealth != oldHealth) {
			int before = health;
			
			// Only ever lowers the current value; a raised maximum leaves it where it is, so the
			// reported change is zero or negative.
			health = Math.min(health, maximumHealth);
			
			character.handleHealthChangeEvent(MAXIMUM_HEALTH_RECALCULATED, HEALTH_MODIFY_CAUSE_MAXIMUM_HEALTH_RECALCULATED, null, health - before, 0);
		}
		
		if(notify && maximumStamina != oldStamina) {
			int before = stamina;
			
			stamina = Math.min(stamina, maximumStamina);
			
			character.handleStaminaChangeEvent(MAXIMUM_STAMINA_RECALCULATED, STAMINA_MODIFY_CAUSE_MAXIMUM_STAMINA_RECALCULATED, null, stamina - before, 0);
		}
	}
	
	/**
	 * The sum of a "stats" value over the equipped items.
	 */
	private double getEquipmentStat(String key) {
		double total = 0.0d;
		
		for(ItemInstance item : character.getInventoryBlock(Character.EQUIPMENT_BLOCK)) {
			// Empty equipment slots are null.
			if(item != null && item.getItemDef().getProps() != null) {
				JSONObject stats = item.getItemDef().getProps().optJSONObject("stats");
				
				if(stats != null) {
					total += stats.optDouble(key, 0.0d);
				}
			}
		}
		
		return total;
	}
	
	/**
	 * A command the game refuses is dropped, and callers get no result.
	 */
	private static void queue(String commandId, CommandProperties properties) {
		try {
			State.instance().getGame().addIncomingRequest(commandId, properties);
		} catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {
		}
	}

	@Override
	public void init() {
		// No notify here: before init the current values may still be -1 and must not be clamped
		// or reported.
		recalculateMaximums(false);
		
		// A loaded value above a maximum that has since shrunk is clamped here.
		health  = health < 0 ? maximumHealth : Math.min(health, maximumHealth);
		stamina = stamina < 0 ? maximumStamina : Math.min(stamina, maximumStamina);
	}

	/**
	 * Advances recharges, modifiers, the item charge in progress and regeneration.
	 */
	@Override
	public void update(long ts) {
		// CopyOnWriteArrayList iterates a snapshot, so removing entries inside the loop is allowed
		// and does not change this pass.
		for(RechargingInstance r : recharging) {
			r.updateAccumulatedDelta(ts);
			
			if(r.isRecharged()) {
				recharging.remove(r);
			}
		}
		
		for(BaseModifier modifier : modifiers) {
			modifier.update(ts);
			
			if(modifier.expired()) {
				modifiers.remove(modifier);
				
				if(character instanceof PlayerCharacter) {
					((PlayerCharacter)character).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.MODIFIER.EXPIRED", modifier.getId());
				}
			}
		}
		
		// The fully charged action fires after the monitor is released, so its callback does not
		// run under this object's lock.
		BaseChargedAction charged = null;
		
		synchronized(this) {
			if(chargeInProgress != null) {
				chargeElapsed += ts;
				
				// A zero duration fires on the first update.
				if(chargeElapsed >= chargeDuration) {
					charged          = chargeInProgress;
					chargeInProgress = null;
				}
			}
		}
		
		if(charged != null) {
			charged.actionFullyCharged();
		}
		
		// While dead, no regen time accumulates; time gathered before death is kept.
		if(!character.isDead()) {
			// Read on every update, so a changed definition applies at once. The interval must be
			// positive.
			long interval = getDefinition().optLong("regenInterval", DefaultCharacterStatsSystem.DEFAULT_REGEN_INTERVAL);
			
			regenElapsed += ts;
			
			if(regenElapsed >= interval) {
				// Several intervals in one update are applied as one change. E.g. an interval of
				// 1,000 with 2,500 elapsed gives 2 steps and carries 500 over.
				int steps = (int)(regenElapsed / interval);
				
				regenElapsed -= steps * interval;
				
				// Skipped at the maximum, so no gain event is sent whose whole amount is overflow.
				if(health < maximumHealth && getHealthRegenRate() > 0) {
					modifyHealth(steps * getHealthRegenRate(), HEALTH_MODIFY_CAUSE_REGEN, null);
				}
				
				if(stamina < maximumStamina && getStaminaRegenRate() > 0) {
					modifyStamina(steps * getStaminaRegenRate(), STAMINA_MODIFY_CAUSE_REGEN, null);
				}
			}
		}
	}

	@Override
	public void setCharacter(Character character) {
		this.character = character;
	}

	@Override
	public Character getCharacter() {
		return character;
	}

	@Override
	public void awardExperience(long amount) {
		// Same lock as health and stamina changes; the event is raised after it is released.
		synchronized(this) {
			experience         += amount;
			lifetimeExperience += amount;
		}
		
		character.handleExperienceChangeEvent(EXPERIENCE_GAINED);
	}

	/**
	 * False, and nothing deducted, when the current experience is less than the amount.
	 */
	@Override
	public boolean deductExperience(long amount) {
		synchronized(this) {
			if(experience < amount) {
				return false;
			}
			
			experience -= amount;
		}
		
		character.handleExperienceChangeEvent(EXPERIENCE_LOST);
		
		return true;
	}

	@Override
	public long getCurrentExperience() {
		return experience;
	}

	@Override
	public long getLifetimeExperience() {
		return lifetimeExperience;
	}

	/**
	 * The advancement's "cost", 0 when it has none or does not exist.
	 */
	@Override
	public long getAdvancementCost(String advancementId) {
		JSONObject advancement = WorldGenerator.getAdvancements().getAdvancement(advancementId);
		
		return advancement == null ? 0l : advancement.optLong("cost", 0l);
	}

	/**
	 * False when the advancement is already held, unknown or its prerequisite is missing.
	 */
	@Override
	public boolean addAdvancement(String advancementId) {
		// advancementSatisfiesPrerequisites takes this lock again, which Java allows for the same
		// thread, so the check and the add are one step.
		synchronized(advancements) {
			if(advancements.contains(advancementId) || !advancementSatisfiesPrerequisites(advancementId)) {
				return false;
			}
			
			advancements.add(advancementId);
		}
		
		character.handleAdvancementChangeEvent(ADVANCEMENT_GAINED, advancementId);
		
		return true;
	}

	@Override
	public void removeAdvancement(String advancementId) {
		boolean removed;
		
		synchronized(advancements) {
			removed = advancements.remove(advancementId);
		}
		
		if(removed) {
			character.handleAdvancementChangeEvent(ADVANCEMENT_LOST, advancementId);
		}
	}

	/**
	 * Iterates over a copy of the advancement ids.
	 */
	@Override
	public Iterator listAdvancements() {
		synchronized(advancements) {
			// A copy, so callers iterate without holding the lock.
			return new ArrayList<String>(advancements).iterator();
		}
	}

	/**
	 * True when the advancement exists and its "prerequisite", if any, is held.
	 */
	@Override
	public boolean advancementSatisfiesPrerequisites(String advancementId) {
		JSONObject advancement = WorldGenerator.getAdvancements().getAdvancement(advancementId);
		
		if(advancement == null) {
			return false;
		}
		
		if(advancement.has("prerequisite") && !advancement.isNull("prerequisite")) {
			synchronized(advancements) {
				return advancements.contains(advancement.getString("prerequisite"));
			}
		}
		
		return true;
	}

	/**
	 * Sets health to the given health (within 1 and the maximum) and reports it as recalculated.
	 */
	@Override
	public void setPostDeathHealth(int revivedHealth) {
		int before = health;
		
		// At least 1, so the revived character is not left at 0 health.
		health = Math.max(1, Math.min(maximumHealth, revivedHealth));
		
		character.handleHealthChangeEvent(MAXIMUM_HEALTH_RECALCULATED, HEALTH_MODIFY_CAUSE_MAXIMUM_HEALTH_RECALCULATED, null, health - before, 0);
	}

	@Override
	public void setPostDeathStamina(int percent) {
		int before = stamina;
		
		// Multiplied before dividing, and integer division truncates: a maximum of 150 at 33%
		// gives 49.
		stamina = Math.max(0, Math.min(maximumStamina, maximumStamina * percent / 100));
		
		character.handleStaminaChangeEvent(MAXIMUM_STAMINA_RECALCULATED, STAMINA_MODIFY_CAUSE_MAXIMUM_STAMINA_RECALCULATED, null, stamina - before, 0);
	}

	@Override
	public int getCurrentHealth() {
		return health;
	}

	@Override
	public int getCurrentStamina() {
		return stamina;
	}

	@Override
	public int getMaximumHealth() {
		return maximumHealth;
	}

	@Override
	public int getMaximumStamina() {
		return maximumStamina;
	}

	/**
	 * Multiplier of Character.TILE_TRAVERSAL_TIME, so larger is slower.
	 */
	@Override
	public double getMovementSpeed() {
		return getDefinition().optDouble("movementSpeed", DefaultCharacterStatsSystem.DEFAULT_MOVEMENT_SPEED);
	}

	@Override
	public int getHealthRegenRate() {
		return character.getBaseHealthRegenRate();
	}

	@Override
	public int getStaminaRegenRate() {
		return character.getBaseStaminaRegenRate();
	}

	/**
	 * Adds the amount within 0 and the maximum and tells the character: health gained or lost,
	 * or a death when health reaches 0. The delegate gets the requested amount and the part of it
	 * that did not apply. Ignored while the character is dead and not playing dead, or for 0.
	 */
	@Override
	public void modifyHealth(int amount, int cause, Object source) {
		int mode;
		int overOrUnderflow;
		
		synchronized(this) {
			// A character playing dead still takes changes.
			if(amount == 0 || (character.isDead() && !character.isPlayingDead())) {
				return;
			}
			
			int before = health;
			
			health = Math.max(0, Math.min(maximumHealth, health + amount));
			
			// The part of the amount not applied. At 90 of 100, +25 gives 100 with 15 over; at 10,
			// −25 gives 0 with −15 under.
			overOrUnderflow = amount - (health - before);
			
			// A death is reported only on the step from above 0 to 0; further losses at 0 report
			// HEALTH_LOST.
			if(health == 0 && before > 0) {
				mode = CHARACTER_DEATH_OCCURRED;
			} else {
				mode = amount > 0 ? HEALTH_GAINED : HEALTH_LOST;
			}
		}
		
		character.handleHealthChangeEvent(mode, cause, source, amount, overOrUnderflow);
	}

	/**
	 * Adds the amount within 0 and the maximum and tells the character, as modifyHealth does.
	 */
	@Override
	public void modifyStamina(int amount, int cause, Object source) {
		int overOrUnderflow;
		
		synchronized(this) {
			if(amount == 0 || (character.isDead() && !character.isPlayingDead())) {
				return;
			}
			
			int before = stamina;
			
			stamina = Math.max(0, Math.min(maximumStamina, stamina + amount));
			
			overOrUnderflow = amount - (stamina - before);
		}
		
		character.handleStaminaChangeEvent(amount > 0 ? STAMINA_GAINED : STAMINA_LOST, cause, source, amount, overOrUnderflow);
	}

	/**
	 * Takes the tool stamina (use ITEM_USE_TOOL) or weapon stamina (ITEM_USE_WEAPON) of the
	 * item. Strict requires the whole cost; otherwise what is left is taken.
	 */
	@Override
	public boolean satisfiesStaminaRequirement(Item item, int cause, boolean strict) {
		// Any cause other than ITEM_USE_TOOL is charged as weapon use.
		int cost = cause == ITEM_USE_TOOL ? item.getToolStamina() : item.getWeaponStamina();
		
		if(cost <= 0) {
			return true;
		}
		
		if(strict && stamina < cost) {
			return false;
		}
		
		// Non-strict use at 0 stamina takes 0, which modifyStamina ignores, and the method still
		// returns true.
		modifyStamina(-Math.min(cost, stamina), cause == ITEM_USE_TOOL ? STAMINA_MODIFY_CAUSE_TOOL_USE : STAMINA_MODIFY_CAUSE_WEAPON_USE, new CharacterItemUse(character, item));
		
		return true;
	}

	@Override
	public int getHealingAmount(int amount, int cause, Object source) {
		return amount;
	}

	@Override
	public int getRestorativeAmount(int amount, int cause, Object source) {
		return amount;
	}

	/**
	 * Deals getDamage(attacker, weapon) to this character; false when it is dead or no damage
	 * results.
	 */
	@Override
	public boolean attacked(Character attacker, Item weapon) {
		if(character.isDead() && !character.isPlayingDead()) {
			return false;
		}
		
		int damage = getDamage(attacker, weapon);
		
		// Damage of 0 or less, e.g. under full mitigation, does not count as an attack.
		if(damage <= 0) {
			return false;
		}
		
		modifyHealth(-damage, HEALTH_MODIFY_CAUSE_ITEM_USE, new CharacterItemUse(attacker, weapon));
		
		return true;
	}

	/**
	 * The summed "mitigation" of the equipped items, at most 1, whatever the attacker or weapon.
	 */
	@Override
	public double getMitigationPercent(Character attacker, Item weapon) {
		return Math.min(1.0d, getEquipmentStat("mitigation"));
	}

	/**
	 * A roll of the weapon's "damage" definition less mitigation; 0 without one.
	 */
	@Override
	public int getDamage(Character attacker, Item weapon) {
		JSONObject weaponDef = weapon.getWeaponDef();
		
		if(weaponDef == null || !weaponDef.has("damage")) {
			return 0;
		}
		
		return getDamage(attacker, weapon.getItemType(), FastMath.valueFromRandomDefinition(weaponDef.getJSONObject("damage")));
	}

	/**
	 * A roll of the tool's "damage" definition.
	 */
	@Override
	public int getDamage(PlaceableItemInstance placeable, Item weapon) {
		// No mitigation applies against placeables. A tool definition without "damage" makes
		// getJSONObject throw.
		return FastMath.valueFromRandomDefinition(weapon.getToolDef().getJSONObject("damage"));
	}

	@Override
	public int getDamage(Character attacker, String damageType, int baseDamage) {
		// E.g. 40 base damage with 0.25 mitigation gives 30, and mitigation 1 gives 0. Only the
		// top is capped, so a negative summed mitigation raises damage.
		return (int)Math.round(baseDamage * (1.0d - getMitigationPercent(attacker, null)));
	}

	/**
	 * One more than the highest "CRAFTING.SKILL.&lt;type&gt;.LEVEL&lt;n&gt;" held, 0 without any.
	 */
	@Override
	public int getCraftingLevel(String craftingSkill) {
		String prefix = CRAFTING_SKILL_PREFIX + craftingSkill + ".LEVEL";
		int    level  = 0;
		
		synchronized(advancements) {
			for(String advancement : advancements) {
				if(advancement.startsWith(prefix)) {
					try {
						// E.g. holding "CRAFTING.SKILL.<type>.LEVEL2" gives level 3 in that type.
						// A non-numeric suffix is skipped.
						level = Math.max(level, Integer.parseInt(advancement.substring(prefix.length())) + 1);
					} catch(NumberFormatException e) {
					}
				}
			}
		}
		
		return level;
	}

	/**
	 * The award time in epoch milliseconds, or ACHIEVEMENT_UNAWARDED.
	 */
	@Override
	public long getAchievementAwarded(String achievement) {
		synchronized(achievements) {
			Long awarded = achievements.get(achievement);
			
			return awarded == null ? ACHIEVEMENT_UNAWARDED : awarded;
		}
	}

	/**
	 * Records the time and announces the award; an achievement is awarded once.
	 */
	@Override
	public void awardAchievement(String achievement) {
		synchronized(achievements) {
			// A repeat award keeps the first time and is not announced again.
			if(achievements.containsKey(achievement)) {
				return;
			}
			
			achievements.put(achievement, System.currentTimeMillis());
		}
		
		CommandProperties props = new CommandProperties();
		
		props.setCharacter("character", character);
		props.setString("achievement", achievement);
		
		queue("CORE.COMMAND.PLAYER.ACHIEVEMENT", props);
	}

	@Override
	public Iterable listAwardedAchievements() {
		synchronized(achievements) {
			return new ArrayList<String>(achievements.keySet());
		}
	}

	/**
	 * Ends the item charge in progress and tells clients; false when there was none.
	 */
	@Override
	public boolean itemChargeInterrupted() {
		BaseChargedAction interrupted;
		
		synchronized(this) {
			// Taken and cleared under the lock, so only one caller interrupts and announces a
			// given charge.
			interrupted      = chargeInProgress;
			chargeInProgress = null;
		}
		
		if(interrupted == null) {
			return false;
		}
		
		interrupted.actionInterrupted();
		
		announceCharge(interrupted, 1);
		
		return true;
	}
	
	/**
	 * Queues CORE.COMMAND.CHARGE.ACTION; mode 0 is a start and 1 an interruption.
	 */
	private void announceCharge(BaseChargedAction action, int mode) {
		CommandProperties props = new CommandProperties();
		
		props.setCharacter("character", character);
		props.setString("itemDefId", action.getItem().getItemId());
		props.setString("actionType", action.getItemUseType());
		props.setInt("mode", mode);
		
		queue("CORE.COMMAND.CHARGE.ACTION", props);
	}

	@Override
	public boolean isItemChargeInProgress() {
		return chargeInProgress != null;
	}

	@Override
	public BaseChargedAction getItemChargeInProgress() {
		return chargeInProgress;
	}

	/**
	 * Starts charging the action, interrupting any other; update() fires it once the tool or
	 * weapon charge time has passed.
	 */
	@Override
	public void itemChargeInitiated(BaseChargedAction chargedAction) {
		// The old charge's interruption is announced before the new start. The two steps use
		// separate lock regions.
		itemChargeInterrupted();
		
		synchronized(this) {
			chargeInProgress = chargedAction;
			chargeElapsed    = 0l;
			// Any use type other than "TOOL" takes the weapon charge time.
			chargeDuration   = "TOOL".equals(chargedAction.getItemUseType()) ?
				getToolCharge(chargedAction.getItem()) : getWeaponCharge(chargedAction.getItem());
		}
		
		announceCharge(chargedAction, 0);
	}

	/**
	 * Starts a recharge of the given duration for the item's recharge group; false when one is
	 * already running.
	 */
	@Override
	public boolean invokeRecharge(Item item, long dilation) {
		// The lock makes the check and the add one step between concurrent invokeRecharge calls.
		// update() removes entries without this lock, relying on the copy-on-write list.
		synchronized(recharging) {
			if(isRecharging(item)) {
				return false;
			}
			
			recharging.add(new RechargingInstance(item, dilation));
		}
		
		return true;
	}

	@Override
	public boolean isRecharging(Item item) {
		for(RechargingInstance r : recharging) {
			// Entries that have finished but are not yet removed by update() do not block a new
			// recharge.
			if(!r.isRecharged() && r.matches(item)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public long getWeaponCharge(Item item) {
		return item.getWeaponCharge();
	}

	@Override
	public long getToolCharge(Item item) {
		return item.getToolCharge();
	}

	@Override
	public long getWeaponRecharge(Item item) {
		return item.getWeaponRecharge();
	}

	@Override
	public long getToolRecharge(Item item) {
		return item.getToolRecharge();
	}

	/**
	 * True for an item with a weapon definition.
	 */
	@Override
	public boolean itemUsedAsWeapon(Item weapon) {
		return weapon.getWeaponDef() != null;
	}

	/**
	 * True for an item with a tool definition.
	 */
	@Override
	public boolean itemUsedAsTool(Item tool) {
		return tool.getProps() != null && tool.getToolDef() != null;
	}

	@Override
	public int getLootAmount(int baseAmount) {
		return baseAmount;
	}

	@Override
	public int getLootAmount(Item item, int baseAmount) {
		return baseAmount;
	}

	/**
	 * Recomputes the maxima; the changed item does not matter beyond that.
	 */
	@Override
	public void equipmentChanged(int object, ItemInstance damaged, ItemInstance rebounded) {
		recalculateMaximums(true);
	}

	/**
	 * Applies the modifier definition, or restarts it when already present, then announces it,
	 * updates the applied and gained metrics and tells the character. False for an unknown or
	 * unloadable modifier.
	 */
	@Override
	public boolean applyModifier(String modifierId, Character modifying) {
		BaseModifier modifier = null;
		
		// An existing modifier is restarted rather than stacked.
		for(BaseModifier existing : modifiers) {
			if(existing.getId().equals(modifierId)) {
				modifier = existing;
				break;
			}
		}
		
		if(modifier != null) {
			modifier.reapply(1.0d, modifying);
		} else {
			if((modifier = State.instance().getWorld().getModifierDefinitions().newModifier(this, modifierId)) == null) {
				return false;
			}
			
			modifier.setValueModifierWithApplier(1.0d, modifying);
			
			modifiers.add(modifier);
		}
		
		CommandProperties props = new CommandProperties();
		
		props.setBoolean("complete", true);
		props.setModifier("modifier", modifier);
		
		queue("CORE.COMMAND.SPELL.MODIFIER.APPLY", props);
		
		if(modifying instanceof PlayerCharacter) {
			((PlayerCharacter)modifying).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.MODIFIER.APPLIED", new ModifierWithActor(modifierId, character));
		}
		
		if(character instanceof PlayerCharacter) {
			((PlayerCharacter)character).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.MODIFIER.GAINED", new ModifierWithActor(modifierId, modifying));
		}
		
		character.handleModifierApplyEvent(modifierId, modifying);
		
		return true;
	}

	/**
	 * Removes and expires the modifier. With a character, that character dispelled it, which
	 * updates its dispelled metric.
	 */
	@Override
	public void expireModifier(String modifierId, Character character) {
		BaseModifier modifier = null;
		
		for(BaseModifier existing : modifiers) {
			if(existing.getId().equals(modifierId)) {
				modifier = existing;
				break;
			}
		}
		
		// Only the call that actually removes the modifier expires it and records metrics, so
		// concurrent expiries act once.
		if(modifier == null || !modifiers.remove(modifier)) {
			return;
		}
		
		modifier.expire();
		
		if(character instanceof PlayerCharacter) {
			((PlayerCharacter)character).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.MODIFIER.DISPELLED", new ModifierWithActor(modifierId, this.character));
		}
		
		if(this.character instanceof PlayerCharacter) {
			((PlayerCharacter)this.character).getMetricsManager().handleMetricUpdate("CORE.METRIC.SPELL.MODIFIER.EXPIRED",
				character == null ? modifierId : new ModifierWithActor(modifierId, character));
		}
	}

	@Override
	public boolean hasModifier(String modifierId) {
		for(BaseModifier modifier : modifiers) {
			if(modifier.getId().equals(modifierId)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * A copy, so callers may expire modifiers while iterating.
	 */
	@Override
	public Collection<BaseModifier> listModifiers() {
		return new ArrayList<BaseModifier>(modifiers);
	}

	/**
	 * For a player character: checks the achievements it already satisfies and listens to the
	 * metrics of the ones not yet awarded. Needs the player's metrics manager.
	 */
	@Override
	public void initMetrics() {
		if(!(character instanceof PlayerCharacter)) {
			return;
		}
		
		final PlayerCharacter pc = (PlayerCharacter)character;
		
		achievementListener = new IMetricListener() {
			@Override
			public void metricUpdated(String id, Object subject, Object metricObj) {
				State.instance().getWorld().getAchievementDefinitions().checkAchievements(id, subject, metricObj, pc);
			}
		};
		
		State.instance().getWorld().getAchievementDefinitions().registerAchievements(pc, achievementListener);
		State.instance().getWorld().getAchievementDefinitions().checkForMissingAchievements(pc);
	}

	@Override
	public boolean hasEncounteredFaction(long factionId) {
		synchronized(factionStandings) {
			return factionStandings.containsKey(factionId);
		}
	}

	/**
	 * Adds to the standing, starting from the faction's initial standing, and returns the new
	 * standing. For a player character the faction metric is updated.
	 */
	@Override
	public int alterFactionStanding(long factionId, int amount) {
		int standing;
		
		synchronized(factionStandings) {
			// A reentrant call. A faction's first alteration starts from its initial standing, so
			// an initial 0 altered by +50 stores 50.
			standing = getFactionStanding(factionId) + amount;
			
			factionStandings.put(factionId, standing);
		}
		
		if(character instanceof PlayerCharacter) {
			JSONObject data = new JSONObject();
			
			data.put("factionId", String.valueOf(factionId));
			data.put("alteration", amount);
			data.put("standing", standing);
			
			((PlayerCharacter)character).getMetricsManager().handleMetricUpdate("CORE.METRIC.FACTION.STANDING.ALTERED", data);
		}
		
		return standing;
	}

	/**
	 * The stored standing, or for a faction not yet encountered its initial standing (the neutral
	 * starting standing when the world has no such faction).
	 */
	@Override
	public int getFactionStanding(long factionId) {
		synchronized(factionStandings) {
			Integer standing = factionStandings.get(factionId);
			
			if(standing != null) {
				return standing;
			}
		}
		
		Faction faction = State.instance().getWorld().getPolitics() == null ? null : State.instance().getWorld().getPolitics().getFaction(factionId);
		
		// Without politics or the faction, the neutral level's lowest standing is used.
		return faction != null ? faction.getInitialStanding() : getStartingFactionStandingForFactionLevel(FACTION_LEVEL_NEUTRAL);
	}

	/**
	 * The highest level whose lowest standing the standing reaches (hated below all of them), or
	 * FACTION_LEVEL_INVALID for a faction not encountered.
	 */
	@Override
	public int getFactionLevel(long factionId) {
		if(!hasEncounteredFaction(factionId)) {
			return FACTION_LEVEL_INVALID;
		}
		
		int       standing  = getFactionStanding(factionId);
		JSONArray standings = getDefinition().getJSONArray("factionLevelStandings");
		int       level     = FACTION_LEVEL_HATED;
		
		// Keeps the last threshold reached, so the thresholds must ascend. A standing equal to a
		// threshold belongs to that level.
		for(int i = FACTION_LEVEL_HATED; i <= FACTION_LEVEL_EXALTED && i < standings.length(); i++) {
			if(standing >= standings.getInt(i)) {
				level = i;
			}
		}
		
		return level;
	}

	/**
	 * The definition's modifier for the level; 1 for an invalid level.
	 */
	@Override
	public double getBuyModifierForFactionLevel(int factionLevel) {
		JSONArray modifiers = getDefinition().getJSONArray("factionBuyModifiers");
		
		// A level outside the array leaves prices unchanged.
		return factionLevel >= 0 && factionLevel < modifiers.length() ? modifiers.getDouble(factionLevel) : 1.0d;
	}

	/**
	 * The lowest standing of the level; the neutral one for an invalid level.
	 */
	@Override
	public int getStartingFactionStandingForFactionLevel(int factionLevel) {
		JSONArray standings = getDefinition().getJSONArray("factionLevelStandings");
		
		return standings.getInt(factionLevel >= 0 && factionLevel < standings.length() ? factionLevel : FACTION_LEVEL_NEUTRAL);
	}

	@Override
	public void fromJSONObject(JSONObject json) {
		health             = json.optInt("health", -1);
		stamina            = json.optInt("stamina", -1);
		experience         = json.optLong("experience", 0l);
		lifetimeExperience = json.optLong("lifetimeExperience", 0l);
		
		// Cleared first, so loading replaces the current state rather than merging into it.
		advancements.clear();
		achievements.clear();
		factionStandings.clear();
		modifiers.clear();
		recharging.clear();
		
		JSONArray array;
		JSONObject object;
		
		if((array = json.optJSONArray("advancements")) != null) {
			for(int i = 0; i < array.length(); i++) {
				advancements.add(array.getString(i));
			}
		}
		
		if((object = json.optJSONObject("achievements")) != null) {
			for(String key : object.keySet()) {
				achievements.put(key, object.getLong(key));
			}
		}
		
		if((object = json.optJSONObject("factions")) != null) {
			for(String key : object.keySet()) {
				// JSON keys are strings; this reverses the String.valueOf in toJSONObject.
				factionStandings.put(Long.parseLong(key), object.getInt(key));
			}
		}
		
		// Saved modifiers name their class, so they are rebuilt from the saved data itself.
		if((array = json.optJSONArray("modifiers")) != null) {
			for(int i = 0; i < array.length(); i++) {
				// Modifiers that fail to rebuild are dropped.
				BaseModifier modifier = State.instance().getWorld().getModifierDefinitions().applyModifier(this, array.getJSONObject(i), false);
				
				if(modifier != null) {
					modifiers.add(modifier);
				}
			}
		}
		
		if((array = json.optJSONArray("recharging")) != null) {
			for(int i = 0; i < array.length(); i++) {
				recharging.add(new RechargingInstance(array.getJSONObject(i)));
			}
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json     = new JSONObject();
		JSONArray  modArray = new JSONArray();
		JSONArray  recArray = new JSONArray();
		JSONObject factions = new JSONObject();
		
		json.put("health", health);
		json.put("stamina", stamina);
		json.put("experience", experience);
		json.put("lifetimeExperience", lifetimeExperience);
		
		synchronized(advancements) {
			json.put("advancements", new JSONArray(advancements));
		}
		
		synchronized(achievements) {
			json.put("achievements", new JSONObject(achievements));
		}
		
		synchronized(factionStandings) {
			for(Map.Entry<Long, Integer> entry : factionStandings.entrySet()) {
				factions.put(String.valueOf(entry.getKey()), entry.getValue().intValue());
			}
		}
		
		json.put("factions", factions);
		
		// Copy-on-write iteration needs no lock.
		for(BaseModifier modifier : modifiers) {
			modArray.put(modifier.toJSONObject());
		}
		
		json.put("modifiers", modArray);
		
		for(RechargingInstance r : recharging) {
			recArray.put(r.toJSONObject());
		}
		
		json.put("recharging", recArray);
		
		return json;
	}

	/**
	 * Health (current, maximum) and stamina (current, maximum) as ints, current and lifetime
	 * experience and the movement speed as doubles, then short-counted lists: advancement ids,
	 * modifiers, recharges and faction standings (id as a double, standing as an int).
	 */
	@Override
	public byte[] toBytes() {
		ObjectToByteArray o2b = new ObjectToByteArray();
		
		try {
			o2b.writeInt(health);
			o2b.writeInt(maximumHealth);
			o2b.writeInt(stamina);
			o2b.writeInt(maximumStamina);
			// Longs written as doubles are exact only up to 2^53.
			o2b.writeDouble(experience);
			o2b.writeDouble(lifetimeExperience);
			o2b.writeDouble(getMovementSpeed());
			
			List<String> advancementIds;
			
			synchronized(advancements) {
				advancementIds = new ArrayList<String>(advancements);
			}
			
			o2b.writeShort(advancementIds.size());
			
			for(String advancement : advancementIds) {
				o2b.writeUTF(advancement);
			}
			
			// Snapshots, so each count matches the entries written after it.
			List<BaseModifier> mods = new ArrayList<BaseModifier>(modifiers);
			
			o2b.writeShort(mods.size());
			
			for(BaseModifier modifier : mods) {
				o2b.write(modifier.toBytes());
			}
			
			List<RechargingInstance> recharges = new ArrayList<RechargingInstance>(recharging);
			
			o2b.writeShort(recharges.size());
			
			for(RechargingInstance r : recharges) {
				o2b.write(r.toBytes());
			}
			
			Map<Long, Integer> factions;
			
			synchronized(factionStandings) {
				factions = new LinkedHashMap<Long, Integer>(factionStandings);
			}
			
			o2b.writeShort(factions.size());
			
			for(Map.Entry<Long, Integer> entry : factions.entrySet()) {
				// The id is written as a double, exact up to 2^53.
				o2b.writeDouble(entry.getKey());
				o2b.writeInt(entry.getValue());
			}
		} catch(IOException e) {
		} finally {
			try { o2b.close(); } catch(Exception e) {}
		}
		
		return o2b.toBytes();
	}
}
