/*
 * Handles one character attacking another with the weapon in a given hotbar slot. The
 * handle(CommandRequest) method decodes the request from the stream and passes it on as properties
 * to handle(CommandProperties). That method checks both characters and the weapon. In range, it
 * spends the weapon's reagents, turns the attacker toward the defender, queues an action-performed
 * request and, on a hit, one apply-effect request per target effect. Out of range, it queues a
 * path request toward the defender instead. Every follow-up goes through the game's incoming
 * request queue rather than being run here.
 */
package net.elvolin.command.core.play;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.Account;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.util.FastMath;

public class CharacterInteractionCommand extends Command implements IServerInvokedCommand {

	@Override
	public String getCommandId() { return "CORE.COMMAND.CHARACTER.INTERACTION"; }

	@Override
	public String getName() { return "Interact With Character"; }

	@Override
	public String getDescription() { return "Initiates character interactions."; }

	@Override
	public boolean hasClientSide() { return true; }

	@Override
	public int getCommandLength() { return 0; }

	@Override
	public void handle(CommandProperties commandProperties) {
		Character             aggressor			= commandProperties.getCharacter("attacker");
		Character             defender			= commandProperties.getCharacter("defender");
		// The weapon comes from section 2, the same section that takeWeaponReagents searches as
		// the hot bar.
		ItemInstance          weapon			= aggressor.getInventoryItem(commandProperties.getInt("weaponActionIndex"),2);

		CommandProperties     properties	   	= null;

		// The null check on weapon must stay ahead of the two checks below it, since they call
		// getItemDef on it.
		if(!canPerformAction(aggressor)) { return; }
		if(!canPerformActionOn(defender)) { return; }
		if(weapon==null) { return; }
		if(!aggressor.getCharacterStats().itemUsedAsWeapon(weapon.getItemDef())) { return; }
		if(weapon.getItemDef().getWeaponDef()==null) { return; }

		// Any exception in this block falls through to the final catch, which ends the interaction
		// without any reply.
		try {
			if(defender instanceof PlayerCharacter) {
				// Only defenders whose account is in MODE_PLAY can be attacked; any other mode ends
				// the interaction.
				if(((PlayerCharacter)defender).getAccount().getGameMode()!=Account.MODE_PLAY) {
					return;
				}
			}

			// Comparing squared values avoids a square root. For a range of 3, a squared distance
			// of 8 is in range, since 8 <= 9, and 10 is not.
			double   distance = FastMath.distanceSquared(
				aggressor.getLocation(),
				defender.getLocation(),
				State.instance().getWorld().getInstance(aggressor.getInstanceId()).getTerrain().getSize()
			);
				
			if(distance<=Math.pow(weapon.getItemDef().getWeaponRange(),2)) {
				// Reagents are taken before any other effect. If the attacker lacks them, the
				// interaction ends with no facing change, no action request and no hit roll.
				if(!takeWeaponReagents(aggressor,weapon.getItemDef())) { return; }
				
				/* Make the character face the defender */
				
				Character target = defender;
				Character self   = aggressor;

				Short size = State.instance().getWorld().getInstance(self.getInstanceId()).getTerrain().getSize();

				// X is compared first, after wrapping by terrain size. A target further along x
				// gives 1 and one behind gives 3. With equal x, a greater y gives 2 and a smaller
				// y gives 0. When both coordinates are equal, the orientation is left as it was.
				if(FastMath.wrap(target.getLocation().getX(),size)>FastMath.wrap(self.getLocation().getX(),size)) {
				    self.setOrientation(1);
				}
				else if(FastMath.wrap(target.getLocation().getX(),size)==FastMath.wrap(self.getLocation().getX(),size)) {
				    if(FastMath.wrap(target.getLocation().getY(),size)>FastMath.wrap(self.getLocation().getY(),size)) {
				        self.setOrientation(2);
				    }
				    else if(FastMath.wrap(target.getLocation().getY(),size)<FastMath.wrap(self.getLocation().getY(),size)) {
				        self.setOrientation(0);
				    }
				}
				else {
				    self.setOrientation(3);
				}

				try {
					properties = new CommandProperties();
					properties.setCharacter("character",aggressor);
					properties.setItem("item",weapon.getItemDef());
					properties.setString("actionType","WEAPON");
		
					// A failure to queue this request is swallowed, so the hit is still resolved
					// below.
					State.instance().getGame()
						.addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED",properties);
				}
				catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}

				/* Does weapon hit? */
				if(defender.getCharacterStats().attacked(aggressor,weapon.getItemDef())) {
					// A hit from a weapon without target effects queues nothing further.
					if(!weapon.getItemDef().hasTargetEffects()) { return; }
					
					try {

						// The catch sits outside the loop, so a queuing failure stops the
						// remaining effects from being queued. initData is sent as its string
						// form.
						for(int i=0;i<weapon.getItemDef().getTargetEffectCount();i++) {

							properties = new CommandProperties();
							properties.setCharacter("character",defender);
							properties.setString("effect",weapon.getItemDef().getTargetEffectClass(i));
							properties.setString("initData",weapon.getItemDef().getTargetEffectInitData(i).toString());

							State.instance().getGame()
								.addIncomingRequest("CORE.COMMAND.PLAYER.APPLY.EFFECT",properties);
						}
					}
					catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
				}
			}
			else {
				// Out of range, the attacker is pathed to the defender's location. truncateBy is
				// 1, the defender is ignored as an obstacle and the biome restriction is
				// overridden.
				try {
					properties = new CommandProperties();
					properties.setCharacter("character",aggressor);
					properties.setCharacter("ignoreCharacter",defender);
					properties.setPoint("destination",defender.getLocation());
					properties.setInt("truncateBy",1);
					properties.setBoolean("overrideBiomeRestriction",true);
		
					State.instance().getGame()
						.addIncomingRequest("CORE.COMMAND.PLAYER.PATH",properties);
				}
				catch(CommandNotSupportedException cnse) {}
				catch(IsNotServerInvokedCommand insic) { return; }
			}
		}
		catch(Exception e) { return; }
	}

	/**
	 * Returns true at once for non-player characters and for weapons that need no reagent.
	 * Otherwise it first builds a full removal plan and queues removals only when the plan covers
	 * the whole count, so a shortfall removes nothing and returns false. For example, with 5
	 * needed, hotbar slot 3 holding 2 and inventory slot 10 holding 4, the plan is {2,3,2} then
	 * {1,10,3}.
	 */
	private static boolean takeWeaponReagents(Character aggressor, Item weaponDef) {
		if(aggressor instanceof PlayerCharacter) {
			String                     weaponReagentItemType  = weaponDef.getWeaponReagentItemType();
			int                        weaponReagentItemCount = weaponDef.getWeaponReagentItemCount();
			ItemInstance               itemInstance           = null;
			// Each entry is {section, slot index, count}, kept in search order with hot bar
			// entries first.
			List<int[]>                reagentsToTake         = new ArrayList<int[]>();
			CommandProperties          commandProperties      = null;

			int                        reagentsTaken          = 0;

			if(weaponReagentItemType==null || weaponReagentItemCount==0) {
				return true;
			}

			/* Search hot bar */
			for(int i=0;i<10;i++) {
				// Only hotbar slots 0 to 9 of section 2 are searched here.
				if((itemInstance = aggressor.getInventoryItem(i,2))!=null) {
					if(weaponReagentItemType.equals(itemInstance.getItemDef().getItemType())) {
						// A stack smaller than the amount still needed is taken whole. Otherwise
						// only the remainder is taken and the total is set to the required count.
						if(weaponReagentItemCount-reagentsTaken>itemInstance.getStackSize()) {
							reagentsToTake.add(new int[] {2,i,itemInstance.getStackSize()});
							reagentsTaken += itemInstance.getStackSize();
						}
						else {
							reagentsToTake.add(new int[] {2,i,weaponReagentItemCount-reagentsTaken});
							reagentsTaken = weaponReagentItemCount;
						}
						
						if(reagentsTaken==weaponReagentItemCount) {
							break;
						}
					}
				}
			}

			/* If not enough found, search inventory */
			if(reagentsTaken<weaponReagentItemCount) {
				// Falls back to slots 0 to 44 of section 1.
				for(int i=0;i<45;i++) {
					if((itemInstance = aggressor.getInventoryItem(i,1))!=null) {
						if(weaponReagentItemType.equals(itemInstance.getItemDef().getItemType())) {
							if(weaponReagentItemCount-reagentsTaken>itemInstance.getStackSize()) {
								reagentsToTake.add(new int[] {1,i,itemInstance.getStackSize()});
								reagentsTaken += itemInstance.getStackSize();
							}
							else {
								reagentsToTake.add(new int[] {1,i,weaponReagentItemCount-reagentsTaken});
								reagentsTaken = weaponReagentItemCount;
							}
							
							if(reagentsTaken==weaponReagentItemCount) {
								break;
							}
						}
					}
				}
			}

			/* If not enough found, return false */
			if(reagentsTaken<weaponReagentItemCount) {
				return false;
			}

			PlayerCharacter                pAggressor = ((PlayerCharacter)aggressor);
			int[]                          info       = null;

			// Removal requests are queued in plan order, and a failure to queue one is swallowed
			// without stopping the rest.
			while(reagentsToTake.size()>0) {
				info = reagentsToTake.remove(0);

				try {
					commandProperties = new CommandProperties();
					commandProperties.setAccount("account",pAggressor.getAccount());
					commandProperties.setCharacter("character",aggressor);
					commandProperties.setInt("count",info[2]);
					commandProperties.setInt("slotIndex",info[1]);
					commandProperties.setInt("slotType",info[0]);

					State.instance().getGame()
						.addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM",commandProperties);
				}
				catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
			}
		}

		/* If everything else is passed, return true */
		return true;
	}

	@Override
	public void handle(CommandRequest commandRequest) throws IOException {
		CommandProperties   commandProperties = new CommandProperties();
		
		commandProperties.setCharacter("attacker",commandRequest.getOrigin().getAccount().getActiveCharacter());
		// The stream is read as one byte for the weapon slot, then a Point, then the defender's
		// data, so the client must write them in that order.
		commandProperties.setInt("weaponActionIndex",commandRequest.getData().read());
		commandProperties.setPoint("location",new Point(commandRequest.getData()));
		commandProperties.setCharacter("defender",Character.getCharacterFromData(
			commandRequest.getData(),
			commandRequest.getOrigin().getAccount().getActiveCharacter().getInstanceId()
		));
		
		// The character interacted with becomes the player's target, which TRAP.ANIMAL, NAME.PET
		// and the %t console filters act on.
		commandRequest.getOrigin().getAccount().getActiveCharacter().setTarget(commandProperties.getCharacter("defender"));
		
		handle(commandProperties);
	}

}
