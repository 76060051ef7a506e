package net.elvolin.state;

import java.io.IOException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.elvolin.io.EnhancedDataInputStream;
import net.elvolin.io.EnhancedDataOutputStream;

/**
 * A class containing the I/O streams necessary to communicate with
 * the auth server.
 */
public class State$AuthCommand {
    private SSLSocket socket;

    public EnhancedDataOutputStream out;

    public EnhancedDataInputStream in;

    /**
     * If connecting fails only a log line is written, leaving socket, out and in null, so the
     * caller's next use throws.
     */
    private State$AuthCommand(SSLSocketFactory sslSocketFactory) {
        try {
            socket = (SSLSocket)sslSocketFactory.createSocket("auth.gameserver.example",
                                                              444);

            out = new EnhancedDataOutputStream(socket.getOutputStream());
            in = new EnhancedDataInputStream(socket.getInputStream());
        } catch(IOException ioe) {
            State.logger.error("EEK! Auth server is down.");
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
    State$AuthCommand(SSLSocketFactory sslSocketFactory, byte unused) {
        this(sslSocketFactory);
    }
}
