/*
 * Accepts directory entries whose names parse as long ids, and while listing them raises the
 * cache's next id above any larger name it sees.
 */
package net.elvolin.world.instance;

import java.io.File;
import java.io.FilenameFilter;

final class InstanceIdFilter implements FilenameFilter {
	private TransientInstanceCache cache;
	
	InstanceIdFilter(TransientInstanceCache cache) {
		this.cache=cache;
	}
	
	@Override public final boolean accept(File dir, String name) {
		long val;
		
		try {
			if((val=Long.parseLong(name))>cache.nextId) {
				cache.nextId=val+1;
			}
			
			return true;
		} catch(Exception e) {
			return false;
		}
	}
}
