/*
 * Broadcasts a message from one character to every active player in that character's instance.
 * Console input enters through handle(req), which reads a UTF string. handle(req, message) then
 * records the origin's active character as "actor" in the request properties and calls
 * handle(properties, message), which builds and sends the packet. A caller holding a
 * CommandProperties with an "actor" set can use that last overload directly.
 */
package net.elvolin.command.core.console;

import java.io.IOException;
import java.util.List;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

/**
 * /yell console command. sends a console message to all players currently in same instance.
 */
public class YellConsoleCommand extends ConsoleFiredCommand {
    /**
     * Payload buffer holding the actor name, then the message; it is reinitialized on each call.
     */
    protected Response iRes;

    @Override
    public String getCommandId() {
        return "CORE.COMMAND.YELL";
    }

    @Override
    public String getName() {
        return "Yell";
    }

    @Override
    public String getDescription() {
        return "/yell console command. sends a console message to all players currently in same instance.";
    }

    @Override
    public int getCommandLength() {
        return 8;
    }

    @Override
    public String getConsoleOpCodeAlias() {
        return "yell";
    }

    @Override
    public String[] getConsoleOpCodeAliases() {
        return new String[] { "y", "ooc" };
    }

    @Override
    public ConsoleCommandParameter[] getConsoleCommandParameters() {
        return new ConsoleCommandParameter[] {
                new ConsoleCommandParameter(
                "{message}",
                "Sends the specified message to all players in the current instance.")
        };
    }

    @Override
    public void handle(final CommandRequest req) throws IOException {
        handle(req, req.getData().readUTF());
    }

    @Override
    public void handle(final CommandProperties properties, final String message) {
        try {
            // The actor is a general Character rather than only a player, and its instance id
            // selects the recipients.
            net.elvolin.state.character.Character pc = properties.getCharacter("actor");

            iRes = initializeInternalResponse();
            
            // With no actor, nothing is sent.
            if(pc != null) {
                List<PlayerCharacter> chars = State.instance().listActiveCharactersInInstance(pc.getInstanceId());

                iRes.out.writeUTF(pc.getName());
                iRes.out.writeUTF(message);

                // The packet is built once, and the same byte array goes to every recipient.
                final Response res = initializeResponse();

                res.out.write(iRes.bytes());

                byte[] bytes = res.bytes();

                for(PlayerCharacter rpc : chars) {
                    rpc.getAccount().getConnection().sendMessage(bytes,0,bytes.length);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void handle(final CommandRequest req, String message) {
        // This overwrites any "actor" already present in the request properties.
        req.getProperties().setCharacter("actor", req.getOrigin().getAccount().getActiveCharacter());

        handle(req.getProperties(), message);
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
