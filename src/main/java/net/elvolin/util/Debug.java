package net.elvolin.util;

/**
 * @class Debug
 *
 * @description Static class containing constants for the levels
 * of debugging output.
 */
public class Debug {
	/**
	 * Levels rise with verbosity, from 0 for no output to 3 for full output.
	 */
	public static final int NONE = 0;
	public static final int MINIMAL = 1;
	public static final int MODERATE = 2;
	public static final int FULL = 3;
}
