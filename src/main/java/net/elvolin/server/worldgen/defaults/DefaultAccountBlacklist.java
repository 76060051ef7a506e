package net.elvolin.server.worldgen.defaults;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.State;
import net.elvolin.state.account.IAccountBlacklist;
import net.elvolin.util.FileUtils;

/**
 * The world's account blacklist: account names, one a line, in the world's etc/blacklist.txt, read
 * again at every poll. The server is blacklisted while the list holds an account. The super user is
 * never shut out.
 */
public class DefaultAccountBlacklist implements IAccountBlacklist {
	public static final String FILE = "blacklist.txt";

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
		initBlacklist();
	}

	@Override
	public synchronized void initBlacklist() {
		accounts.clear();

		for (String account : (List<String>)FileUtils.getLTSeparatedValues(WorldGenerator.getEtcPath() + FILE)) {
			if (!"".equals(account.trim())) {
				accounts.add(account.trim());
			}
		}
	}

	@Override
	public synchronized int blackListCount() {
		return accounts.size();
	}

	@Override
	public synchronized Iterator blackListIterator() {
		return new TreeSet<String>(accounts).iterator();
	}

	@Override
	public synchronized boolean isBlackList() {
		return !accounts.isEmpty();
	}

	@Override
	public synchronized boolean isBlackListed(String accountName) {
		return accounts.contains(accountName) && !State.instance().isSuperUser(accountName);
	}

	@Override
	public synchronized void unBlackList(String accountName) {
		accounts.remove(accountName);
		save();
	}

	@Override
	public synchronized void blackList(String accountName) {
		accounts.add(accountName);
		save();
	}

	private void save() {
		FileUtils.writeLTSeparatedValues(WorldGenerator.getEtcPath() + FILE, List.copyOf(accounts));
	}
}
