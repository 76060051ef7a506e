/*
 * Wraps the cause of a failed sprite definition load as a Throwable.
 */
package net.elvolin.state.sprite;

public class SpriteDefinitionLoadException extends Throwable {
	public SpriteDefinitionLoadException(Throwable t) {
		super(t);
	}
}
