/*
 * Filename filter that accepts only names ending in .json, matched case-sensitively; the State
 * argument is ignored.
 */
package net.elvolin.state;

import java.io.File;
import java.io.FilenameFilter;

/**
 *
 * Accepts .json files.
 */
final class JsonFileFilter implements FilenameFilter {

    JsonFileFilter(State state) {

    }

    @Override
    public final boolean accept(File file, String name) {

        return name.endsWith(".json");
    }
}
