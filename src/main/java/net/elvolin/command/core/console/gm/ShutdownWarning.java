/*
 * Holds one shutdown milestone for ShutdownTimer: its threshold in milliseconds and the text to
 * announce.
 */
package net.elvolin.command.core.console.gm;

class ShutdownWarning {
	public long      millis;
	public String    label;

	public ShutdownWarning(ShutdownTimer st,long millis,String label) {
		this.millis=millis;
		this.label=label;
	}

}
