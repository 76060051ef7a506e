package net.elvolin.util;

import java.util.regex.Pattern;

/**
 * Splits a wildcard resource pattern such as "net/elvolin/*.json" into the directory to look in,
 * "net/elvolin/", and a regex for the paths below it.
 */
class ResourceFilter {
	String basePath;
	String[] basePathSegments;
	String fileRegex;

	ResourceFilter(String wildcard) {
		if (wildcard.startsWith("/")) {
			wildcard = wildcard.substring(1);
		}

		int split = wildcard.lastIndexOf('/', wildcard.indexOf('*'))+1;

		basePath = split == 0 ? "/" : wildcard.substring(0, split);
		basePathSegments = split == 0 ? new String[0] : basePath.split("/");

		// The -1 keeps trailing empty parts, so a trailing '*' still adds ".*".
		String[] parts = wildcard.substring(split).split("\\*", -1);
		StringBuilder regex = new StringBuilder();

		for (int i = 0; i < parts.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
		}

		fileRegex = regex.toString();
	}
}
