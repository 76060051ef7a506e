package net.elvolin.state.account;

import java.util.Iterator;

/**
 * Pluggable account whitelist. When usesExternalChangePolling returns true,
 * checkForExternalChanges is expected to be called periodically.
 */
public interface IAccountWhitelist {

    public boolean usesExternalChangePolling();

    /**
     *
     * Checks for changes made to user whitelists made outside the context of Elvolin.
     */
    public void checkForExternalChanges();

    public void initWhitelist();

    public int whiteListCount();

    @SuppressWarnings("rawtypes")
    public Iterator whiteListIterator();

    public boolean isWhiteList();

    public boolean isWhiteListed(String accountName);

    public void unWhiteList(String accountName);

    public void whiteList(String accountName);

}
