package net.elvolin.server.worldgen.defaults;

import java.util.Iterator;

import net.elvolin.state.State;
import net.elvolin.state.account.IAccountBlacklist;

/**
 * The world's account blacklist: account names, one a line, in the world's etc/blacklist.txt, read
 * again at every poll. The server is blacklisted while the list holds an account. The super user is
 * never shut out.
 */
public class DefaultAccountBlacklist extends AccountListFile implements IAccountBlacklist {
	public static final String FILE = "blacklist.txt";

	public DefaultAccountBlacklist() {
		super(FILE);
	}

	@Override
	public void initBlacklist() {
		// Fills the list from the file.
		read();
	}

	@Override
	public int blackListCount() {
		return count();
	}

	@Override
	public Iterator blackListIterator() {
		return iterator();
	}

	@Override
	public boolean isBlackList() {
		// Any entry counts, even one that names only the super user.
		return count() > 0;
	}

	@Override
	public boolean isBlackListed(String accountName) {
		// The super user is never blacklisted, even when listed.
		return contains(accountName) && !State.instance().isSuperUser(accountName);
	}

	@Override
	public void unBlackList(String accountName) {
		remove(accountName);
	}

	@Override
	public void blackList(String accountName) {
		add(accountName);
	}
}
