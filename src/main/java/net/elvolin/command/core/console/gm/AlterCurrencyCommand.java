/*
 * Changes a character's currency by adding, subtracting or multiplying, and sends the result to
 * the owning player if that player is online. GM console input goes through handleAsGm, which
 * resolves the target, builds a currency object from a reflectively loaded implementation, parses
 * the amount into it and passes a CommandProperties to handle. Server code can also call handle
 * with its own properties. handle writes a reply of mode byte, optional amount and new balance,
 * and records earned or spent metrics for players. It sends the reply only when the target is an
 * active player.
 */
package net.elvolin.command.core.console.gm;

import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.command.core.console.ConsoleFiredCommand.ConsoleCommandParameter;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.metric.currency.CurrencyAlteredReason;

/**
 * Alters a character's currency.
 * 
 * 
 */
public class AlterCurrencyCommand extends GmOnlyConsoleFiredCommand implements IServerInvokedCommand {
    /**
     * Payload buffer reused on each call: the mode, then the amount for modes 0 and 1, then the
     * balance after the change.
     */
    private Response currencyResponse;

    @Override
    public String getConsoleOpCodeAlias() {
        return "currency";
    }

    @Override
    public String[] getConsoleOpCodeAliases() {
        return new String[] { "cur" };
    }

    @Override
    public ConsoleCommandParameter[] getConsoleCommandParameters() {
        return new ConsoleCommandParameter[] {
                new ConsoleCommandParameter(
                        "{currencyString}",
                        "Alters the current player's currency by the specified amount."),
                new ConsoleCommandParameter(
                        "{playerName} {currencyString}",
                        "Alters the specified player's currency by the specified amount.")
        };
    }

    @Override
    public String getCommandId() {
        return "CORE.COMMAND.ALTER.CURRENCY";
    }

    @Override
    public String getName() {
        return "Alter Currency";
    }

    @Override
    public String getDescription() {
        return "Alters a character's currency.";
    }

    @Override
    public int getCommandLength() {
        return 0;
    }

    @Override
    public boolean hasClientSide() {
        return true;
    }

    @Override
    public void handle(final CommandProperties properties) {
        try {
            net.elvolin.state.character.Character chr = properties.getCharacter("character");
            // mode: 0 = add, 1 = subtract, 2 = multiply
            int mode = properties.getInt("mode",0);
            ICurrency currency = properties.getCurrency("currency");
            // The reason is passed unchanged into the metric record and may be null, as it is when
            // handleAsGm builds the properties.
            Object reason = properties.get("reason");

            currencyResponse = initializeInternalResponse();

            // The int mode is written as a single byte, ahead of everything else in the payload.
            currencyResponse.out.write(mode);

            // A mode outside 0 to 2 changes nothing, but the mode byte and the current balance are
            // still written and sent.
            switch(mode) {
                case 0:
                    currencyResponse.out.write(properties.getCurrency("currency").toBytes());
                    chr.getCurrency().add(currency);

                    if(chr instanceof PlayerCharacter) {
                        ((PlayerCharacter)chr).getMetricsManager().handleMetricUpdate(
                                "CORE.METRIC.CURRENCY.EARNED",
                                new CurrencyAlteredReason(
                                        currency,
                                        reason));
                    }
                break;
                case 1:
                    currencyResponse.out.write(properties.getCurrency("currency").toBytes());
                    chr.getCurrency().subtract(currency);

                    if(chr instanceof PlayerCharacter) {
                        ((PlayerCharacter)chr).getMetricsManager().handleMetricUpdate(
                                "CORE.METRIC.CURRENCY.SPENT",
                                new CurrencyAlteredReason(
                                        currency,
                                        reason));
                    }
                break;
                case 2:
                    // Multiplying uses "multiplier" with a default of 1, writes no amount and
                    // records no metric.
                    chr.getCurrency().multiply(properties.getInt("multiplier",1));
                break;
            }
            
            // The balance is written after the switch, so it reflects the change just made.
            currencyResponse.out.write(chr.getCurrency().toBytes());

            if(chr instanceof PlayerCharacter) {
                // Offline players and non-player characters still have their currency changed;
                // they just receive no packet.
                if(State.instance().isCharacterActive((PlayerCharacter)chr)) {
                    Response res = initializeResponse();
    
                    res.out.write(currencyResponse.bytes());
    
                    ((PlayerCharacter)chr).getAccount().getConnection().sendMessage(res.bytes(), 0, res.bytes().length);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void handleAsGm(final CommandRequest req, String data) {
        if(State.instance().isGm(req.getOrigin().getAccount().getAccountName())) {
            // Splits on single whitespace characters. With one token, the target is the GM's own
            // character and that token is the amount; with more, the first token is the target and
            // the second is the amount.
            String[] parts = data.trim().split("\\s");
            net.elvolin.state.character.Character chr = null;

            if(parts.length == 1) {
                chr = req.getOrigin().getAccount().getActiveCharacter();
            } else {
                // A first token that parses as a long is looked up as an NPC in the GM's current
                // instance. A parse failure, or any other exception in that lookup, falls back to
                // an active player of that name.
                try {
                    // first check NPC (i.e. find by id)
                    chr = State.instance().getWorld().getInstance(req.getOrigin().getAccount().getActiveCharacter().getInstanceId()).getNpcCache().getNpc(Long.parseLong(parts[0]));
                } catch (Exception e) {
                    // then check player by name
                    chr = State.instance().findActiveCharacter(parts[0]);
                }
            }

            if(chr != null) {
                try {
                    CommandProperties props = new CommandProperties();

                    // The currency class name comes from the world's CURRENCY subsystem and is
                    // instantiated through its no-argument constructor.
                    ICurrency currency = (ICurrency)AlterCurrencyCommand.class
                            .getClassLoader()
                            .loadClass(State.instance().getWorld().getSubsystems().getSubsystemImplementation("CURRENCY"))
                            .newInstance();

                    // fromString fills the currency from the amount token, and its boolean result
                    // chooses the mode: true adds (0) and false subtracts (1).
                    boolean add = currency.fromString(parts.length == 1 ? parts[0] : parts[1]);

                    props.setCharacter("character", chr);
                    props.setCurrency("currency", currency);
                    props.setInt("mode", add ? 0 : 1);
                    props.set("reason", null);

                    // Any exception in this block, including one rethrown from handle, is
                    // swallowed with no reply to the GM.
                    handle(props);

                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
