/*
 * Accepts only names ending in ".json", case-sensitively, whatever directory is being listed.
 */
package net.elvolin.state.quest;

import java.io.File;
import java.io.FilenameFilter;

final class JsonFileFilter implements FilenameFilter {
	
	JsonFileFilter(QuestDefinitions questDefinitions) { super(); }
	
	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".json");
	}
	
}
