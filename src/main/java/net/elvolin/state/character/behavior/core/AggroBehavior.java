/*
 * Decides when an NPC attacks, whom it picks and when it gives up, running once per behavior tick
 * through handle. While no aggro target is held, handle reacts first to a recorded attacker, then
 * to attacked nearby characters when assisting, then scans NPCs by attack mode and finally active
 * players for the nearest valid target. pursueTarget queues an interaction command at most once
 * per weapon recharge and returns the aggro behavior state. resetAggro clears the NPC's AGGRO.*
 * context variables and may send it back to where the chase began. Targets, locations and the
 * provoker live in those NPC context variables, which other code can also set.
 */
package net.elvolin.state.character.behavior.core;

import java.util.Collection;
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

/**
 * Range fields are compared with squared distances, so setParameter squares the radius it is
 * given; dumpState takes the square root again to show them.
 */
public class AggroBehavior extends BaseBehavior {

	/**
	 * npcAttackMode values: NONE and the default case scan no NPCs; LISTED uses attackNPCs; the
	 * other two scan the whole NPC cache.
	 */
	public final static int		NPC_ATTACK_NONE			= -2;
	
	public final static int		NPC_ATTACK_LISTED		= -1;
	public final static int		NPC_ATTACK_ALL			= 0;
	public final static int		NPC_ATTACK_ALL_BUT_LIKE	= 1;
	
	/**
	 * Behavior state index last passed to isTriggeredByState; handle compares it with the
	 * CORE.AGGRO state to know whether a chase is active.
	 */
	protected 			int						currentState;
	
	/**
	 * Weapon recharge time; curDuration accumulates elapsed time and an attack is issued only once
	 * it reaches this value.
	 */
	protected 			long					maxDuration			= 0;
	protected 			long					curDuration			= 0;
	protected 			int						weaponActionIndex	= 0;
	/**
	 * Squared distance the NPC may stray from AGGRO.START.LOC; while it stays 0, handle drops
	 * every active chase on its next call.
	 */
	protected 			int						leash				= 0;
	/**
	 * Squared value: the default 9 acts as a radius of 3, and 30 * 30 below as a radius of 30.
	 */
	protected 			int						aggroRadius			= 9;
	protected 			int						dropRadius			= 30 * 30;
	protected			boolean					returnToOrigin		= true;
	protected			boolean					provoked			= false;
	protected			boolean					accountForFaction	= false;

	protected			boolean					assistFactionBrethren	= false;
	/**
	 * Passed unsquared to charactersInRange, unlike the other radii.
	 */
	protected			int						assistRadius			= 8;

	protected			int						npcAttackMode	= NPC_ATTACK_NONE;
	protected			Set<String>				attackNPCs		= new TreeSet<String>();
	protected			Instance				instance;

	protected 	static 	final String[]			triggerStates	= new String[0];
	
	/**
	 * The maximum duration depends on the NPC's inventory, so it is worked out at construction and
	 * again when weaponActionIndex is set.
	 */
	public AggroBehavior(NonPlayerCharacter npc) {
		super(npc);
		
		setMaxDuration();
		instance = State.instance().getWorld().getInstance(npc.getInstanceId());
	}

	@Override
	protected String[] getTriggerStates() {
		return triggerStates;
	}

