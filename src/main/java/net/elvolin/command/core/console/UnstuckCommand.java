/*
 * Clears a stuck character's movement, tells everyone in its instance, then queues a warp to its
 * home location. In handle(req, data), any active path is cancelled and all directional movement
 * is stopped. A packet holding the character's name is then broadcast, and a CORE.COMMAND.WARP
 * request is added to the game's incoming queue rather than run here. Every step reads the origin
 * account's active character, so if there is none the resulting exception is rethrown through
 * sneakyThrow.
 */
package net.elvolin.command.core.console;

import java.util.List;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

/**
 * Frees a stuck character by cancelling its movement and warping it to its home location.
 * 
 * 
 */
public class UnstuckCommand extends ConsoleFiredCommand {
    private Response stuckResponse;

    @Override
    public String getConsoleOpCodeAlias() {
        return "unstuck";
    }

    @Override
    public String[] getConsoleOpCodeAliases() {
        return new String[] { "stuck" };
    }

    @Override
    public ConsoleCommandParameter[] getConsoleCommandParameters() {
        return new ConsoleCommandParameter[] {
                new ConsoleCommandParameter(
                "",
                "Attempts to unstick the current player by resetting movement flags and transporting them to their home point.")
        };
    }

    @Override
    public String getCommandId() {
        return "CORE.COMMAND.UNSTUCK";
    }

    @Override
    public String getName() {
        return "Unstuck Character";
    }

    @Override
    public String getDescription() {
        return "Frees a stuck character.";
    }

    @Override
    public int getCommandLength() {
        return 2;
    }

    @Override
    public void handle(final CommandRequest req) {
        // The command takes no arguments, so the string overload gets null, which it never reads.
        handle(req, null);
    }

    @Override
    public void handle(final CommandRequest req, String data) {
        try {
            initializeResponse();
            
            stuckResponse = initializeInternalResponse();

            // Path cancelling is guarded by isPathing, while directional movement is cleared
            // unconditionally.
            if(req.getOrigin().getAccount().getActiveCharacter().isPathing()) {
                req.getOrigin().getAccount().getActiveCharacter().cancelPath();
            }

            req.getOrigin().getAccount().getActiveCharacter().getDirectionalMovement().cancelAllDirectionalMovement();

            stuckResponse.out.writeUTF(req.getOrigin().getAccount().getActiveCharacter().getName());

            Response res = initializeResponse();

            // The internal payload, which is just the character name, becomes the body of the
            // outer response.
            res.out.write(stuckResponse.bytes());
            
            List<PlayerCharacter> chars = State.instance().listActiveCharactersInInstance(req.getOrigin().getAccount().getActiveCharacter().getInstanceId());

            // Each active character in the acting character's instance is sent the same response
            // bytes.
            for(PlayerCharacter pch : chars) {
                pch.getAccount().getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
            }

            try {
                CommandProperties props = new CommandProperties();
                
                // The warp request takes the account under "account" and the home location under
                // "destination".
                props.setAccount("account", req.getOrigin().getAccount());
                props.setLocation("destination", req.getOrigin().getAccount().getActiveCharacter().getHomeLocation());

                // The warp is only queued here, so it happens after this method returns. If the
                // warp command is unsupported or not server-invoked, the exception is swallowed,
                // and the movement reset and broadcast still stand.
                State.instance().getGame().addIncomingRequest(
                        "CORE.COMMAND.WARP",
                        props);
            } catch (CommandNotSupportedException | IsNotServerInvokedCommand e) {
                /* ignore */
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean hasClientSide() {
        return true;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
