/*
 * Accepts non-directory files whose names end in lowercase .jar. ServerModCache uses it to find
 * mod jars.
 */
package net.elvolin.server.mod;

import java.io.File;
import java.io.FileFilter;

public final class JarFileFilter implements FileFilter {

	public JarFileFilter() {
		super();
	}

	@Override
	public boolean accept(File pathname) {
		if(pathname.isDirectory() || !pathname.getName().endsWith(".jar") ) {
			return	false;
		}
		
		return	true;
	}

}