	@Override
	public String[] dumpState() {
		// Seventeen labelled lines; AGGRO.START.LOC and AGGRO.LOC are shown only while an aggro
		// target is set.
		String[]	states	= new String[17];

		StringBuilder	nameBuilder	= new StringBuilder();
		String			attackedBy	= null;
		Character		attacker	= (Character)npc.getBehaviorContextVariable("ATTACKED.BY");
		String[]		names		= new String[attackNPCs.size()];

		attackNPCs.toArray(names);

		for(int i=0; i<names.length; i++){
			nameBuilder.append(names[i] + ((i<names.length-1)?", ":""));
		}
		
		if(attacker != null){
			if(attacker instanceof PlayerCharacter){
				attackedBy	= attacker.getName();
			}else if(attacker instanceof NonPlayerCharacter){
				attackedBy	= ((NonPlayerCharacter)attacker).getNpcId() + " " + ((NonPlayerCharacter)attacker).getNpcDef();
			}
		}

		states[0]	= "Current State: "			+ State.instance().getWorld().getBehaviorStates()[currentState];
		states[1]	= "Long Update Mode: "		+ npc.isCurrentlyInLongUpdate();
		states[2]	= "Duration: "				+ curDuration + "/" + maxDuration;
		states[3]	= "Weapon Action Index: "	+ weaponActionIndex;
		states[4]	= "Leash: "					+ Math.sqrt(leash);
		states[5]	= "Aggro Radius: "			+ Math.sqrt(aggroRadius);
		states[6]	= "Drop Radius: "			+ Math.sqrt(dropRadius);
		states[7]	= "Return To Origin: "		+ returnToOrigin;
		states[8]	= "Account for Faction: "	+ accountForFaction;
		states[9]	= "Assists Faction Brethren: "	+ assistFactionBrethren + (assistFactionBrethren ? " within radius " + assistRadius : "");
		states[10]	= "Provoked: "				+ provoked;
		states[11]	= "NPC Attack Mode: "		+ npcAttackMode;
		states[12]	= "Attack NPCS: "			+ nameBuilder.toString();
		states[13]	= "Attacked By: "			+ ((attackedBy == null) ? "No One" : attackedBy);
		
		Character initialAggroChar = (Character)npc.getBehaviorContextVariable("AGGRO.CHAR");
		String aggroChar = null;
		if(initialAggroChar != null){
			if(initialAggroChar instanceof PlayerCharacter){
				aggroChar	= initialAggroChar.getName();
			}else if(initialAggroChar instanceof NonPlayerCharacter){
				aggroChar	= ((NonPlayerCharacter)initialAggroChar).getNpcId() + " " + ((NonPlayerCharacter)initialAggroChar).getNpcDef();
			}
		}
		
		states[14]	= "Aggro Target: "			+ ((aggroChar == null) ? "No One" : aggroChar);
		states[15]	= "Aggro Start Loc: "		+ ((aggroChar == null) ? "N/A" : npc.getBehaviorContextVariable("AGGRO.START.LOC"));
		states[16]	= "Aggro Loc: "				+ ((aggroChar == null) ? "N/A" : npc.getBehaviorContextVariable("AGGRO.LOC"));
		
		return states;
	}

	@Override
	public void setParameter(String name, Object value) {
		if("weaponActionIndex".equals(name)){
			this.weaponActionIndex	= (int)value;
			setMaxDuration();
		}else if("leash".equals(name)){
			// Squared once so handle can compare without a square root; a value of 5 is stored as
			// 25.
			this.leash				= (int)Math.pow((int)value, 2);
		}else if("aggroRadius".equals(name)){
			this.aggroRadius		= (int)Math.pow((int)value, 2);
		}else if("dropRadius".equals(name)){
			this.dropRadius			= (int)Math.pow((int)value, 2);
		}else if("accountForFaction".equals(name)){
			this.accountForFaction	= (boolean)value;
			// Faction checks need associated factions, so the flag is forced off without them.
			if(this.accountForFaction && !hasAssociatedFactions()){
				this.accountForFaction	= false;
			}
		}else if("assistFactionBrethren".equals(name)){
			this.assistFactionBrethren	= (boolean)value;
			if(this.assistFactionBrethren && !hasAssociatedFactions()){
				this.assistFactionBrethren	= false;
			}
		}else if("assistRadius".equals(name)){
			this.assistRadius		= (int)value;
		}else if("returnToOrigin".equals(name)){
			this.returnToOrigin		= (boolean)value;
		}else if("provoked".equals(name)){
			this.provoked			= (boolean)value;
		}else if("attackNPCs".equals(name)){
			// A JSON array switches to the listed mode and adds its names to the existing set;
			// entries that cannot be read as strings are skipped.
			if(value instanceof JSONArray){
				JSONArray attackNPCArr = (JSONArray)value;
				this.npcAttackMode	= NPC_ATTACK_LISTED;
				for(int i=0; i<attackNPCArr.length(); i++){
					try{
						attackNPCs.add(attackNPCArr.getString(i));
					}catch(JSONException jsonEx){};
				}
			}else{
				this.npcAttackMode	= (int)value;
			}
		}
		
		params.put(name, value);
	}

