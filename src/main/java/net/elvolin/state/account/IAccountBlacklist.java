package net.elvolin.state.account;

import java.util.Iterator;

/**
 * Pluggable account blacklist. When usesExternalChangePolling returns true,
 * checkForExternalChanges is expected to be called periodically.
 */
public interface IAccountBlacklist {

    public boolean usesExternalChangePolling();

    /**
     *
     * Checks for changes made to user blacklists made outside the context of Elvolin.
     */
    public void checkForExternalChanges();

    public void initBlacklist();

    public int blackListCount();

    @SuppressWarnings("rawtypes")
    public Iterator blackListIterator();

    public boolean isBlackList();

    public boolean isBlackListed(String accountName);

    public void unBlackList(String accountName);

    public void blackList(String accountName);

}
