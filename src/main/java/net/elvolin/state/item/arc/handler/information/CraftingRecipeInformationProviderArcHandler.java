/*
 * A string provider with no changes; its behaviour comes from StringInformationProviderArcHandler.
 */
package net.elvolin.state.item.arc.handler.information;

public class CraftingRecipeInformationProviderArcHandler extends StringInformationProviderArcHandler{
}
