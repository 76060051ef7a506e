/*
 * Copies the host name and the ws and cs port numbers from State at construction.
 */
package net.elvolin;

import net.elvolin.state.State;

class ServerSettings
{
    String hostName;

    int csPort;
    int wsPort;

    public ServerSettings()
    {
        hostName = State.instance().getHostName();

        wsPort = State.instance().getWsPort();
        csPort = State.instance().getCsPort();
    }
}
