package net.elvolin.server.worldgen.defaults;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.util.FileUtils;

/**
 * Account names, one a line, in a file of the world's etc folder, read again at every poll; the
 * world's account whitelist and blacklist.
 */
abstract class AccountListFile {
	private final String file;

	/**
	 * Sorted, without duplicates, and case-sensitive.
	 */
	private final TreeSet<String> accounts = new TreeSet<String>();

	AccountListFile(String file) {
		this.file = file;
	}

	public boolean usesExternalChangePolling() {
		return true;
	}

	/**
	 * Reads the file again.
	 */
	public void checkForExternalChanges() {
		read();
	}

	synchronized void read() {
		// Clearing first drops names taken out of the file at the next read; add and remove write
		// the file so a reread keeps their change.
		accounts.clear();

		for (String account : (List<String>)FileUtils.getLTSeparatedValues(WorldGenerator.getEtcPath() + file)) {
			// Blank lines are skipped and names are trimmed.
			if (!"".equals(account.trim())) {
				accounts.add(account.trim());
			}
		}
	}

	synchronized int count() {
		return accounts.size();
	}

	synchronized Iterator iterator() {
		// Iterates a copy, so callers can walk it while the list is reread or changed.
		return new TreeSet<String>(accounts).iterator();
	}

	synchronized boolean contains(String accountName) {
		return accounts.contains(accountName);
	}

	synchronized void add(String accountName) {
		accounts.add(accountName);
		save();
	}

	synchronized void remove(String accountName) {
		accounts.remove(accountName);
		save();
	}

	/**
	 * Called only from synchronized methods, so it runs under the list's lock.
	 */
	private void save() {
		FileUtils.writeLTSeparatedValues(WorldGenerator.getEtcPath() + file, List.copyOf(accounts));
	}
}
