package net.elvolin.command.core.console.parameters;

import net.elvolin.command.CommandProperties;
import net.elvolin.state.character.Character;

/**
 * Describes what a parameter filter must be.
 */
public interface IParameterFilter {
	/**
	 * A descriptive name for this filter.
	 * @return
	 */
	public String getName();
	/**
	 * A more complete description of what this filter filters.
	 * @return
	 */
	public String getDescription();
	/**
	 * The regular expression you wish to match.
	 * @return
	 */
	public String getMatch();
	/**
	 * The a more readable format the filter matches, presented to the user.
	 * @return
	 */
	public String getHRMatch();
	/**
	 * If true client side code is expected.
	 * @return
	 */
	public boolean hasClientSide();
	/**
	 * This method is called when getMatch() used for the filter matches.
	 * @param text
	 * @param player
	 * @param properties
	 * @return
	 */
	public String process(String text,Character player,CommandProperties properties);
}
