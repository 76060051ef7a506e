/*
 * Delivers a private message typed at the console from the sender's active character to one named
 * online character. The string read from the request is split into a name and a message, and the
 * recipient is looked up among active characters. Two packets are then built, each an internal
 * payload wrapped in an outer response: one is echoed to the sender and one is delivered to the
 * recipient. Checked I/O failures while building packets are rethrown unchecked through
 * sneakyThrow.
 */
package net.elvolin.command.core.console;

import java.io.IOException;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;

/**
 * /tell console command. sends a console message to a specific named player.
 * 
 */
public class TellConsoleCommand extends ConsoleFiredCommand {
    /**
     * Scratch payload buffer, rebuilt for each packet before it is wrapped in the outer response;
     * it is an instance field, so it is shared by every call on the same command object.
     */
    protected Response iRes;

    @Override
    public String getCommandId() {
        return "CORE.COMMAND.TELL";
    }

    @Override
    public String getName() {
        return "Tell";
    }

    @Override
    public String getDescription() {
        return "/tell console command. sends a console message to a specific named player.";
    }

    @Override
    public int getCommandLength() {
        return 8;
    }

    @Override
    public String getConsoleOpCodeAlias() {
        return "tell";
    }

    @Override
    public String[] getConsoleOpCodeAliases() {
        return new String[] { "t" };
    }

    @Override
    public ConsoleCommandParameter[] getConsoleCommandParameters() {
        return new ConsoleCommandParameter[] {
                new ConsoleCommandParameter(
                "{player} {message}",
                "Sends the specified message to the specified player.")
        };
    }

    @Override
    public void handle(final CommandRequest req) throws IOException {
        // Reads the whole argument string as one UTF value from the request data and hands it to
        // the string overload.
        handle(req,req.getData().readUTF());
    }

    @Override
    public void handle(final CommandRequest req, String data) {
        try {
            String[] parts = new String[] {"",""};

            // Splits at the first space only, so "Bob hi there" gives the name "Bob" and the
            // message "hi there"; with no space, both parts stay empty strings.
            if(data.indexOf(' ')>=0) {
                parts[0] = data.substring(0,data.indexOf(' '));
                parts[1] = data.substring(data.indexOf(' ')+1);
            }
            
            PlayerCharacter pc = State.instance().findActiveCharacter(parts[0]);
            PlayerCharacter sender = req.getOrigin().getAccount().getActiveCharacter();

            iRes = initializeInternalResponse();
            
            // Without an active sending character nothing is sent, not even the offline notice.
            if(sender != null) {
                if(pc == null) {
                    // The offline notice goes only to the sender, coloured red.
                    logToClient(parts[0] + " is not online.","#F00",null,sender);
                } else {
                    iRes = initializeInternalResponse();
                    // The sender's echo carries the sender name, the recipient name and the
                    // message, in that order.
                    iRes.out.writeUTF(sender.getName());
                    iRes.out.writeUTF(pc.getName());
                    iRes.out.writeUTF(parts[1]);

                    Response res = initializeResponse();

                    res.out.write(iRes.bytes());

                    byte[] bytes = res.bytes();

                    sender.getAccount().getConnection().sendMessage(bytes,0,bytes.length);

                    iRes = initializeInternalResponse();
                    // The recipient's packet leaves out the recipient name and carries only the
                    // sender name, then the message.
                    iRes.out.writeUTF(sender.getName());
                    iRes.out.writeUTF(parts[1]);

                    res = initializeResponse();

                    res.out.write(iRes.bytes());

                    bytes = res.bytes();

                    pc.getAccount().getConnection().sendMessage(bytes,0,bytes.length);
                }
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
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
