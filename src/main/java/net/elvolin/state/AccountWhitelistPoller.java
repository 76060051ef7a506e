/*
 * Calls checkForExternalChanges on the given account whitelist each time the delta time summed
 * from update calls passes a fixed interval. After each poll it counts again from zero.
 */
package net.elvolin.state;

import net.elvolin.Game.IUpdateable;
import net.elvolin.state.account.IAccountWhitelist;

/**
 *
 * Periodically asks the whitelist implementation to check for external changes.
 */
final class AccountWhitelistPoller implements IUpdateable {

    private IAccountWhitelist whitelist;

    private long              pollIntervalMs;

    private long              elapsedMs;

    private AccountWhitelistPoller(IAccountWhitelist accountWhitelist, long pollIntervalMs) {

        this.whitelist      = accountWhitelist;
        this.pollIntervalMs = pollIntervalMs;

        this.elapsedMs      = 0L;
    }

    AccountWhitelistPoller(IAccountWhitelist accountWhitelist, long pollIntervalMs, byte unused) {

        this(accountWhitelist, pollIntervalMs);
    }

    @Override
    public final void update(long delta) {

        this.elapsedMs += delta;

        // The comparison is strict. With a 1000 ms interval and 500 ms deltas, elapsed goes to
        // 500, then 1000 (no poll), then 1500, which polls.
        if(this.elapsedMs > this.pollIntervalMs) {

            this.elapsedMs = 0L;

            this.whitelist.checkForExternalChanges();
        }
    }

}
