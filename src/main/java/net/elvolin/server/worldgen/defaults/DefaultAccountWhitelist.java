package net.elvolin.server.worldgen.defaults;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.account.IAccountWhitelist;
import net.elvolin.util.FileUtils;

/**
 * The world's account whitelist: account names, one a line, in the world's etc/whitelist.txt, read
 * again at every poll. The server is whitelisted while the list holds an account. The super user,
 * which can be neither whitelisted nor unwhitelisted, is never shut out.
 */
public class DefaultAccountWhitelist implements IAccountWhitelist {
	public static final String FILE = "whitelist.txt";

	private final TreeSet<String> accounts = new TreeSet<String>();

	@Override
	public boolean usesExternalChangePolling() {
		return true;
	}

	/**
	 * Reads the file again.
	 */
	@Override
	public void checkForExternalChanges() {
		initWhitelist();
	}

	@Override
	public synchronized void initWhitelist() {
		accounts.clear();

		for (String account : (List<String>)FileUtils.getLTSeparatedValues(WorldGenerator.getEtcPath() + FILE)) {
			if (!"".equals(account.trim())) {
				accounts.add(account.trim());
			}
		}
	}

	@Override
	public synchronized int whiteListCount() {
		return accounts.size();
	}

	@Override
	public synchronized Iterator whiteListIterator() {
		return new TreeSet<String>(accounts).iterator();
	}

	@Override
	public synchronized boolean isWhiteList() {
		return !accounts.isEmpty();
	}

	@Override
	public synchronized boolean isWhiteListed(String accountName) {
		return accounts.contains(accountName) || State.instance().isSuperUser(accountName);
	}

	@Override
	public synchronized void unWhiteList(String accountName) {
		accounts.remove(accountName);
		save();
	}

	@Override
	public synchronized void whiteList(String accountName) {
		accounts.add(accountName);
		save();
	}

	private void save() {
		FileUtils.writeLTSeparatedValues(WorldGenerator.getEtcPath() + FILE, List.copyOf(accounts));
	}
}