	@Override
	public String getName() {
		return "Aggro";
	}

	@Override
	public String getDescription() {
		return "Causes the NPC to aggro a character in range.";
	}

	@Override
	public boolean isTriggeredByState(int currentState) {
		this.currentState	= currentState;
		
		return true;
	}

	@Override
	public void stateHasChanged(int oldState, int newState) {}

	@Override
	public int handle(long elapsedTime) {
		curDuration	+= elapsedTime;
		
		// A chase is active only while a target is set and the recorded state is CORE.AGGRO; both
		// are checked because the context variable can be set by other code.
		if((npc.getBehaviorContextVariable("AGGRO.CHAR") != null) &&
			(State.instance().getWorld().getBehaviorState("CORE.AGGRO") == currentState)){
			Character curChar;

			// Drops the chase if the target is dead, has no health, is a player whose account is
			// inactive or switched characters, fails the faction check, is beyond dropRadius, or
			// the NPC left its leash.
			if(
				((curChar=(Character)npc.getBehaviorContextVariable("AGGRO.CHAR")).isDead()) ||
				(curChar.getCharacterStats().getCurrentHealth() <= 0) ||
				(
					(curChar instanceof PlayerCharacter) &&
					(
						(!((PlayerCharacter)curChar).getAccount().isActive()) ||
						(((PlayerCharacter)curChar).getAccount().getActiveCharacter() != curChar) ||
						(!isValidTarget(curChar))
					)
				) ||
				(Math.floor(FastMath.distanceSquared(curChar.getLocation(), 
													 npc.getLocation(), 
													 instance.getTerrain().getSize())) > dropRadius) ||
				(leash == 0) || 
				(Math.floor(FastMath.distanceSquared((Point)npc.getBehaviorContextVariable("AGGRO.START.LOC"), 
													 npc.getLocation(), 
													 instance.getTerrain().getSize())) > leash)
			){
				return resetAggro();
			}else if(!curChar.getLocation().equals((Point)npc.getBehaviorContextVariable("AGGRO.LOC")) || (npc.getPath() == null)){
				return pursueTarget(curChar, false);
			}
		}else if(npc.getBehaviorContextVariable("AGGRO.CHAR") == null){
			if(State.instance().getWorld().getBehaviorState("CORE.AGGRO") == currentState){
				// In the aggro state without a target, reset and store the resulting state so the
				// next call no longer treats the NPC as aggroed.
				return (currentState=resetAggro());
			}else if(npc.getBehaviorContextVariable("ATTACKED.BY") != null){
				Character attacker = (Character)npc.getBehaviorContextVariable("ATTACKED.BY");
				
				// Consumed once so the same hit does not start a second chase, and stored as
				// AGGRO.PROVOKED so isValidTarget accepts the attacker even against faction rules.
				npc.setBehaviorContextVariable("ATTACKED.BY", null);
				
				npc.setBehaviorContextVariable("AGGRO.PROVOKED", attacker);
				// Setting curDuration to maxDuration makes pursueTarget attack at once instead of
				// waiting a recharge.
				curDuration	= maxDuration;	// Fire her up!
				
				return pursueTarget(attacker, true);
			}else{
				Character	attacker	= null;

				int			distance;
				// The + 1 lets a target exactly at aggroRadius qualify under the strict "<"; each
				// match then shrinks xRange, so only a strictly nearer target replaces it. With
				// aggroRadius 25, an NPC at 16 sets xRange to 16, and a later player at 16 is not
				// taken but one at 9 is.
				int			xRange		= aggroRadius + 1;
				// A provoked NPC scans nothing, so attacker stays null and pursueTarget resets; it
				// only reacts to being attacked.
				boolean		add			= !provoked;
				
				if(add){
					if(assistFactionBrethren){
						Collection<Character> brethren	= State.instance().getWorld().getInstance(npc.getInstanceId()).charactersInRange(assistRadius, npc.getLocation());

						for(Character brethren_member : brethren){
							if(brethren_member.isBeingAttacked()){
								Character memberAttacker	= brethren_member.getAttacker();
								
								// Takes whichever of the attacked member and its attacker has the
								// lower most-esteemed faction level; on a tie the attacker is
								// chosen.
								Character aggroe = (getMostEsteemedFactionLevel(brethren_member) < getMostEsteemedFactionLevel(memberAttacker)) ? brethren_member : memberAttacker;
								
								if(aggroe != null){
									npc.setBehaviorContextVariable("AGGRO.PROVOKED", aggroe);
									
									return pursueTarget(aggroe, true);
								}
							}
						}
					}
					
					switch(npcAttackMode){
						case NPC_ATTACK_LISTED:
							// An empty name list leaves attacker null, so the listed mode then
							// considers only players.
							if(attackNPCs.size() > 0){
								Collection<NonPlayerCharacter> npcs = instance.getNpcCache().list();
								
								for(NonPlayerCharacter target : npcs){
									if(attackNPCs.contains(target.getNpcDef()) &&
									   !target.isDead() &&
									   isValidTarget(target) &&
									   ((distance=(int)Math.floor(FastMath.distanceSquared(target.getLocation(), 
                                                     											npc.getLocation(), 
                                                     											instance.getTerrain().getSize()))) < xRange)
									){
										attacker	= target;
										xRange		= distance;
									}
								}
							}
							
							break;
						case NPC_ATTACK_ALL:
							Collection<NonPlayerCharacter> npcs = instance.getNpcCache().list();

							for(NonPlayerCharacter n : npcs){
								// The NPC itself is excluded as a target.
								if(!n.isDead() && 
								   (n != npc) && 
								   isValidTarget(n) && 
								   ((distance=(int)Math.floor(FastMath.distanceSquared(n.getLocation(), 
												 									   npc.getLocation(), 
												 									   instance.getTerrain().getSize()))) < xRange)){
									attacker	= n;
									xRange		= distance;
								}
							}
						case NPC_ATTACK_ALL_BUT_LIKE:
							String animalType	= npc.getAnimalType();
							
							// Without an animal type this scan is skipped, so no NPC is excluded
							// as alike.
							if(animalType != null){
								npcs = instance.getNpcCache().list();

								for(NonPlayerCharacter n : npcs){
									if(!n.isDead() && 
									   !animalType.equals(n.getAnimalType()) && 
									   isValidTarget(n) &&
									   ((distance=(int)Math.floor(FastMath.distanceSquared(n.getLocation(), 
                                               							                       npc.getLocation(), 
                                               							                       instance.getTerrain().getSize()))) < xRange)
									){
										attacker	= n;
										xRange		= distance;
									}
								}
							}
							
							break;
					}
				
					// And finally, the big mamma'... players.
					List<PlayerCharacter>	players	= State.instance().listActiveCharactersInInstance(npc.getInstanceId());

					for(PlayerCharacter player : players){
						if( ((distance=(int)Math.floor(FastMath.distanceSquared(player.getLocation(), 
							                                                    npc.getLocation(), 
							                                                    instance.getTerrain().getSize()))) < xRange) &&
						    !player.isDead() && 
						    isValidTarget(player)
						){
							attacker	= player;
							xRange		= distance;
						}
					}
				}

				return pursueTarget(attacker,true);
			}
		}

		return currentState;
	}
	
