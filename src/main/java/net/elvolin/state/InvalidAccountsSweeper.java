/*
 * Runs a sweep every five minutes of summed update time. The sweep drops null and inactive entries
 * from State's active-account list, sends the remaining account names and tokens to the auth
 * server in one command, and reads back the names the server rejects. For each rejected account
 * with an active character, a disconnect request is queued on the game, and each rejected account
 * is then invalidated through State. The loops over the shared active-account list hold that
 * list's lock. Any exception from the exchange is logged, and the next sweep still runs after
 * another interval.
 */
package net.elvolin.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import net.elvolin.Game.IUpdateable;
import net.elvolin.Server;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;

/**
 *
 * Periodically prunes inactive accounts, checks the active ones against the auth server and invalidates those it rejects.
 */
final class InvalidAccountsSweeper implements IUpdateable {

    private long                        elapsedMs;

    private SSLSocketFactory            socketFactory;

    /**
     * A fresh command replaces this one on each sweep, and only that sweep's exchange uses it.
     */
    private State.AuthCommand           authCommand;

    private InvalidAccountsSweeper(SSLSocketFactory socketFactory) {

        this.socketFactory = socketFactory;

        this.elapsedMs     = 0L;
    }

    InvalidAccountsSweeper(SSLSocketFactory socketFactory, byte unused) {

        this(socketFactory);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void update(long delta) {

        this.elapsedMs += delta;

        // 300000 ms is five minutes. Elapsed time resets whether or not the sweep below does any
        // work.
        if(this.elapsedMs > 300000L) {

            this.elapsedMs = 0L;

            // The exchange still runs when the server is free to play and no accounts are active;
            // it then sends a count of zero.
            if(Server.isFreeToPlay() || State.instance().activeAccounts.size() > 0) {

                if(State.instance().activeAccounts.size() > 0) {

                    // Nulls are removed first so that the isActive calls below never meet a null
                    // entry.
                    State
                    .instance()
                    .activeAccounts
                    .removeAll(Collections.singleton(null));

                    List<Account> inactiveAccounts = new ArrayList<Account>();

                    // Inactive accounts are collected while holding the list lock and removed
                    // after the loop, not while it iterates.
                    synchronized(State.instance().activeAccounts) {

                        for(Account acct : (List<Account>)State.instance().activeAccounts) {

                            if(!acct.isActive()) {

                                inactiveAccounts.add(acct);
                            }
                        }
                    }

                    State
                    .instance()
                    .activeAccounts
                    .removeAll(inactiveAccounts);
                }

                try {

                    this.authCommand = new State.AuthCommand(this.socketFactory);

                    // Request layout: the two shorts 2 and 0, then the account count, then a name
                    // and token pair for each account in list order.
                    this.authCommand.out.writeShort(2);
                    this.authCommand.out.writeShort(0);
                    this.authCommand.out.writeShort(State.instance().activeAccounts.size());

                    synchronized(State.instance().activeAccounts) {

                        for(Account acct : (List<Account>)State.instance().activeAccounts) {

                            this.authCommand.out.writeUTF(acct.accountName);
                            this.authCommand.out.writeUTF(acct.authToken);
                        }
                    }

                    int numBadFromSrv = 0;

                    // The reply starts with an unsigned short count of rejected accounts, followed
                    // by that many account names.
                    if((numBadFromSrv = this.authCommand.in.readUnsignedShort()) > 0) {

                        State
                        .logger
                        .info("{} accounts that have been marked as invalid.", numBadFromSrv);

                        for(int x = 0; x < numBadFromSrv; x++) {

                            // Each returned name is looked up among the active accounts that State
                            // still holds.
                            Account acct = State.instance().findActiveAccount(this.authCommand.in.readUTF());

                            try {

                                // An account still choosing its character has none to announce;
                                // it is invalidated all the same.
                                if(acct.getActiveCharacter() != null) {

                                    CommandProperties commandProperties = new CommandProperties();

                                    commandProperties.setString("characterName", acct.getActiveCharacter().getName());

                                    State
                                    .instance()
                                    .getGame()
                                    .addIncomingRequest("CORE.COMMAND.PLAYER.DISCONNECT", commandProperties);
                                }
                            } catch(CommandNotSupportedException ex) {

                                /*Not supported, do nothing*/
                            } catch(IsNotServerInvokedCommand ex) {

                                /*Not supported, do nothing*/
                            }

                            // Invalidation runs after the disconnect request is queued. It also
                            // runs when either command exception refused that request.
                            State
                            .instance()
                            .invalidateAccount(acct);
                        }
                    }
                } catch(Exception ex) {

                    State
                    .logger
                    .error(ex.getMessage(), ex);
                }
            }
        }
    }
}
