package net.elvolin.state;

import net.elvolin.util.LocalNetworkAddressEnumerator;

/**
 *
 * Logs each local network address that is found.
 */
final class NetworkAddressLogger implements LocalNetworkAddressEnumerator.EnumeratedLocalNetworkAddressListener {

    /**
     * The State argument is not used.
     */
    NetworkAddressLogger(State state) {

    }

    @Override
    public final void newNetworkAddressFound(String addr) {

        // Each address is logged at info level as it is found.
        State
        .logger
        .info(addr);
    }
}