	/**
	 * Without faction checks, or for the recorded provoker, any character is valid; otherwise only
	 * one whose most-esteemed faction level is at most 1.
	 */
	private boolean isValidTarget(Character character){
		if( !accountForFaction ||
            (npc.hasBehaviorContextVariable("AGGRO.PROVOKED") &&
             (npc.getBehaviorContextVariable("AGGRO.PROVOKED") == character))
        ){
			return true;
		}else{
			return (getMostEsteemedFactionLevel(character) <= 1);
		}
	}
	
	/**
	 * Returns CORE.AGGRO after queuing an attack, the unchanged state while the weapon recharges,
	 * and the reset state when the target is null, unreachable by a path of more than one point,
	 * or invalid.
	 */
	private int pursueTarget(Character target, boolean fromProv){
		if(target != null){
			List<Point>	path	= State.instance().getWorld().getInstance(npc.getInstanceId()).getTerrain().getPath(npc, target.getLocation(), target);

			if( (target != null) &&
				(path != null) && 
				(path.size() > 1)
			){
				if(isValidTarget(target)){
					if(curDuration >= maxDuration){
						// Restarts the recharge clock for the next attack.
						curDuration	= 0;

						// Only a new chase records where it began and whom it targets; follow-ups
						// from handle keep both so the leash stays anchored.
						if(fromProv){
							npc.setBehaviorContextVariable("AGGRO.START.LOC", new Point(npc.getLocation()));
							npc.setBehaviorContextVariable("AGGRO.CHAR", target);
						}
		
						// Copied so later movement of the target is detected by the equals check
						// in handle.
						npc.setBehaviorContextVariable("AGGRO.LOC", new Point(target.getLocation()));
		
						try {
							CommandProperties cmdProps	= new CommandProperties();
							
							cmdProps.setCharacter("attacker", npc);
							cmdProps.setCharacter("defender", target);
							cmdProps.setInt("weaponActionIndex", weaponActionIndex);
							
							State.instance().getGame().addIncomingRequest("CORE.COMMAND.CHARACTER.INTERACTION", cmdProps);
						}catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}

						return State.instance().getWorld().getBehaviorState("CORE.AGGRO");
					}else{
						return currentState;
					}
				}
			}
		}
			
