/*
 * Drives an NPC that picks a target, casts a touch spell on it when that spell is ready, and
 * otherwise makes weapon attacks paced by the weapon's recharge time. All target data lives in the
 * NPC's behavior context variables AGGRO.CHAR, AGGRO.LOC and AGGRO.START.LOC, which other
 * behaviors such as the death trigger also read. Each handle call does one of two things. When no
 * target is stored, it scans for one. When the CORE.AGGRO state is current, it decides whether to
 * drop or keep attacking the stored target. Spells, attacks and paths are not performed here but
 * queued as game command requests.
 */
package net.elvolin.state.character.behavior.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.character.behavior.BaseBehavior;
import net.elvolin.util.FastMath;
import net.elvolin.world.instance.Instance;

import org.json.JSONArray;
import org.json.JSONException;

public class AtegnatosAggroBehavior extends BaseBehavior{
	/**
	 * Set by isTriggeredByState on every call; handle compares it with CORE.AGGRO and returns it
	 * when nothing changes.
	 */
	protected int				currentState;
	/**
	 * Weapon recharge time from setMaxDuration; weapon attacks are queued only once curDuration
	 * reaches it, so 0 means attacks are not paced.
	 */
	protected long				maxDuration			= 0;
	protected long				curDuration			= 0;
	/**
	 * Inventory index, read with ACTION_PLAY_BLOCK, of the touch spell item; the same item is used
	 * for the recharge check.
	 */
	protected int				ategnatosTouchIndex	= 0;
	protected int				weaponActionIndex	= 0;
	/**
	 * Squared distance the NPC may move from AGGRO.START.LOC before giving up; a value of 0 ends
	 * any aggro on the next check.
	 */
	protected int				leash				= 0;
	/**
	 * Compared directly with squared distances, so the default 9 admits targets within a distance
	 * of 3.
	 */
	protected int				aggroRadius			= 9;
	/**
	 * 30 squared, i.e. 900: a target farther than distance 30 from the NPC is dropped.
	 */
	protected int				dropRadius			= 0x1e * 0x1e;
	protected boolean			returnToOrigin		= true;
	/**
	 * When true, the scan is skipped and only a character found in ATTACKED.BY can become the
	 * target.
	 */
	protected boolean			provoked			= false;
	/**
	 * NPC definition identifiers this NPC will attack, filled from the attackNPCs parameter.
	 */
	protected Set				attackNPCs			= new TreeSet();
	
	protected Instance			instance;
	
	protected static final String[]	triggerStates = new String[]{};

	public AtegnatosAggroBehavior(NonPlayerCharacter n) {
		super(n);
		
		// Uses the default weapon index 0 here; a later weaponActionIndex parameter recomputes it.
		setMaxDuration();
		
		this.instance = State.instance().getWorld().getInstance(n.getInstanceId());
	}

	@Override
	protected String[] getTriggerStates() {
		return triggerStates;
	}
	
	@Override
	public String[] dumpState() {
		return new String[]{
		};
	}

	/**
	 * The three radius parameters are stored squared so handle can compare squared distances
	 * without a square root; for example leash 5 is kept as 25. Non-string entries in attackNPCs
	 * are skipped, and every raw value is also recorded in params.
	 */
	@Override
	public void setParameter(String key, Object value) {
		if("weaponActionIndex".equals(key)) {
			this.weaponActionIndex = (int)value;
			setMaxDuration();
		} else if("ategnatosTouchIndex".equals(key)) {
			this.ategnatosTouchIndex = (int)value;
		} else if("leash".equals(key)) {
			this.leash = (int)Math.pow((int)value,2);
		} else if("aggroRadius".equals(key)) {
			this.aggroRadius = (int)Math.pow((int)value,2);
		} else if("dropRadius".equals(key)) {
			this.dropRadius = (int)Math.pow((int)value,2);
		} else if("returnToOrigin".equals(key)) {
			this.returnToOrigin = (boolean)value;
		} else if("provoked".equals(key)) {
			this.provoked = (boolean)value;
		} else if("attackNPCs".equals(key)) {
			JSONArray anpcs = (JSONArray)value;
			
			for(int i = 0; i < anpcs.length(); i++) {
				try {
					this.attackNPCs.add(anpcs.getString(i));
				} catch (JSONException e) {
				}
			}
		}
		
		this.params.put(key,value);
	}
	
	@Override
	public String getName() {
		return "Aggro";
	}

	@Override
	public String getDescription() {
		return "Causes the NPC to aggro a character in range.";
	}

	/**
	 * Accepts every state and records it, so handle runs in any state and knows which one it is
	 * in.
	 */
	@Override
	public boolean isTriggeredByState(int s) {
		this.currentState = s;
		
		return true;
	}

