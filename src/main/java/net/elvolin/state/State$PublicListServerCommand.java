package net.elvolin.state;

import java.io.IOException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.EnhancedDataOutputStream;

/**
 * Same shape as the auth command but connects to the public list port 41977; failure leaves the
 * streams null.
 */
public class State$PublicListServerCommand {
    private SSLSocket socket;

    public EnhancedDataOutputStream out;

    public EnhancedDataInputStream in;

    private State$PublicListServerCommand(SSLSocketFactory sslSocketFactory) {
        try {
            socket = (SSLSocket)sslSocketFactory.createSocket("auth.gameserver.example",
                                                              41977);

            out = new EnhancedDataOutputStream(socket.getOutputStream());
            in = new EnhancedDataInputStream(socket.getInputStream());
        } catch(IOException ioe) {
            State.logger.error("EEK! Public List server is down.");
        }
    }

    public void close() {
        try {
            socket.close();
        } catch(IOException e) {
            State.logger.error(e.getMessage(),
                               e);
        }
    }

    /**
     * Package-visible route to the private constructor; the byte argument is ignored.
     */
    State$PublicListServerCommand(SSLSocketFactory sslSocketFactory, byte unused) {
        this(sslSocketFactory);
    }
}
