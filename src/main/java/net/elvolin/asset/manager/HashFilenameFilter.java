/*
 * Accepts only file names of exactly 32 lowercase hexadecimal characters; the constructor argument
 * is ignored.
 */
package net.elvolin.asset.manager;

import java.io.File;
import java.io.FilenameFilter;

final class HashFilenameFilter implements FilenameFilter {
	HashFilenameFilter(FileSystemAssetManager fsam) { }

	@Override
	public final boolean accept(File file, String fileName) {
		return fileName.matches("^[a-f0-9]{32}$");
	}
}