	@Override
	public void stateHasChanged(int before, int after) {
		//cares not
	}

	@Override
	public int handle(long delta) {
		// Accumulates on every call, including while scanning, so the first attack after acquiring
		// a target may fire immediately.
		this.curDuration += delta;
		
		// This branch needs a stored target and the CORE.AGGRO state; a stored target in any other
		// state changes nothing and currentState is returned.
		if(this.npc.getBehaviorContextVariable("AGGRO.CHAR") != null && State.instance().getWorld().getBehaviorState("CORE.AGGRO") == currentState) {
			net.elvolin.state.character.Character chr = (net.elvolin.state.character.Character)this.npc.getBehaviorContextVariable("AGGRO.CHAR");
			
			//are they dead?
			if(chr.isDead() || chr.getCharacterStats().getCurrentHealth() <= 0 || (chr instanceof PlayerCharacter && (!((PlayerCharacter)chr).getAccount().isActive() || ((PlayerCharacter)chr).getAccount().getActiveCharacter() != chr)) || Math.floor(FastMath.distanceSquared(chr.getLocation(),this.npc.getLocation(),this.instance.getTerrain().getSize())) > this.dropRadius || this.leash == 0 || Math.floor(FastMath.distanceSquared((Point)this.npc.getBehaviorContextVariable("AGGRO.START.LOC"),this.npc.getLocation(),this.instance.getTerrain().getSize())) > this.leash) {
				//dia, or run out of leash, or wandered waay too far.
				
				if(this.returnToOrigin) {
					// Queues a path back to where the aggro began; a failure to queue is ignored
					// and the reset below still happens.
					try {
						CommandProperties	props = new CommandProperties();
						
						props.setCharacter("character",this.npc);
						props.setPoint("destination",(Point)this.npc.getBehaviorContextVariable("AGGRO.START.LOC"));
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.PATH",props);
					} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
					}
				}
				
				// Clearing all three variables makes the next call take the scanning branch.
				this.npc.setBehaviorContextVariable("AGGRO.START.LOC",null);
				this.npc.setBehaviorContextVariable("AGGRO.LOC",null);
				this.npc.setBehaviorContextVariable("AGGRO.CHAR",null);
				
				return State.instance().getWorld().getBehaviorState("CORE.IDLE");
			}
			
			// Acts only when the target has left the recorded AGGRO.LOC or the NPC has no path;
			// AGGRO.LOC is refreshed only when a weapon attack is queued.
			if(!chr.getLocation().equals((Point)this.npc.getBehaviorContextVariable("AGGRO.LOC")) || this.npc.getPath() == null) {
				//they are a smidgeon away from where we were, update location so we can check again next peeriod.
				//OR we don't have a path!
				
				if(!this.npc.getCharacterStats().isRecharging(this.npc.getInventoryItem(this.ategnatosTouchIndex,Character.ACTION_PLAY_BLOCK).getItemDef()) && !chr.getCharacterStats().hasModifier("CURSE.SHADOW.TOUCH.OF.ATEGNATOS")) {
					//can cast
					try {
						// Reached when the touch item is not recharging and the target does not
						// already carry the CURSE.SHADOW.TOUCH.OF.ATEGNATOS modifier; the spell is
						// applied instead of a weapon attack.
						CommandProperties	props = new CommandProperties();
						
						props.setCharacter("actor",this.npc);
						props.setCharacter("target",chr);
						props.setItem("spell",this.npc.getInventoryItem(this.ategnatosTouchIndex,Character.ACTION_PLAY_BLOCK).getItemDef());
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.SPELL.MODIFIER.APPLY",props);
					} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
					}
				} else {
					//can't cast yet
					
					if(this.curDuration >= this.maxDuration) {
						// Resetting here paces attacks: with maxDuration 1500 and a delta of 500
						// per call, an attack is queued at most every third call.
						this.curDuration = 0;
						
						this.npc.setBehaviorContextVariable("AGGRO.LOC",new Point(chr.getLocation()));
						
						try {
							CommandProperties	props = new CommandProperties();
							
							props.setCharacter("attacker",this.npc);
							props.setCharacter("defender",chr);
							props.setInt("weaponActionIndex",weaponActionIndex);
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.CHARACTER.INTERACTION",props);
						} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
						}
					}
				}
			}
		} else if(this.npc.getBehaviorContextVariable("AGGRO.CHAR") == null) {
			//check for targets if we don't have anyone in mind
			List<PlayerCharacter> playerCharacters = State.instance().listActiveCharactersInInstance(this.npc.getInstanceId());
			
			// closestDist starts one above aggroRadius and the test is strictly less, so a squared
			// distance equal to aggroRadius still qualifies: with 9, a candidate at 9 passes since
			// 9 < 10.
			net.elvolin.state.character.Character closestHit 	= null;
			int                                    closestDist	= aggroRadius + 1;

			// An attacker recorded in ATTACKED.BY becomes the default target and is consumed; when
			// not provoked, any listed NPC or player within aggroRadius found below replaces it.
			if(this.npc.getBehaviorContextVariable("ATTACKED.BY") != null) {
				//NPC has been attacked, who done it?
				closestHit = (net.elvolin.state.character.Character)this.npc.getBehaviorContextVariable("ATTACKED.BY");
				
				this.npc.setBehaviorContextVariable("ATTACKED.BY",null);
			}
			
			if(!this.provoked) {
				// Listed NPC types are checked before players, and the strict comparison means a
				// later candidate must be strictly nearer to win, so ties keep the earlier hit.
				if(this.attackNPCs.size() > 0) {				
					Collection 		allNPCs			= this.instance.getNpcCache().list();
					Iterator		allNPCsIterator	= allNPCs.iterator();
					
					NonPlayerCharacter npc;
					
					int cur;
					
					while(allNPCsIterator.hasNext()) {
						if(this.attackNPCs.contains((npc = (NonPlayerCharacter)allNPCsIterator.next()).getNpcDef()) && !npc.isDead() && (cur = (int)Math.floor(FastMath.distanceSquared(npc.getLocation(), this.npc.getLocation(), this.instance.getTerrain().getSize()))) < closestDist) {
							closestHit  = npc;
							closestDist = cur;
						}
					}
				}
				
				Iterator<PlayerCharacter> playerCharIterator = playerCharacters.iterator();
				
				int dist;
				PlayerCharacter pchar;
				
				while(playerCharIterator.hasNext()) {
					// The distance is assigned inside the condition because the lines below reuse
					// it; dead players are skipped as well.
					if(!((dist = (int)Math.floor(FastMath.distanceSquared((pchar = playerCharIterator.next()).getLocation(), this.npc.getLocation(), this.instance.getTerrain().getSize()))) < closestDist) || pchar.isDead()) {
						//Character is too far away or is dead.
						continue;
					}
					
					//closer character than they aggro radius
					closestHit  = pchar;
					closestDist = dist;
				}
			}
			
			// Records the NPC's start point for the leash, the target's position and the target
			// itself, then casts or attacks at once by the same rules as the pursue branch.
			if(closestHit != null) {
				this.npc.setBehaviorContextVariable("AGGRO.START.LOC",new Point(this.npc.getLocation()));
				this.npc.setBehaviorContextVariable("AGGRO.LOC",new Point(closestHit.getLocation()));
				this.npc.setBehaviorContextVariable("AGGRO.CHAR",closestHit);
				
				if(!this.npc.getCharacterStats().isRecharging(this.npc.getInventoryItem(this.ategnatosTouchIndex,Character.ACTION_PLAY_BLOCK).getItemDef()) && !closestHit.getCharacterStats().hasModifier("CURSE.SHADOW.TOUCH.OF.ATEGNATOS")) {
					//can cast
					try {
						CommandProperties	props = new CommandProperties();
						
						props.setCharacter("actor",this.npc);
						props.setCharacter("target",closestHit);
						props.setItem("spell",this.npc.getInventoryItem(this.ategnatosTouchIndex,Character.ACTION_PLAY_BLOCK).getItemDef());
						
						State.instance().getGame().addIncomingRequest("CORE.COMMAND.SPELL.MODIFIER.APPLY",props);
					} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
					}
				} else {
					//can't cast yet
					
					if(this.curDuration >= this.maxDuration) {
						this.curDuration = 0;
						
						try {
							CommandProperties	props = new CommandProperties();
							
							props.setCharacter("attacker",this.npc);
							props.setCharacter("defender",closestHit);
							props.setInt("weaponActionIndex",weaponActionIndex);
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.CHARACTER.INTERACTION",props);
						} catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
						}
					}
				}
				
				// Returns the CORE.AGGRO state, the one the pursue branch requires.
				return State.instance().getWorld().getBehaviorState("CORE.AGGRO");
			} 
		}
		
		return this.currentState;
	}
	
	/**
	 * Reads the recharge time of the weapon at weaponActionIndex; any exception leaves 0.
	 */
	protected void setMaxDuration() {
		try {
			this.maxDuration = this.npc.getCharacterStats().getWeaponRecharge(this.npc.getInventoryItem(this.weaponActionIndex,Character.ACTION_PLAY_BLOCK).getItemDef());
		} catch (Exception e) {
			this.maxDuration = 0;
		}
	}
}
