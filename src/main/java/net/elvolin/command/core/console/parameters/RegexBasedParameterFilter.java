/*
 * Compiles a filter's getMatch() expression case-insensitively at construction and runs
 * postProcess only when the text contains a match, returning null otherwise.
 */
package net.elvolin.command.core.console.parameters;

import java.util.regex.Pattern;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.Character;

/**
 * A base class for regex based parameters. This provides an out of the box processing method.
 */
public abstract class RegexBasedParameterFilter implements IParameterFilter {
	private Pattern pattern;

	/**
	 * getMatch() runs inside this superclass constructor, so subclasses must return it without
	 * relying on their own fields.
	 */
	public RegexBasedParameterFilter() {
		setPattern(Pattern.compile(getMatch(),Pattern.CASE_INSENSITIVE));
	}

	protected void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public Pattern getPattern() {
		return this.pattern;
	}

	@Override
	public String process(String text, Character player, CommandProperties properties) {
		if(getPattern().matcher(text).find()) {
			return postProcess(text,player,properties);
		}

		return null;
	}

	protected abstract String postProcess(String text,Character player,CommandProperties properties);
}
