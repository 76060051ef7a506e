package net.elvolin.state;

/**
 * Notified by State when an account becomes active or is cleared.
 */
public interface State$IAccountConnectionListener {
    void accountConnected(Account account);

    void accountDisconnected(Account account);
}