		return resetAggro();
	}
	
	/**
	 * The walk home is requested only when returnToOrigin is set and a chase had started; the
	 * AGGRO.* variables are cleared either way, so the next handle call starts a new search.
	 */
	private int resetAggro(){
		if(returnToOrigin && (npc.getBehaviorContextVariable("AGGRO.START.LOC") != null)){
			try {
				CommandProperties cmdProps	= new CommandProperties();
	
				cmdProps.setCharacter("character", npc);
				cmdProps.setPoint("destination", (Point)npc.getBehaviorContextVariable("AGGRO.START.LOC"));
				
				State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.PATH", cmdProps);
			}catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {}
		}

		npc.setBehaviorContextVariable("AGGRO.START.LOC", null);
		npc.setBehaviorContextVariable("AGGRO.LOC", null);
		npc.setBehaviorContextVariable("AGGRO.CHAR", null);
		npc.setBehaviorContextVariable("AGGRO.PROVOKED", null);

		return getReturnState();
	}

	/**
	 * Leaves the aggro state for CORE.IDLE; any other state is kept unchanged.
	 */
	protected int getReturnState(){
		if(currentState == State.instance().getWorld().getBehaviorState("CORE.AGGRO")){
			return State.instance().getWorld().getBehaviorState("CORE.IDLE");
		}else{
			return currentState;
		}
	}

	/**
	 * Any failure, for example no item at that index, leaves maxDuration at 0, which lets every
	 * pursueTarget call attack immediately.
	 */
	protected void setMaxDuration(){
		try{
			this.maxDuration	= npc.getCharacterStats().getWeaponRecharge(npc.getInventoryItem(weaponActionIndex, Character.ACTION_PLAY_BLOCK).getItemDef());
		}catch(Exception e){
			this.maxDuration	= 0;
		}
	}
	
	@Override
	public boolean isGreedy() {
		return true;
	}
}
