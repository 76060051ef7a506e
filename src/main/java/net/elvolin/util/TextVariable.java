package net.elvolin.util;

/**
 * A placeholder that a text may hold, such as "{npcName}", and what it is replaced by.
 */
public class TextVariable {
	private final String variable;
	private final String description;

	public TextVariable(String variable, String description) {
		this.variable = variable;
		this.description = description;
	}

	public String toString() {
		// Gives the variable, a colon and the description, e.g. "{npcName}: " plus its
		// description.
		return variable+": "+description;
	}
}
