package net.elvolin.server.worldgen.defaults;

import java.util.Iterator;

import net.elvolin.state.State;
import net.elvolin.state.account.IAccountWhitelist;

/**
 * The world's account whitelist: account names, one a line, in the world's etc/whitelist.txt, read
 * again at every poll. The server is whitelisted while the list holds an account. The super user,
 * which can be neither whitelisted nor unwhitelisted, is never shut out.
 */
public class DefaultAccountWhitelist extends AccountListFile implements IAccountWhitelist {
	public static final String FILE = "whitelist.txt";

	public DefaultAccountWhitelist() {
		super(FILE);
	}

	@Override
	public void initWhitelist() {
		read();
	}

	@Override
	public int whiteListCount() {
		return count();
	}

	@Override
	public Iterator whiteListIterator() {
		return iterator();
	}

	@Override
	public boolean isWhiteList() {
		// An empty list, including one emptied by unWhiteList, reports the server as not
		// whitelisted.
		return count() > 0;
	}

	@Override
	public boolean isWhiteListed(String accountName) {
		// Listed accounts pass without asking State; the super user passes even when absent from
		// the file.
		return contains(accountName) || State.instance().isSuperUser(accountName);
	}

	@Override
	public void unWhiteList(String accountName) {
		remove(accountName);
	}

	@Override
	public void whiteList(String accountName) {
		add(accountName);
	}
}
