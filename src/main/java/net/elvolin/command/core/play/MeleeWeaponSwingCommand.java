/*
 * Handles a melee weapon swing, whether it comes from a client request or from server code that
 * fills the properties directly. The swing is rejected unless the attacker can act, holds a hotbar
 * item used as a weapon that has a weapon definition, and meets the stamina requirement. A valid
 * swing consumes any reagents, then queues an action-performed request and a durability decrement.
 * It then attacks every eligible character on the nine tiles centred on the attacker, and queues
 * the weapon's target effects for each target the attack affected. consumeWeaponReagents searches
 * the hotbar and then the inventory, and queues removals only when the whole reagent count is
 * found.
 */
package net.elvolin.command.core.play;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.state.State;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.world.instance.Instance;

public class MeleeWeaponSwingCommand extends Command implements IServerInvokedCommand {

    @Override
    public String getCommandId() {
        return "CORE.COMMAND.MELEE.WEAPON.SWING";
    }

    @Override
    public String getName() {
        return "Melee Weapon Swing";
    }

    @Override
    public String getDescription() {
        return "Melee weapon swing.";
    }

    @Override
    public boolean hasClientSide() {
        return true;
    }

    @Override
    public int getCommandLength() {
        return 0;
    }

    @Override
    public void handle(CommandProperties cp) {
        // The "attacker" and "weaponActionIndex" keys must be set by the caller; the
        // CommandRequest overload below fills both from the client's active character and the
        // request data.
        net.elvolin.state.character.Character attacker = cp.getCharacter("attacker");

        int weaponActionIndex = cp.getInt("weaponActionIndex");
        // Slot type 2 is the hotbar, the same slot type that consumeWeaponReagents scans first.
        ItemInstance item = attacker.getInventoryItem(weaponActionIndex, 2); 

        // Each failed check below returns silently, so nothing is queued and no reagents are
        // taken.
        if(!canPerformAction(attacker)) {
            // cannot perform this command at this time
            return;
        }

        if(item == null) {
            return;
        }
        
        if(!attacker.getCharacterStats().itemUsedAsWeapon(item.getItemDef())) {
            // you can only use items as weapons
            return;
        }

        if(item.getItemDef().getWeaponDef() == null) {
            // non-weapons cannot be swung as implements of violence
            return;
        }

        try{
            // Stamina is checked before reagents are consumed, so a swing rejected here takes no
            // reagents.
            if(!attacker.getCharacterStats().satisfiesStaminaRequirement(item.getItemDef(), 1, true)) {
                // stamina requirement is not satisfied
                return;
            }

            // weapon did not have its reagent needs met, cannot attack
            if(!consumeWeaponReagents(attacker, item.getItemDef())) {
                return;
            }

            // Each queued request has its own try, so an unsupported command is skipped and the
            // swing still goes on.
            try{
                // notify that the weapon was swung
                CommandProperties scp = new CommandProperties(); 

                scp.setCharacter("character", attacker);
                scp.setItem("item", item.getItemDef());
                scp.setString("actionType", "WEAPON");

                State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED", scp);
            }catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
            
            try{
                // decrement the item's durability by 1
                CommandProperties icp = new CommandProperties(); 

                icp.setCharacter("character", attacker);
                icp.setInt("slotType", 2);
                icp.setInt("slotIndex", weaponActionIndex);
                // A modify of -1 lowers durability by one on every swing that gets this far, even
                // if no target is hit.
                icp.setInt("modify", -1);

                State.instance().getGame().addIncomingRequest("CORE.COMMAND.ITEM.DURABILITY.UPDATE", icp);
            }catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}

            Instance instance = State.instance().getWorld().getInstance(attacker.getInstanceId());
            List<PlayerCharacter> pcs = State.instance().listActiveCharactersInInstance(attacker.getInstanceId());
            Collection<NonPlayerCharacter> npcs = instance.getNpcCache().list();

            // The terrain size is the bound passed to wrap for the nine offset tiles and for
            // player locations.
            short iSize = instance.getTerrain().getSize();

            List<net.elvolin.state.character.Character> chs = new ArrayList<net.elvolin.state.character.Character>();

            // currently this range is fixed
            List<Point> sLocs = new ArrayList<Point>();

            // Nine points are built: the attacker's own tile and its eight neighbours. For an
            // attacker at (5,5) they run from (4,4) to (6,6), and contains later matches them
            // through Point equality.
            sLocs.add(new Point(-1,-1).addPoint(attacker.getLocation()).wrap(iSize, null));
            sLocs.add(new Point( 0,-1).addPoint(attacker.getLocation()).wrap(iSize, null));
            sLocs.add(new Point( 1,-1).addPoint(attacker.getLocation()).wrap(iSize, null));

            sLocs.add(new Point(-1, 0).addPoint(attacker.getLocation()).wrap(iSize, null));
            sLocs.add(new Point( 0, 0).addPoint(attacker.getLocation()).wrap(iSize, null));
            sLocs.add(new Point( 1, 0).addPoint(attacker.getLocation()).wrap(iSize, null));

            sLocs.add(new Point(-1, 1).addPoint(attacker.getLocation()).wrap(iSize, null));
            sLocs.add(new Point( 0, 1).addPoint(attacker.getLocation()).wrap(iSize, null));
            sLocs.add(new Point( 1, 1).addPoint(attacker.getLocation()).wrap(iSize, null));

            // A player is hit only if it passes canPerformActionOn, is not the attacker, is not in
            // a party with the attacker, and has a wrapped location among the nine points.
            for(PlayerCharacter pc: pcs) {
                PlayerCharacter target = pc;

                if(!canPerformActionOn(target)) {
                    // cannot perform this command on this character at this time
                    continue;
                }

                if(target != attacker && !target.isInPartyWith(attacker) && sLocs.contains(new Point(target.getLocation()).wrap(iSize, null))) {
                    chs.add(target);

                    continue;
                }
            }

            // For NPCs there is no party check, and each location is compared as stored.
            for(NonPlayerCharacter npc: npcs) {
                NonPlayerCharacter target = npc;

                if(!canPerformActionOn(target)) {
                    // cannot perform this command on this character at this time
                    continue;
                }

                if(target != attacker && sLocs.contains(target.getLocation())) {
                    chs.add(target);

                    continue;
                }
            }

            // Targets are gathered first and attacked afterwards. attacked reports whether the hit
            // took effect, and target effects are queued only when it did and the weapon defines
            // some.
            for(net.elvolin.state.character.Character ch: chs) {
                net.elvolin.state.character.Character target = ch;

                boolean effected = target.getCharacterStats().attacked(attacker, item.getItemDef());

                if(!effected || !item.getItemDef().hasTargetEffects()) {
                    continue;
                }

                try{
                    // apply the special effects caused by this weapon if it successfully
                    // affected its target

                    for(int i = 0; i < item.getItemDef().getTargetEffectCount(); i++) {
                        CommandProperties ecp = new CommandProperties(); 

                        ecp.setCharacter("character", target);
                        ecp.setString("effect", item.getItemDef().getTargetEffectClass(i));
                        // The effect's init data is sent as its string form.
                        ecp.setString("initData", item.getItemDef().getTargetEffectInitData(i).toString());

                        State.instance().getGame().addIncomingRequest("CORE.COMMAND.PLAYER.APPLY.EFFECT", ecp);
                    }
                }catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
            }
        }catch(Exception e) {}
    }

    /**
     * A character that is not a player always passes. For a player, a removal plan is built first
     * and carried out only if it covers the full count. For example, if 5 reagents are needed,
     * with 3 in hotbar slot 0 and 4 in slot 4, the plan is {2,0,3} and {2,4,2} and two removal
     * requests are queued. If only 3 are found in all, false is returned and nothing is removed.
     */
    private static boolean consumeWeaponReagents(net.elvolin.state.character.Character character, Item item) {
        // only players use reagents
        if(!(character instanceof PlayerCharacter)) {
            return true;
        }

        String reagentType = item.getWeaponReagentItemType();
        int reagentCount = item.getWeaponReagentItemCount();

        int taken = 0;

        ItemInstance instance = null;

        // entry structure: int[]{slot type, slot index, reagent count}
        // note: we need this so that we only remove reagents from the inventory if the
        // total amount of reagents can be removed
        List<int[]> lItems = new ArrayList<int[]>();

        // A null reagent type or a count of 0 means the weapon needs no reagents.
        if(reagentType == null || reagentCount == 0) {
            // weapon does not need reagents to wield
            return true;
        }

        // hotbar is checked first
        for(int i = 0; i < 10; i++) {
            // The ten hotbar slots (slot type 2) are scanned in index order.
            instance = character.getInventoryItem(i, 2);

            if(instance != null && reagentType.equals(instance.getItemDef().getItemType())) {
                // A stack smaller than the amount still needed is taken whole and the scan goes
                // on. Otherwise only the remainder is taken and the scan stops with taken equal to
                // reagentCount.
                if(reagentCount - taken > instance.getStackSize()) {
                    lItems.add(new int[]{2, i, instance.getStackSize()});

                    taken += instance.getStackSize();

                    continue;
                }else{
                    lItems.add(new int[]{2, i, reagentCount - taken});

                    taken = reagentCount;

                    break;
                }
            }
        }

        // The 45 inventory slots (slot type 1) are searched only if the hotbar fell short, using
        // the same take-whole-or-remainder rule.
        if(taken < reagentCount) {
            for(int i = 0; i < 45; i++) {
                instance = character.getInventoryItem(i, 1);
    
                if(instance != null && reagentType.equals(instance.getItemDef().getItemType())) {
                    if(reagentCount - taken > instance.getStackSize()) {
                        lItems.add(new int[]{1, i, instance.getStackSize()});

                        taken += instance.getStackSize();
    
                        continue;
                    }else{
                        lItems.add(new int[]{1, i, reagentCount - taken});

                        taken = reagentCount;
    
                        break;
                    }
                }
            }
        }

        // taken reaches reagentCount only through a remainder branch. Otherwise the stacks found
        // were too few and nothing is queued.
        if(taken == reagentCount) {
            for(;lItems.size() > 0;) {
                // Planned removals are queued in the order they were found: hotbar first, then
                // inventory.
                int[] item_order = lItems.remove(0);

                try{
                    CommandProperties cp = new CommandProperties();

                    // The cast holds because any character that is not a player returned at the
                    // top.
                    cp.setAccount("account", ((PlayerCharacter)character).getAccount());
    
                    cp.setCharacter("character", character);
    
                    cp.setInt("count", item_order[2]);
                    cp.setInt("slotIndex", item_order[1]);
                    cp.setInt("slotType", item_order[0]);

                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", cp);
                }catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
            }

            return true;
        }else{
            return false;
        }
    }

    @Override
    public void handle(CommandRequest cr) throws IOException {
        CommandProperties cp = new CommandProperties();

        cp.setCharacter("attacker", cr.getOrigin().getAccount().getActiveCharacter());

        // The weapon's hotbar slot index is the next value read from the request data.
        cp.setInt("weaponActionIndex", cr.getData().read());

        handle(cp);
    }
}
