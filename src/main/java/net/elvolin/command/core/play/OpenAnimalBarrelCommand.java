/*
 * Opens an animal barrel from a hotbar slot at a location read from the client request. The
 * request data holds the slot index followed by a Point. The barrel must be of type ANIMAL.BARREL,
 * be used as a tool, have its target within the tool's range and meet the stamina requirement.
 * When it does, requests are queued for the action-performed event, the barrel-break sound and
 * removal of one barrel. A roll against produces.frequency then decides whether to queue a spawn
 * of produces.npc at the location, marked as domesticated by the opener, and to record a metric.
 * Any exception, such as a missing JSON key, ends the handler with no further effect.
 */
package net.elvolin.command.core.play;

import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.world.instance.Instance;

import org.json.JSONObject;

public class OpenAnimalBarrelCommand extends Command {
    protected Response iRes;

    @Override
    public String getCommandId() {
        return "CORE.COMMAND.OPEN.ANIMAL.BARREL";
    }

    @Override
    public String getName() {
        return "Open Animal Barrel";
    }

    @Override
    public String getDescription() {
        return "Opens a barrel o' animal.";
    }

    @Override
    public boolean hasClientSide() {
        return true;
    }

    @Override
    public int getCommandLength() {
        return iRes.length();
    }

    @Override
    public void handle(CommandRequest cr) {
        try{
            if(!canPerformAction(cr.getOrigin().getAccount().getActiveCharacter())) {
                // cannot perform this command at this time
                return;
            }

            // The slot index always refers to the hotbar (slot type 2).
            int slotIndex = cr.getData().read();

            ItemInstance i = cr.getOrigin().getAccount().getActiveCharacter().getInventoryItem(slotIndex, 2);
            Instance iI = State.instance().getWorld().getInstance(cr.getOrigin().getAccount().getActiveCharacter().getInstanceId());

            if(!"ANIMAL.BARREL".equals(i.getItemDef().getItemType()) ||
                            !cr.getOrigin().getAccount().getActiveCharacter().getCharacterStats().itemUsedAsTool(i.getItemDef())) {
                // must be an animal barrel to open it
                return;
            }

            JSONObject tool = i.getItemDef().getToolDef();
            // The tool definition must provide "range" and a "produces" object with "frequency"
            // and "npc". A missing key throws, and the outer catch ends the command.
            JSONObject produces = tool.getJSONObject("produces");

            int range = tool.getInt("range");

            // The target location is read from the request data after the slot index.
            Point loc = new Point(cr.getData());

            if(!inRange(range, loc, cr.getOrigin().getAccount().getActiveCharacter().getLocation(), iI.getTerrain().getSize())) {
                // target to open animal barrel was out of range from the user
                return;
            }

            // This is the last check, and it runs before any request is queued.
            if(!cr.getOrigin().getAccount().getActiveCharacter().getCharacterStats().satisfiesStaminaRequirement(i.getItemDef(), 0, true)) {
                // cannot meet stamina requirement
                return;
            }

            try{
                // notify that the barrel was opened
                CommandProperties cp = new CommandProperties(); 

                cp.setCharacter("character", cr.getOrigin().getAccount().getActiveCharacter());
                cp.setItem("item", i.getItemDef());
                cp.setString("actionType", "TOOL");

                State.instance().getGame().addIncomingRequest("CORE.COMMAND.ACTION.PERFORMED", cp);
            }catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}

            try{
                // play the barrel break sound
                CommandProperties cp = new CommandProperties(); 

                cp.setCharacter("character", cr.getOrigin().getAccount().getActiveCharacter());
                cp.setString("sound", "BARREL.BREAK");

                State.instance().getGame().addIncomingRequest("CORE.COMMAND.MISC.PLAY.SOUND", cp);
            }catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}

            try{
                CommandProperties cp = new CommandProperties();

                cp.setAccount("account", cr.getOrigin().getAccount());

                cp.setCharacter("character", cr.getOrigin().getAccount().getActiveCharacter());

                // Exactly one barrel is removed per open, whether or not an animal spawns.
                cp.setInt("count", 1);
                cp.setInt("slotIndex", slotIndex);
                cp.setInt("slotType", 2);

                State.instance().getGame().addIncomingRequest("CORE.COMMAND.REMOVE.INVENTORY.ITEM", cp);

                // nextDouble returns a value in [0,1), so a frequency of 0.25 spawns about one
                // time in four, 1 or more always spawns, and 0 or less never does.
                if(WorldGenerator.getRandom().nextDouble() < produces.getDouble("frequency")) {
                    // spawn an animal of the type determined by the item's definition
                    CommandProperties acp = new CommandProperties();

                    acp.setString("npcTemplateId", produces.getString("npc"));
                    acp.setPoint("location", loc);
                    acp.setInstance("instance", iI);

                    // The domesticator is the opener's character name, which is what
                    // NamePetCommand checks before allowing a rename.
                    acp.setString("domesticator", cr.getOrigin().getAccount().getActiveCharacter().getName());

                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.SPAWN.NPC", acp);

                    // notify the metrics manager that this player has freed an animal
                    cr.getOrigin().getAccount().getActiveCharacter().getMetricsManager().handleMetricUpdate("CORE.METRIC.ANIMAL.RELEASED", produces.getString("npc"));
                }
            }catch(CommandNotSupportedException | IsNotServerInvokedCommand e) {}
        }catch(Exception e) {}
    }
}
