/*
 * Checked exception raised when a new item definition id is already taken; its message quotes that
 * id.
 */
package net.elvolin.state.item;

public class ItemDefinitionExistsException extends Exception {
	private String itemDefinitionId;
	
	public ItemDefinitionExistsException(String itemDefinitionId) {
		this.itemDefinitionId = itemDefinitionId;
	}
	
	@Override
	public String getMessage() {
		return "Item definition '" + itemDefinitionId + "' already exists!";
	}
}
