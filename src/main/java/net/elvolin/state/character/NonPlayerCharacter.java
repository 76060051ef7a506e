/*
 * Server-side non-player character that adds definition-driven behavior, death handling, loot and
 * persistence to the Character base. Construction copies settings from an NPC definition through
 * fromJSONObject, which builds the behavior list and loot table only for characters with an
 * instance id. Each due update moves the character through the base class and runs the behaviors
 * tied to the current integer behavior state. Health, stamina and modifier events record attackers
 * in a behavior context map that the behaviors read. A death moves the character into the death
 * state, hands out experience, faction changes and loot, and queues its removal once a timer runs
 * out; toJSONObject saves context and path, which handlePostLoadInitialization replays.
 */
package net.elvolin.state.character;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.Game.IUpdateable;
import net.elvolin.Server;
import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.character.behavior.BaseBehavior;
import net.elvolin.state.character.behavior.core.IdleBehavior;
import net.elvolin.state.character.loot.Drop;
import net.elvolin.state.character.loot.ItemDrop;
import net.elvolin.state.character.loot.LootTable;
import net.elvolin.state.character.modifier.BaseModifier;
import net.elvolin.state.character.stats.ICharacterStats;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;
import net.elvolin.state.item.PlaceableItemCache;
import net.elvolin.state.item.PlaceableItemInstance;
import net.elvolin.state.metric.MetricsManager;
import net.elvolin.util.FastMath;
import net.elvolin.world.biome.settlement.settlements.Settlement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonPlayerCharacter extends Character implements IUpdateable {
	private Logger log;
	
	/**
	 * Milliseconds of counted dead time after which a removal request is queued on that due update
	 * and on each later one.
	 */
	public static final long  DEATH_EXPIRE_DURATION                = 30000;
	
	/**
	 * Two minutes in milliseconds; the constructor derives each instance's long-update interval
	 * from it.
	 */
	public static final long  LONG_UPDATE_MODE_DURATION            = 1000 * 60 * 2;
	/**
	 * Radius passed to numberOfPCsInRange; with no player characters inside it, a living NPC runs
	 * its logic only once per long-update interval.
	 */
	public static final int   LONG_UPDATE_MODE_RADIUS              = 45;
	
	/**
	 * Milliseconds gathered since the last processed update; passed to the base update and to
	 * behaviors as one span, then reset to zero.
	 */
	private long              elapsedUpdate                         = 0;
	/**
	 * Recomputed at the start of every update call; true when this call should run movement and
	 * behaviors.
	 */
	private boolean           updateDue                             = false;
	
	private long              npcId;
	private String            npcDef;
	
	private long              spawnerId;
	
	/**
	 * Milliseconds spent dead, counted only on due updates while dead and not playing dead, and
	 * compared with DEATH_EXPIRE_DURATION.
	 */
	private long              deathCounter;
	
	private byte              assignedBiome;

	/**
	 * Integer id of the current state, looked up by name from the world (for example "CORE.IDLE"
	 * or "CORE.DEATH"); a behavior runs only when it is triggered by this value.
	 */
	private int               behaviorState;
	/**
	 * Named values shared with behaviors, such as "ATTACKED.BY" and "KILLED.BY";
	 * setBehaviorContextVariable never stores null here.
	 */
	private Map               behaviorContext;
	/**
	 * Behaviors in definition order; the order matters because update acts on the first triggered
	 * behavior that changes the state.
	 */
	private List              behaviors;
	private LootTable         lootTable;
	
	private String            nameTemplate;
	private String            displayName;
	private String            customName;
	
	private boolean           domesticated;
	private String            domesticatedBy;
	
	/**
	 * Turned off when the server property disables it or when the definition sets
	 * ignoreLongUpdateMode.
	 */
	private boolean           longUpdateModeEnabled                 = true;
	private long              longUpdateModeDuration                = LONG_UPDATE_MODE_DURATION;
	
	/**
	 * Context, state and path saved by toJSONObject or read by fromJSONObject, and consumed by
	 * handlePostLoadInitialization.
	 */
	private JSONObject        postLoadDefinition                    = null;
	
	/**
	 * Holds the state returned by the most recent behavior handle call made during update.
	 */
	private int               nextBehaviorState;
	
	/**
	 * Shared setup for every public constructor; it runs before npcDef is assigned, so
	 * fromJSONObject starts from these defaults: idle state, empty context, no behaviors, no loot.
	 * The long-update interval is FastMath.fudge applied to the two-minute constant with 0.25,
	 * computed separately for each instance.
	 */
	private NonPlayerCharacter(long instanceId) {
		super(null, instanceId);
		
		this.longUpdateModeEnabled  = Server.getServerProperty("npc.long.update.mode.enabled", true); 
		this.longUpdateModeDuration = FastMath.fudge(LONG_UPDATE_MODE_DURATION, 0.25d);
		
		log               = LoggerFactory.getLogger(NonPlayerCharacter.class);
		
		behaviorState     = State.instance().getWorld().getBehaviorState("CORE.IDLE");
		behaviorContext   = new HashMap();
		
		behaviors         = new ArrayList();
		
		lootTable         = null;
		
		assignedBiome     = 0;
		customName        = null;
	}
	
	/**
	 * With instance id -1, fromJSONObject skips behaviors, loot, state and death counter, so only
	 * base fields, name and appearance come from the definition. Definition errors are logged and
	 * leave the object partly filled.
	 */
	public NonPlayerCharacter(String npcDef) {
		this(-1);

		this.npcDef       = npcDef;
		this.npcId        = -1;
		this.spawnerId    = -1;
		this.deathCounter = 0;
		
		try {
			fromJSONObject(State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef));
		} catch(JSONException je) {
			log.error(je.getMessage(),je);
		}
	}
	
	/**
	 * Works like the name-only constructor, but the given object supplies the properties instead
	 * of the stored definition; npcDef is still set first so it is known during loading.
	 */
	public NonPlayerCharacter(String npcDef, JSONObject npcDefInstance) {
		this(-1);

		this.npcDef       = npcDef;
		this.npcId        = -1;
		this.spawnerId    = -1;
		this.deathCounter = 0;
		
		try {
			fromJSONObject(npcDefInstance);
		} catch(JSONException je) {
			log.error(je.getMessage(),je);
		}
	}
	
	/**
	 * With a real instance id, fromJSONObject also builds behaviors and loot from the definition
	 * named by npcDef; no spawner is recorded.
	 */
	public NonPlayerCharacter(String npcDef, long npcId, long instanceId) {
		this(instanceId);

		this.npcDef       = npcDef;
		this.npcId        = npcId;
		this.spawnerId    = -1;
		this.deathCounter = 0;
		
		try {
			fromJSONObject(State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef));
		} catch(JSONException je) {
			log.error(je.getMessage(),je);
		}
	}
	
	/**
	 * Like the three-argument form, and also records the spawner, whose placed item
	 * getOriginatingSettlement checks for a settlement id.
	 */
	public NonPlayerCharacter(String npcDef, long npcId, long spawnerId, long instanceId) {
		this(instanceId);

		this.npcDef    = npcDef;
		this.npcId     = npcId;
		this.spawnerId = spawnerId;
		this.deathCounter = 0;
		
		try {
			fromJSONObject(State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef));
		} catch(JSONException je) {
			log.error(je.getMessage(),je);
		}
	}
	
	public NonPlayerCharacter(JSONObject npcDefinition, long instanceId) {
		this(instanceId);
		
		try {
			if(npcDefinition!=null) {
				// The string round trip copies the definition, so the puts below leave the
				// caller's object unchanged.
				npcDefinition = new JSONObject(npcDefinition.toString());
				
				if(npcDefinition.has("spawnerId")) {
					this.spawnerId = npcDefinition.getLong("spawnerId");
				} else {
					this.spawnerId = -1;
				}
				
				if(npcDefinition.has("npcDef")) {
					this.npcDef = npcDefinition.getString("npcDef");
				}
				
				// A string id is taken as the definition name and sets npcId to -1, while a
				// numeric id becomes npcId; without any id key npcId keeps Java's default of 0.
				if(npcDefinition.has("id")) {
					if(npcDefinition.get("id") instanceof String) {
						this.npcDef    = npcDefinition.getString("id");
						this.npcId     = -1;
					} else {
						this.npcId     = npcDefinition.getLong("id");
					}
				}
				
				// Name, inventory and appearances always come from the current stored definition
				// and replace the saved values before the rest is loaded.
				if(this.npcDef!=null) {
					npcDefinition.put(
						"name",
						State.instance().getWorld().getNpcDefinitions().getNpcDef(this.npcDef).get("name")
					);

					npcDefinition.put(
						"inventory",
						State.instance().getWorld().getNpcDefinitions().getNpcDef(this.npcDef).get("inventory")
					);
					
					npcDefinition.put(
						"appearances",
						State.instance().getWorld().getNpcDefinitions().getNpcDef(this.npcDef).get("appearances")
					);
				}
				
				fromJSONObject(npcDefinition);
			}
		} catch(JSONException je) {
			log.error(je.getMessage(),je);
		}
	}

	/**
	 * True only when the definition has canBeDomesticated present, non-null and true; any JSON
	 * error gives false.
	 */
	public boolean canBeDomesticated() {
		try {
			
			if(
				State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef).has("canBeDomesticated") &&
			   !State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef).isNull("canBeDomesticated") &&
				State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef).getBoolean("canBeDomesticated")
			) {
				return true;
			}
			
			return false;
		} catch(JSONException je) {
			return false;
		}
	}

	/**
	 * Returns the definition's animalType, or null when the key is absent, JSON null or
	 * unreadable.
	 */
	public String getAnimalType() {
		try {
			
			if(
				State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef).has("animalType") &&
			   !State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef).isNull("animalType")
			) {
				return State.instance().getWorld().getNpcDefinitions().getNpcDef(npcDef).getString("animalType");
			}
			
			return null;
		} catch(JSONException je) {
			return null;
		}
	}
	
	public boolean isDomesticated() {
		return domesticated;
	}
	
	public String getDomesticatedBy() {
		return domesticatedBy;
	}
	
	/**
	 * Only sets the flags; it does not consult canBeDomesticated.
	 */
	public void domesticate(String characterName) {
		domesticated  = true;
		domesticatedBy = characterName;
	}
	
	public String getCustomName() {
		return customName;
	}
	
	public byte getAssignedBiome() {
		return assignedBiome;
	}
	
	public void setAssignedBiome(byte assignedBiome) {
		this.assignedBiome = assignedBiome;
	}
	
	/**
	 * True only when props exist and hold repair set to true; a value that cannot be read as a
	 * boolean falls through the empty catch to false.
	 */
	public boolean isRepair() {
		try {
			if(this.getProps()!=null && 
			   this.getProps().has("repair") &&
			   this.getProps().getBoolean("repair")
			) {
				return true;
			}
		} catch(JSONException je) {
			
		}
		
		return false;
	}
	
	public String getNameTemplate() {
		return nameTemplate;
	}
	
	/**
	 * Returns the name generated from the template at load time, not customName.
	 */
	@Override
	public String getName() {
		return displayName;
	}
	
	public void rename(String name) {
		this.customName = name;
	}
	
	public int getBehaviorState() {
		return behaviorState;
	}

	public boolean hasBehaviorContextVariable(String key) {
		return behaviorContext.containsKey(key);
	}
	
	public Object getBehaviorContextVariable(String key) {
		return behaviorContext.get(key);
	}
	
	/**
	 * Passing null removes the key, so hasBehaviorContextVariable then reports false.
	 */
	public void setBehaviorContextVariable(String key, Object value) {
		if(value==null) {
			behaviorContext.remove(key);
			
			return;
		}
		
		behaviorContext.put(key, value);
	}
	
	public String getNpcDef() {
		return npcDef;
	}
	
	public long getNpcId() {
		return npcId;
	}
	
	public long getSpawnerId() {
		return spawnerId;
	}
	
	/**
	 * Sends one line per behavior to the given player's client, green when the behavior is
	 * triggered by the current state and red otherwise, showing its index out of the total (for
	 * example "0/3") with its dumpState lines indented beneath. Any exception ends the listing
	 * silently.
	 */
	public void logBehaviorQueue(PlayerCharacter pc) {
		try {
			int i = 0;
			for(BaseBehavior behavior : (List<BaseBehavior>)behaviors) {
				boolean isForCurrentState = behavior.isTriggeredByState(getBehaviorState());
				
				Command.logToClient("&nbsp;&nbsp;- State: " + (i++) + "/" + behaviors.size() + " " + behavior.getName(),isForCurrentState?"#0F0":"#F00",null,pc);
				
				for(String line : behavior.dumpState()) {
					Command.logToClient("&nbsp;&nbsp;&nbsp;&nbsp;- " + line,isForCurrentState?"#0F0":"#F00",null,pc);
				}
			}
		} catch(Exception e) {}
	}
	
	/**
	 * True when long-update mode is enabled and no player characters are within
	 * LONG_UPDATE_MODE_RADIUS of the location in this instance.
	 */
	public boolean isCurrentlyInLongUpdate() {
		if(
			longUpdateModeEnabled && 
			State.instance().getWorld().getInstance(getInstanceId()).numberOfPCsInRange(
				LONG_UPDATE_MODE_RADIUS, 
				getLocation()
			)==0
		) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Decides whether this call is due, then runs movement and either the death handling or the
	 * state-driven behaviors with the elapsed time. In long-update mode a living NPC only
	 * accumulates time: with 50 ms ticks and an interval near two minutes, about 2400 calls pass
	 * before one call receives the whole span. A dead NPC, or one with players in range, is due on
	 * every call with just that call's duration.
	 */
	@Override
	public void update(long lastUpdateDuration) {
		updateDue = false;
		
		if(isCurrentlyInLongUpdate() && !isDead()) {
			elapsedUpdate+=lastUpdateDuration;
			
			// The comparison is strict, so the span handed on is always longer than the interval.
			if(elapsedUpdate>longUpdateModeDuration) {
				updateDue = true;
			}
		} else {
			elapsedUpdate = lastUpdateDuration;
			
			updateDue = true;
		}
		
		if(updateDue) {
			//Update the pathing and movement
			super.update(elapsedUpdate);
			
			//Handle NPC Behavior
			if(isDead() && !isPlayingDead()) {
				// An NPC that is playing dead skips this branch and runs the normal behavior loop
				// below.
				deathCounter+=elapsedUpdate;
				
				// Death behaviors run only while the state is still CORE.DEATH. The state is then
				// set to CORE.IDLE whatever they returned, so later due updates while dead only
				// advance the counter.
				if(
					behaviorState == State.instance().getWorld().getBehaviorState("CORE.DEATH")
				) {
					for(BaseBehavior behavior : (List<BaseBehavior>)behaviors) {
						if(!behavior.isTriggeredByState(behaviorState)) continue;
			
						nextBehaviorState = behavior.handle(elapsedUpdate);
						
						if(nextBehaviorState!=behaviorState) {
							behaviorState = nextBehaviorState;
							
							break;
						}
					}
					
					behaviorState = State.instance().getWorld().getBehaviorState("CORE.IDLE");
				}
				
				// From 30000 ms on, the removal request is queued on this due update and on each
				// later one until the NPC is gone; failures to queue are ignored.
				if(deathCounter>=DEATH_EXPIRE_DURATION) {
					try {
						//Signal this Character should be removed
						CommandProperties props = new CommandProperties(); 
						
						props.setInstance("instance", State.instance().getWorld().getInstance(getInstanceId()));
						props.setLong("npc", getNpcId());
						
						State.instance().getGame().addIncomingRequest(
							"CORE.COMMAND.REMOVE.NPC", 
							props
						);
					} catch(CommandNotSupportedException cnse) {} 
					  catch(IsNotServerInvokedCommand insi) {}
				}
			} else {
			
				// Each behavior triggered by the current state gets the elapsed time. When one
				// returns a different state, every other behavior is told of the change before the
				// new state is adopted. A non-greedy behavior ends the scan; a greedy one lets it
				// go on, with the remaining behaviors tested against the new state.
				for(BaseBehavior behavior : (List<BaseBehavior>)behaviors) {
					if(behavior.isTriggeredByState(behaviorState)) {
						nextBehaviorState = behavior.handle(elapsedUpdate);
						
						if(nextBehaviorState!=behaviorState) {
							for(BaseBehavior b : (List<BaseBehavior>)behaviors) {
								if(b!=behavior) {
									b.stateHasChanged(behaviorState, nextBehaviorState);
								}
							}
							
							behaviorState = nextBehaviorState;
							
							if(!behavior.isGreedy()) {
								break;
							}
						}
					}
				}
			}	
			
			// Reset only on due updates, so long-mode calls that are skipped keep accumulating.
			elapsedUpdate = 0;
		}
	}	
	
	/**
	 * Records the source as ATTACKED.BY when another character applies a modifier: type 1 always,
	 * type 2 only when this NPC is undead, type 3 only when it is not. Any lookup or JSON error is
	 * swallowed.
	 */
	@Override
	public void handleModifierApplyEvent(String modifierId, Character source) {
		super.handleModifierApplyEvent(modifierId, source);
		
		try {
			JSONObject modifierDef = State.instance().getWorld().getModifierDefinitions().getModifierDef(modifierId);
			
			if(source!=null && this!=source && modifierDef!=null) {
				if(modifierDef.getInt("type")==1) {
					setBehaviorContextVariable("ATTACKED.BY",source);
				} else if(isUndead() && modifierDef.getInt("type")==2) {
					setBehaviorContextVariable("ATTACKED.BY",source);
				} else if(!isUndead() && modifierDef.getInt("type")==3) {
					setBehaviorContextVariable("ATTACKED.BY",source);
				}
			}
		} catch(Exception e) {}
	}
	
	/**
	 * After the base handling, records metrics for changes a player caused, then runs death
	 * processing or notes the attacker. Every call ends by queuing a CORE.COMMAND.PLAYER.HEALTH
	 * request with the mode.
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
		
		if(MetricsManager.causedByPlayerCharacter(cause)) {
			try {
				JSONObject props = new JSONObject();
				
				switch(causeType) {
					// For a modifier cause the cause is expected to be a BaseModifier.
					case ICharacterStats.HEALTH_MODIFY_CAUSE_MODIFIER: {
						props.put(
							"cause", ((BaseModifier)cause).toJSONObject()
						);
						
						break;
					}
					default: {
						props.put(
							"cause", 
							(cause instanceof JSONObjectSerializable ? 
									((JSONObjectSerializable)cause).toJSONObject() :
									cause
							)
						);
						break;
					}
				}
			
				props.put("causeType",       causeType);
				props.put("amount",          amount);
				props.put("overOrUnderflow", overOrUnderflow);
				props.put("receiver",        new CharacterIdentifier(this).toJSONObject());
					
				// The sign of amount picks the metric: a negative amount counts as damage dealt,
				// zero or positive as healing done.
				MetricsManager.causeAsPlayerCharacter(cause).getMetricsManager().handleMetricUpdate(
					amount<0?"CORE.METRIC.COMBAT.DAMAGE.DEALT":"CORE.METRIC.COMBAT.HEALING.DONE", 
					props
				);
			} catch(JSONException je) {}
		}
		
		if(mode==ICharacterStats.CHARACTER_DEATH_OCCURRED) { //Killed the NPC
			dead = true;
			
			// Stops both path and directional movement so the dead NPC does not keep moving.
			if(isPathing()) cancelPath();
			if(getDirectionalMovement().isDirectionallyMoving()) getDirectionalMovement().cancelAllDirectionalMovement();
			
			getCharacterStats().itemChargeInterrupted();
			
			// Modifiers flagged to persist through death stay active; all others are expired with
			// no source.
			for(BaseModifier activeModifier : getCharacterStats().listModifiers()) {
				if(!activeModifier.doesPersistThroughDeath()) {
					this.getCharacterStats().expireModifier(
						activeModifier.getId(),
						null
					);
				}
			}
			
			//Handle transitioning to the "Death" state, where nothing is done
			//besides waiting for death timer expiration.
			if(causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_EVOLUTION||causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_TRAPPED) {
				// Evolution and trap deaths set the counter straight to the expiry, so the next
				// due update queues removal. They skip the death state, the death event,
				// experience and loot.
				deathCounter = NonPlayerCharacter.DEATH_EXPIRE_DURATION;
			} else {
				behaviorState = State.instance().getWorld().getBehaviorState("CORE.DEATH");
				
				try {
					//Emit death event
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
				  
				  // Item-use kills store the wielding character; area kills store the cause only
				  // when it is a Character.
				  if(causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_ITEM_USE) {
					  setBehaviorContextVariable("KILLED.BY",((CharacterItemUse)cause).getCharacter());
			      }
				  
				  if(causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_AREA_OF_EFFECT) {
					  if(cause instanceof Character) {
						  setBehaviorContextVariable("KILLED.BY",cause);
					  }
				  }
				  
				  if(causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_PLACEABLE_ITEM_INSTANCE) {
					  // This cause is a placed item. Only its placer's slain metric is updated, with
					  // no experience and no loot owner.
					  if(((PlaceableItemInstance)cause).getPlacer()!=null) {
						  PlayerCharacter pc = State.instance().findCharacter(((PlaceableItemInstance)cause).getPlacer());
						  
						  if(pc!=null) {
							  pc
							  	.getMetricsManager()
							  	.handleMetricUpdate("CORE.METRIC.COMBAT.NPC.SLAIN",this.getNpcDef());
						  }
					  }
					  
				  }
			
				  // Experience, faction changes and owned loot follow only when the killer is a
				  // PlayerCharacter: for item use via the CharacterItemUse, for area of effect the cause
				  // itself. Every other kill drops loot with no owner.
				  if((causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_ITEM_USE && ((CharacterItemUse)cause).getCharacter() instanceof PlayerCharacter)||(causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_AREA_OF_EFFECT && (cause instanceof PlayerCharacter))) {
						// For an area kill the cause itself is the killer, otherwise the item
						// use's character; the outer condition makes it a PlayerCharacter.
						Character exp = causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_AREA_OF_EFFECT?((Character)cause):((CharacterItemUse)cause).getCharacter();
					
					
						try {
							if(exp!=null) {
								if(exp instanceof PlayerCharacter) {
									((PlayerCharacter)exp)
									.getMetricsManager()
									.handleMetricUpdate("CORE.METRIC.COMBAT.NPC.SLAIN",this.getNpcDef());
								
									// Loot is handed out before experience and faction changes, so
									// JSON errors in those later steps do not stop it.
									dropLoot((PlayerCharacter)exp);
									
									PlayerCharacter    player = (PlayerCharacter)   exp;
									
									try {
										// Experience comes from the definition's awardExperience;
										// if that key is missing, only an error is logged.
										if(
											State.instance()
												 .getWorld()
												 .getNpcDefinitions()
												 .getNpcDef(getNpcDef())
												 .has("awardExperience")
										) {
											player.getCharacterStats().awardExperience(
												State.instance()
												 .getWorld()
												 .getNpcDefinitions()
												 .getNpcDef(getNpcDef())
												 .getLong("awardExperience")
											);
										} else {
											log.error(
													"Error awarding experience for NPC Kill ({}). No awardExperience value defined", 
													getNpcDef()
											);
										}
									} catch(JSONException je) {
										log.error(
											"Error awarding experience for NPC Kill ({}).", 
											getNpcDef(),
											je
										);
									}
									
									try {
										Settlement settlement = getOriginatingSettlement();
										
										List<Long> getsFactionBuff,
												   getsFactionNerf;
										
										// Each faction of the originating settlement changes by
										// faction.kill.npc.penalty (default -10) and each opposing
										// faction by faction.kill.npc.reward (default 5). For
										// example, a settlement with one faction and one opponent
										// moves the player's standings by -10 and +5.
										if(settlement!=null) {
											getsFactionBuff = settlement.listFactions();
											getsFactionNerf = settlement.listOpposingFactions();
													
											for(long faction : getsFactionBuff) {
												player.getCharacterStats().alterFactionStanding(
													faction, 
													State.instance()
														 .getWorld()
														 .getWorldConfigProperty("faction.kill.npc.penalty",-10)
												);
											}
											
											for(long faction : getsFactionNerf) {
												player.getCharacterStats().alterFactionStanding(
													faction, 
													State.instance()
														 .getWorld()
														 .getWorldConfigProperty("faction.kill.npc.reward",5)
												);
											}
										} else {
											log.debug(
													"Cannot alter faction standings for NPC Kill ({}). No settlement value defined", 
													getNpcDef()
											);
										}
										
									} catch(JSONException je) {
										log.error(
											"Error altering faction standings for NPC Kill ({}).", 
											getNpcDef(),
											je
										);
									}
								} else {
									exp.getCharacterStats().awardExperience(
										State.instance().getWorld().getNpcDefinitions().getNpcDef(getNpcDef()).getLong("experience")
									);
								}
							} else {
								dropLoot(null);
							}
						} catch(Exception e) {}
			      } else {
					// Kills not made by a player character through item use or area effect still
					// drop loot, with no owner.
					dropLoot(null);
			      }
			}
		} else if(mode==ICharacterStats.HEALTH_LOST && causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_ITEM_USE) {
			setBehaviorContextVariable("ATTACKED.BY",((CharacterItemUse)cause).getCharacter());
		} else if(mode==ICharacterStats.HEALTH_LOST && causeType==ICharacterStats.HEALTH_MODIFY_CAUSE_AREA_OF_EFFECT) {
			if(cause instanceof Character) {
				setBehaviorContextVariable("ATTACKED.BY",cause);
			}
		}
		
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
	
	/**
	 * Tracks the attacker for stamina loss in the same way, then queues a
	 * CORE.COMMAND.PLAYER.STAMINA request on every call.
	 */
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
		
		if(mode==ICharacterStats.STAMINA_LOST && causeType==ICharacterStats.STAMINA_MODIFY_CAUSE_ITEM_USE) {
			setBehaviorContextVariable("ATTACKED.BY",((CharacterItemUse)cause).getCharacter());
		} else if(mode==ICharacterStats.STAMINA_LOST && causeType==ICharacterStats.STAMINA_MODIFY_CAUSE_AREA_OF_EFFECT) {
			if(cause instanceof Character) {
				setBehaviorContextVariable("ATTACKED.BY",cause);
			}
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
	 * Experience and advancement events are ignored for NPCs.
	 */
	@Override
	public void handleExperienceChangeEvent(int mode) {}
	
	@Override
	public void handleAdvancementChangeEvent(int mode, String advancementId) {}
	
	/**
	 * After moving, asks each player-triggerable placed item in the chunk of the new location
	 * whether this NPC's entry triggers it, stopping at the first that returns true. The scan is
	 * skipped when the NPC has no instance or State is not yet initialized.
	 */
	@Override
	public void setLocation(Point coord) {
		super.setLocation(coord);
		
		if(this.getInstanceId()!=-1 && State.isInited()) {
			PlaceableItemCache pc = 
				State.instance().getWorld().getInstance(getInstanceId()).getPlaceableItemCache();
			
			for(Long placeableItemRef : (Set<Long>)State.instance().getWorld().getInstance(getInstanceId()).getTerrain().getChunkForCoord(getLocation().getX(), getLocation().getY()).getPlayerTriggerablePlaceableRefs()) {
				PlaceableItemInstance pii = pc.getPlaceableItemReference(placeableItemRef);
				
				if(pii.getItemDef().isPlayerTriggered() && pii.getItemDef().getPlayerTrigger().npcTriggeredOnTileEnter(pii, this)) {
					return;
				}
			}
		}
	}
	
	/**
	 * Runs the same chunk scan as setLocation when a path ends, using npcTriggeredOnStop.
	 */
	@Override
	public void pathingCompleted() {
		PlaceableItemCache pc = 
			State.instance().getWorld().getInstance(getInstanceId()).getPlaceableItemCache();
		
		for(Long placeableItemRef : (Set<Long>)State.instance().getWorld().getInstance(getInstanceId()).getTerrain().getChunkForCoord(getLocation().getX(), getLocation().getY()).getPlayerTriggerablePlaceableRefs()) {
			PlaceableItemInstance pii = pc.getPlaceableItemReference(placeableItemRef);
			
			if(pii.getItemDef().isPlayerTriggered() && pii.getItemDef().getPlayerTrigger().npcTriggeredOnStop(pii, this)) {
				return;
			}
		}
	}
	
	
	
	/**
	 * A settlementId in the definition wins; otherwise a spawner (id above -1) is looked up and
	 * its user-defined data may name one. Returns null when neither gives an id.
	 */
	public Settlement getOriginatingSettlement() {
		JSONObject npcDef = null;
		
		npcDef = State.instance().getWorld().getNpcDefinitions().getNpcDef(getNpcDef());
		
		if(npcDef.has("settlementId")&&!npcDef.isNull("settlementId")) {
			return State.instance().getWorld().getSettlements().getSettlement(npcDef.getString("settlementId"));
		}
		
		if(getSpawnerId()>-1) {
			PlaceableItemInstance pii = State.instance().getWorld().getInstance(getInstanceId()).getPlaceableItemCache().getPlaceableItemReference(getSpawnerId());
			
			if(pii.getUserDefinedData().has("settlementId")&&!pii.getUserDefinedData().isNull("settlementId")) {
				return State.instance().getWorld().getSettlements().getSettlement(pii.getUserDefinedData().getString("settlementId"));
			}
		}
		
		return null;
	}
	
	/**
	 * Rolls each drop of the loot table in order and stops once maxDrops drops have passed; zero
	 * or less means no limit. Without a loot table nothing drops.
	 */
	private void dropLoot(PlayerCharacter lastDamagedByPlayer) {
		if(this.lootTable==null) return;
		
		int numberOfDrops     = this.lootTable.getMaxDrops();
		int numberOfDropsSoFar = 0;
		
		Drop drop;
		
		for(Iterator<Drop> dropIter = this.lootTable.getDrops().iterator(); dropIter.hasNext();) {
			if((numberOfDrops>0 && numberOfDrops<=numberOfDropsSoFar)) return;
			
			drop = dropIter.next();
			
			// A drop passes when its chance exceeds a uniform roll in [0,1), so a chance of 0.25
			// passes about a quarter of the time and 1.0 always passes.
			if(drop.getChance()>WorldGenerator.getRandom().nextDouble()) {
				/*
				 * Process a random portion of this drop. An item can exist in a drop more than once,
				 * so this allows a "Draw some Bones" sort of item while at the same time preventing
				 * a drop that always gives "Bones" every time.
				 */
				
				//Range values used for this drop
				double rangeStart   = 0,
					   rangeEnd     = 0,
					   totalWeight  = 0,
					   itemDropRoll = WorldGenerator.getRandom().nextDouble();
				
				numberOfDropsSoFar++;
				
				// Currency is granted for every passing drop before any item is picked: queued for
				// the killer, or offered to loot consumers at this location when there is no
				// killer.
				if(drop.hasCurrency()) {
					if(lastDamagedByPlayer==null) {
						/*
						 * If we don't know the player who dealt the final blow, inform
						 * all loot consumers of this drop.
						 */
						State.instance().getWorld().getInstance(getInstanceId()).informLootConsumers(
							this,
							this.getLocation(),
							drop.getCurrency(),
							null
						);
					} else {
						try {
							CommandProperties props = new CommandProperties();
		
							props.setCharacter("character", lastDamagedByPlayer);
							props.setCurrency("currency",   drop.getCurrency());
							props.set("reason",             this);
							
							State.instance().getGame().addIncomingRequest(
								"CORE.COMMAND.ALTER.CURRENCY", 
								props
							);
						} catch(CommandNotSupportedException cnse) {} 
						  catch(IsNotServerInvokedCommand insi) {}
					}
				}
								
				// Item chances act as relative weights. With chances 2, 1 and 1 the total is 4,
				// giving ranges [0,0.5), [0.5,0.75) and [0.75,1), and a roll of 0.6 picks the
				// second item. A drop with no items gives only its currency.
				for(Iterator<ItemDrop> itemDropIter = drop.getItems().iterator(); itemDropIter.hasNext();) {
					totalWeight += itemDropIter.next().getChance();
				}
				
				for(Iterator<ItemDrop> itemDropIter = drop.getItems().iterator(); itemDropIter.hasNext();) {
					ItemDrop itemDrop = itemDropIter.next();
					
					rangeEnd += (itemDrop.getChance()/totalWeight);
					
					if(itemDropRoll>=rangeStart && itemDropRoll<rangeEnd) {
						if(lastDamagedByPlayer==null) {
							/*
							 * Quest items and unique items are not handed to loot consumers, as
							 * there is no known player to assign them to.
							 */
							if(itemDrop.getRelatedQuest()==null&&!itemDrop.isUnique()) {
								State.instance().getWorld().getInstance(getInstanceId()).informLootConsumers(
									this,
									this.getLocation(),
									new ItemDefAndStackSize(
										State.instance().getWorld().getItemDefinitions().getItemDef(itemDrop.getItem()),
										itemDrop.getStackSize()
									),
									null
								);
							}
						} else {
							// A quest item is withheld from a player not on that quest, and a
							// unique item from a player already holding it; in both cases the
							// break ends this drop with no item.
							if(itemDrop.getRelatedQuest()!=null && 
							   !lastDamagedByPlayer.getQuesting().isQuestInProgress(itemDrop.getRelatedQuest())
							) {
								//	player has killed NPC, but does not seem to be on the related quest
								break;
							} else {
								//	process guaranteed loot drop for last attacking player
								Item item = 
										State.instance().getWorld().getItemDefinitions().getItemDef(itemDrop.getItem());
								
								if(itemDrop.isUnique() && lastDamagedByPlayer.hasItem(item)) {
									//	disallowed multiples of unique item dropped by NPC
									break;
								}
								
								try {
									CommandProperties props = new CommandProperties();
									
									props.setCharacter("playerCharacter", lastDamagedByPlayer);
									props.setItem("item",                 item);
									props.setInt("amount",                itemDrop.getStackSize());
									
									if(itemDrop.getRelatedQuest()!=null) {
										props.setBoolean("isQuestItem", true);
										props.setString("questDef",     itemDrop.getRelatedQuest());
									}
									
									// Dungeon items carry this instance id along with the
									// assignment request.
									if(itemDrop.isDungeonItem()) {
										props.setBoolean("isDungeonItem",   true);
										props.setLong("dungeonInstanceId",  getInstanceId());
									}
							
									State.instance().getGame().addIncomingRequest(
										"CORE.COMMAND.ASSIGN.ITEM", 
										props
									);
								} catch(CommandNotSupportedException cnse) {} 
								  catch(IsNotServerInvokedCommand insi) {}
							  
								if(lastDamagedByPlayer instanceof PlayerCharacter) {
									try {
										JSONObject props = new JSONObject();
										
										props.put("item",       itemDrop.getItem());
										props.put("stackSize",  itemDrop.getStackSize());
										
										lastDamagedByPlayer.getMetricsManager().handleMetricUpdate("CORE.METRIC.ITEM.LOOTED", props);
									} catch(JSONException je) {
										
									}
								}
								
								// Once one item is handed out, the rest of this drop's items are
								// not checked.
								break;
							}
						}
					}
					
					// Each item's range starts where the previous one ended, so together the
					// ranges cover [0,1).
					rangeStart = rangeEnd;
				}
			}
		}
	}
	
	/**
	 * Applies the base properties, then the NPC fields. Instance-bound state (biome, death
	 * counter, behavior state, post-load data, behaviors, loot) is read only when the instance id
	 * is not -1. When npcDef is set, props is replaced by the stored definition from that point
	 * on, so behaviors, loot, the long-update opt-out and the name come from the definition rather
	 * than the given object.
	 */
	@Override
	public void fromJSONObject(JSONObject props) {
		super.fromJSONObject(props);
		
		if(props.has("domesticated")) {
			domesticated   = props.getBoolean("domesticated");
			// domesticatedBy must be present whenever domesticated is.
			domesticatedBy = props.getString("domesticatedBy");
		} else {
			domesticated   = false;
			domesticatedBy = null;
		}

		if(props.has("customName")) {
			customName = props.getString("customName");
		}
		
		if(this.getInstanceId()!=-1) {
			if(props.has("assignedBiome")) {
				this.assignedBiome = (byte)props.getInt("assignedBiome");
			} else {
				this.assignedBiome = 0;
			}
			
			if(props.has("deathCounter")) {
				this.deathCounter = props.getLong("deathCounter");
			} else {
				this.deathCounter = 0;
			}
			
			if(props.has("state")) {
				behaviorState = props.getInt("state");
			} else {
				behaviorState = State.instance().getWorld().getBehaviorState("CORE.IDLE");
			}
			
			if(props.has("postLoadDefinition")) {
				postLoadDefinition = props.getJSONObject("postLoadDefinition");
			} else {
				postLoadDefinition = null;
			}
			
			if(this.npcDef!=null) {
				props = State.instance().getWorld().getNpcDefinitions().getNpcDef(this.npcDef);
				
				if(props.has("ignoreLongUpdateMode") && props.getBoolean("ignoreLongUpdateMode")) {
					this.longUpdateModeEnabled = false;
				}
				
				if(props.has("behavior")) {
					// Each entry names a behavior type that the world resolves to a class, built
					// through its NonPlayerCharacter constructor. Its params are set one by one,
					// and reinitStates runs only when params exist. A failing entry is logged and
					// skipped, so the rest still load.
					JSONArray behaviorStates = props.getJSONArray("behavior");
					
					for(int i = 0;i<behaviorStates.length();i++) {
						try {
							Class behaviorClass = 
									State.instance().getWorld().getBehavior(behaviorStates.getJSONObject(i).getString("type"));
							
							BaseBehavior behavior = 
									(BaseBehavior)behaviorClass.getConstructor(new Class[]{NonPlayerCharacter.class}).newInstance(new Object[]{this});
										
							if(behaviorStates.getJSONObject(i).has("params")) {
								JSONObject params = behaviorStates.getJSONObject(i).getJSONObject("params");
								
								for(String paramName : JSONObject.getNames(params)) {
									behavior.setParameter(paramName,params.get(paramName));
								}
								
								behavior.reinitStates();
							}
							
							// Behaviors are appended to whatever the list already holds.
							behaviors.add(behavior);
						} catch(Exception e) {
							log.error("Error instantiating behavior {}",behaviorStates.getJSONObject(i).getString("type"),e);
						}
					}
				} else {
					// Without a behavior array, an IdleBehavior is added.
					behaviors.add(new IdleBehavior(this));
				}
				
				if(props.has("loot")) {
					this.lootTable = new LootTable(props.getJSONObject("loot"));
				} else {
					this.lootTable = null;
				}
			} else {
				behaviors.add(new IdleBehavior(this));
				
				this.lootTable = null;
			}
		}
		
		getAppearance().recompositeSprite();
		
		// The template is kept so toJSONObject can save it; displayName is a fresh name the name
		// provider builds from it.
		nameTemplate  = props.getString("name");
		displayName   = State.instance().getWorld().getNameProvider().provideName(props.getString("name"));
	}
	
	/**
	 * Restores what toJSONObject saved in postLoadDefinition. Context entries holding iClass and
	 * props are rebuilt as objects, CharacterIdentifier values are replaced by their getCharacter
	 * result, and entries that end up null are skipped. The saved state is then set, and any saved
	 * path is queued again as CORE.COMMAND.PLAYER.PATH with its completion. Any exception ends the
	 * restore silently.
	 */
	public void handlePostLoadInitialization() {
		try {
			if(this.postLoadDefinition==null) return;
			
			JSONObject behaviorContext = this.postLoadDefinition.getJSONObject("behaviorState");
			
			JSONArray keys        = null,
					  pathPoints  = null;
			
			Object    keyValue    = null;
			List      path        = null;
			
			if((keys=behaviorContext.names())!=null) {
				for(int i = 0; i<keys.length(); i++) {
					String key       = keys.getString(i);
					keyValue        = behaviorContext.get(key);
					
					if(
						keyValue instanceof JSONObject &&
						((JSONObject)keyValue).has("iClass") &&
						((JSONObject)keyValue).has("props")
					) {
						keyValue = 
							State.makeObjectFromJSONDefinition(
								(JSONObject)keyValue
							);
						
						if(keyValue instanceof CharacterIdentifier) {
							keyValue = ((CharacterIdentifier)keyValue).getCharacter();
						}
					}
					
					if(keyValue!=null) setBehaviorContextVariable(key,keyValue);
				}
			}
				
			// A missing currentState throws and the outer catch absorbs it, so the path is then
			// not restored.
			behaviorState = this.postLoadDefinition.getInt("currentState");
	
			/**
			 * Pathfinding state
			 */
			if(!this.postLoadDefinition.has("pathingState")) return;
				
			JSONObject pathingState = this.postLoadDefinition.getJSONObject("pathingState");
			
			pathPoints   = pathingState.getJSONArray("path");
			path         = new ArrayList();
			
			for(int i = 0;i<pathPoints.length();i++) {
				path.add(
					new Point(
						pathPoints.getJSONObject(i)
					)
				);
			}
	
			try {
				//Signal this Character has a path it needs to follow
				CommandProperties props = new CommandProperties();

				props.setCharacter(
					"character", 
					this
				);
				
				props.setPath(
					"path", 
					(Point[])path.toArray(
						new Point[path.size()]
					)
				);
				
				props.setFloat(
					"pathCompletion", 
					(float)pathingState.getDouble("pathCompletion")
				);
				
				State.instance().getGame().addIncomingRequest(
					"CORE.COMMAND.PLAYER.PATH", 
					props
				);
			} catch(CommandNotSupportedException cnse) {} 
			  catch(IsNotServerInvokedCommand insi) {}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Adds the definition reference, ids, death counter, template name, optional domestication,
	 * custom name, loot and biome to the base JSON. Each call also replaces the postLoadDefinition
	 * field with a new object holding the behavior context, the current state and, while pathing,
	 * the path points and completion; these are the keys handlePostLoadInitialization reads.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject props = super.toJSONObject();
		
		/*
		 * Handle the NPCDef reference and instance identifiers (and nameTemplate)
		 */
		props.put("npcDef",        this.npcDef);
		// The id is always written as a number, so the JSON constructor reads it back as npcId.
		props.put("id",            this.npcId);
		props.put("spawnerId",     this.spawnerId);
		props.put("deathCounter",  this.deathCounter);
		props.put("name",          nameTemplate);
		
		// Written only when true; fromJSONObject treats a missing key as not domesticated.
		if(domesticated) {
			props.put("domesticated",   domesticated);
			props.put("domesticatedBy", domesticatedBy);
		}
		
		if(customName!=null) {
			props.put("customName",     customName);
		}
	
		/*
		 * Handle the dropped loot table
		 */
		if(lootTable!=null) {
			props.put("loot", lootTable.toJSONObject());
		}
		
		// Biome 0 is left out, and fromJSONObject reads a missing key back as 0.
		if(assignedBiome!=0) {
			props.put("assignedBiome", assignedBiome);
		}
		
		/*
		 * Handle all the entire backups of already serialized data
		 */
		postLoadDefinition = new JSONObject();
		
		props.put("postLoadDefinition", postLoadDefinition);
		
		JSONObject behaviorContext = new JSONObject();
		
		postLoadDefinition.put("behaviorState", behaviorContext);
		postLoadDefinition.put("currentState", getBehaviorState());
		
		Object value = null;
		
		/*
		 * Handle the behavior context variables
		 */
		for(String key : (Set<String>)this.behaviorContext.keySet()) {
			// Characters are saved as CharacterIdentifier definitions so that loading can look up
			// the live character again; other serializable values use their own definition, and
			// plain values are stored as they are.
			if((value = this.behaviorContext.get(key)) instanceof Character) {
				value = new CharacterIdentifier((Character)value);
				
				behaviorContext.put(
					key, 
					State.makeJSONDefinitionFromObject((JSONObjectSerializable)value)
				);
			} else if(value instanceof JSONObjectSerializable) {
				behaviorContext.put(
					key, 
					State.makeJSONDefinitionFromObject((JSONObjectSerializable)value)
				);
			} else {
				behaviorContext.put(
					key,
					value
				);
			}
		}
		
		if(isPathing()) {
			JSONObject pathingState = new JSONObject();
			JSONArray  path         = new JSONArray();
			
			this.postLoadDefinition.put("pathingState", pathingState);
			
			/*
			 * Handle the currentPath and pathCompletion
			 */
			for(Point point : (List<Point>)getPath()) {
				path.put(point.toJSONObject());
			}
			
			pathingState.put("path",           path);
			pathingState.put("pathCompletion", getPathCompletion());
		}
		
		return props;
	}
}
