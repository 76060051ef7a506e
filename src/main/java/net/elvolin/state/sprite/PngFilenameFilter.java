/*
 * Accepts a file when its name ends with .png, case-sensitively; dir is ignored.
 */
package net.elvolin.state.sprite;

import java.io.File;
import java.io.FilenameFilter;

final class PngFilenameFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String name) {
		return name.endsWith(".png");
	}
}
