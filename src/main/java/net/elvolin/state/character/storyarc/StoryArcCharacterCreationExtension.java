/*
 * Story arc character creation extension that declares no members of its own.
 */
package net.elvolin.state.character.storyarc;

import net.elvolin.state.character.creation.ICharacterCreationExtension;

public class StoryArcCharacterCreationExtension implements ICharacterCreationExtension {
}
