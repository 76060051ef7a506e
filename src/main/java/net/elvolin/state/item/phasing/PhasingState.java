/*
 * Holds the result of a phasing check, telling whether the item is shown; it offers no setter.
 */
package net.elvolin.state.item.phasing;

public class PhasingState {
	private boolean visible = true;
	
	public PhasingState(boolean visible) {
		this.visible=visible;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
}
