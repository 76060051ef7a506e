/*
 * Adds or removes a named advancement on a character's stats, with the console alias choosing
 * which. The alias check sets the mode field. handleAsGm matches the request's "opCodeAlias" again
 * to restore that mode for the current line, then resolves the target as self, an NPC by id, or a
 * player by name. It copies target, mode and advancement id into properties for handle. handle
 * reads only those properties, so server code can award or revoke by setting "character", "mode"
 * and "advancement" itself.
 */
package net.elvolin.command.core.console.gm;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.console.ConsoleFiredCommand.ConsoleCommandParameter;
import net.elvolin.command.ex.ConsoleFiredCommandNotSupportedException;
import net.elvolin.state.State;

/**
 * Awards (or revokes) a character advancement.
 * 
 * 
 */
public class AwardCharacterAdvancementCommand extends GmOnlyConsoleFiredCommand implements IServerInvokedCommand {
    /**
     * MODE_NONE marks an alias that is neither award nor revoke; handle ignores it like any other
     * unknown mode.
     */
    public static final int MODE_NONE = -1;
    public static final int MODE_AWARD = 0;
    public static final int MODE_REVOKE = 1;

    /**
     * Set by matchesConsoleOpCodeAlias and read by handleAsGm, which first matches the alias the
     * console line was typed with again: other lines are matched in between.
     */
    private int mode = MODE_NONE;

    @Override
    public String getConsoleOpCodeAlias() {
        return "award";
    }

    @Override
    public String[] getConsoleOpCodeAliases() {
        return new String[] { "revoke" };
    }

    @Override
    public ConsoleCommandParameter[] getConsoleCommandParameters() {
        return new ConsoleCommandParameter[] {
                new ConsoleCommandParameter(
                        "{advancementId}",
                        "Awards (or revokes) the specified advancement to the current player."),
                new ConsoleCommandParameter(
                        "{npcId} {advancementId}",
                        "Awards (or revokes) the specified advancement to the specified NPC."),
                new ConsoleCommandParameter(
                        "{playerName} {advancementId}",
                        "Awards (or revokes) the specified advancement to the specified player.")
        };
    }

    @Override
    public boolean matchesConsoleOpCodeAlias(String opCode) {
        // The comparisons are exact and case-sensitive, so "Award" leaves the mode at MODE_NONE
        // and returns false.
        if("award".equals(opCode)) {
            this.mode = MODE_AWARD;
        } else if("revoke".equals(opCode)) {
            this.mode = MODE_REVOKE;
        } else {
            this.mode = MODE_NONE;
        }

        return this.mode == MODE_AWARD || this.mode == MODE_REVOKE;
    }

    @Override
    public String getCommandId() {
        return "CORE.COMMAND.AWARD.CHARACTER.ADVANCEMENT";
    }

    @Override
    public String getName() {
        return "Award / Revoke Character Advancements";
    }

    @Override
    public String getDescription() {
        return "Awards / revokes character advancements.";
    }

    @Override
    public int getCommandLength() {
        return 0;
    }

    @Override
    public void handle(final CommandProperties properties) {
        // Modes other than award and revoke fall through without touching the character.
        switch(properties.getInt("mode")) {
            case MODE_AWARD:
                properties.getCharacter("character").getCharacterStats().addAdvancement(properties.getString("advancement"));
            break;
            case MODE_REVOKE:
                properties.getCharacter("character").getCharacterStats().removeAdvancement(properties.getString("advancement"));
            break;
        }
    }

    @Override
    public void handleAsGm(final CommandRequest req, String data) {
        if(State.instance().isGm(req.getOrigin().getAccount().getAccountName())) {
            CommandProperties props = new CommandProperties();

            // With one token, that token is the advancement for the GM's own character; with more,
            // the first token names the target and the second is the advancement.
            String[] parts = data.trim().split("\\s");
            net.elvolin.state.character.Character chr = null;

            if(parts.length == 1) {
                chr = req.getOrigin().getAccount().getActiveCharacter();
            } else {
                // A first token that parses as a long is tried as an NPC id in the GM's instance;
                // any exception in that lookup falls back to a search by player name.
                try {
                    // first check NPC (i.e. find by id)
                    chr = State.instance().getWorld().getInstance(req.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getNpcCache().getNpc(Long.parseLong(parts[0]));
                } catch (Exception e) {
                    // then check player by name
                    chr = State.instance().findActiveCharacter(parts[0]);
                }
            }

            // An unresolved target drops the line silently.
            if(chr != null) {
                // If the stored alias is neither award nor revoke, the mode becomes MODE_NONE and
                // handle then does nothing.
                matchesConsoleOpCodeAlias(req.getProperties().getString("opCodeAlias"));

                props.setCharacter("character", chr);
                // Copies the mode into the properties, so handle does not depend on the field.
                props.setInt("mode", mode);
                // For example, "revoke 42 SWIMMER" targets NPC 42 and passes SWIMMER as the
                // advancement to remove.
                props.setString("advancement", parts.length == 1 ? parts[0] : parts[1]);
                
                try {
                    handle(props);
                } catch (ConsoleFiredCommandNotSupportedException e) { /* ignore */ }
            }
        }
    }

    @Override
    public boolean hasClientSide() {
        return true;
    }
}
