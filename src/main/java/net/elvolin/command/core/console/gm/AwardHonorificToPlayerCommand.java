/*
 * Grants an honorific to a player by queueing two game requests rather than changing the player
 * directly. handleAsGm checks the GM flag, splits the console text on a literal pipe and resolves
 * the player. It then queues CORE.COMMAND.PLAYER.ADD.HONORIFIC followed by
 * CORE.COMMAND.PLAYER.SET.HONORIFIC, each carrying the same player and honorific.
 */
package net.elvolin.command.core.console.gm;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.console.ConsoleFiredCommand.ConsoleCommandParameter;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

/**
 * Awards an honorific to a player.
 * 
 * 
 */
public class AwardHonorificToPlayerCommand extends GmOnlyConsoleFiredCommand {
    @Override
    public String getConsoleOpCodeAlias() {
        return "honorific";
    }

    @Override
    public String[] getConsoleOpCodeAliases() {
        return new String[] { "hon" };
    }

    @Override
    public ConsoleCommandParameter[] getConsoleCommandParameters() {
        return new ConsoleCommandParameter[] {
                new ConsoleCommandParameter(
                        "{honorific}",
                        "Awards the honorific to the current player."),
                new ConsoleCommandParameter(
                        "{playerName}|{honorific}",
                        "Awards the honorific to the specified player.")
        };
    }

    @Override
    public String getCommandId() {
        return "CORE.COMMAND.AWARD.HONORIFIC";
    }

    @Override
    public String getName() {
        return "Award Honorific";
    }

    @Override
    public String getDescription() {
        return "Awards an honorific to a player.";
    }

    @Override
    public int getCommandLength() {
        return 0;
    }

    @Override
    public void handleAsGm(final CommandRequest req, String data) {
        if(State.instance().isGm(req.getOrigin().getAccount().getAccountName())) {
            // Splits on a literal pipe, so the honorific may contain spaces: "Bob|The Brave"
            // targets Bob with "The Brave". Text with no pipe applies to the GM's own character.
            String[] parts = data.trim().split("\\Q|\\E");
            PlayerCharacter pc = null;
            String honorific = null;

            if(parts.length == 1) {
                pc = req.getOrigin().getAccount().getActiveCharacter();
                honorific = parts[0].trim();
            } else {
                // Only active characters are found. The name is used as split, while the honorific
                // is trimmed.
                pc = State.instance().findActiveCharacter(parts[0]);
                honorific = parts[1].trim();
            }

            // A missing player or a blank honorific queues nothing.
            if(pc != null && honorific != null && !"".equals(honorific)) {
                try {
                    CommandProperties addProperties = new CommandProperties();

                    addProperties.setPlayerCharacter("character", pc);
                    addProperties.setString("honorific", honorific);

                    // The add request is queued before the set request, and each has its own
                    // properties object.
                    State.instance().getGame().addIncomingRequest(
                            "CORE.COMMAND.PLAYER.ADD.HONORIFIC",
                            addProperties);

                    CommandProperties setProperties = new CommandProperties();

                    setProperties.setPlayerCharacter("character", pc);
                    setProperties.setString("honorific", honorific);

                    // If either request type is unsupported or not server-invoked, the exception
                    // is swallowed; an add request queued earlier stays queued.
                    State.instance().getGame().addIncomingRequest(
                            "CORE.COMMAND.PLAYER.SET.HONORIFIC",
                            setProperties);
                } catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public boolean hasClientSide() {
        return true;
    }
}
