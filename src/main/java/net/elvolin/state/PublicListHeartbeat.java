/*
 * Announces the server to the public server list once at construction, sending its name and port.
 * After that, every 60 seconds of summed update time, it sends a heartbeat that carries the
 * external host address. Each exchange opens a new list command, writes a request, reads one
 * boolean reply and closes the command. Failures are logged and do not stop later heartbeats.
 */
package net.elvolin.state;

import javax.net.ssl.SSLSocketFactory;

import net.elvolin.Game.IUpdateable;
import net.elvolin.Server;

/**
 *
 * Registers the server with the public server list and sends periodic heartbeat entries to it.
 */
final class PublicListHeartbeat implements IUpdateable {

    private long                           elapsedMs;

    private SSLSocketFactory               socketFactory;

    private State.PublicListServerCommand  publicListCommand;

    private String                         externalHost;

    private PublicListHeartbeat(String serverName, int port, SSLSocketFactory socketFactory) {

        // The external host comes from the external.host.address server property; when that is not
        // set it falls back to State's host name.
        this.externalHost   = Server.getServerProperty("external.host.address", State.instance().getHostName());

        this.socketFactory = socketFactory;
        this.elapsedMs     = 0L;

        try {

            this.publicListCommand = new State.PublicListServerCommand(this.socketFactory);

            // Registration request layout: short 0, the server name, then the port as an int.
            this.publicListCommand.out.writeShort(0);
            this.publicListCommand.out.writeUTF(serverName);
            this.publicListCommand.out.writeInt(port);

            /*Unused*/this.publicListCommand.in.readBoolean();

            this.publicListCommand.close();
        } catch(Exception ex) {

            State
            .logger
            .error(ex.getMessage(), ex);
        }
    }

    PublicListHeartbeat(String serverName, int port, SSLSocketFactory socketFactory, byte unused) {

        this(serverName, port, socketFactory);
    }

    @Override
    public final void update(long delta) {

        this.elapsedMs += delta;

        if(this.elapsedMs > 60000L) {

            this.elapsedMs = 0L;

            try {

                this.publicListCommand = new State.PublicListServerCommand(this.socketFactory);

                // Heartbeat request layout: short 1, the external host, then int 0.
                this.publicListCommand.out.writeShort(1);
                this.publicListCommand.out.writeUTF(this.externalHost);
                this.publicListCommand.out.writeInt(0);

                /*Unused*/this.publicListCommand.in.readBoolean();

                this.publicListCommand.close();
            } catch(Exception ex) {

                State
                .logger
                .error(ex.getMessage(), ex);
            }
        }
    }

}
