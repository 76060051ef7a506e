package net.elvolin.state.character.creation;

/**
 * Marker for classes that extend character creation.
 */
public interface ICharacterCreationExtension {
}
