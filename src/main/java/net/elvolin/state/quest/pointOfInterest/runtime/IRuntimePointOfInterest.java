/*
 * Contract for sources that work out quest point-of-interest markers at runtime from a player,
 * quest and progress entry, and that can be written to and read from JSON.
 */
package net.elvolin.state.quest.pointOfInterest.runtime;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.quest.Quest;
import net.elvolin.state.quest.pointOfInterest.PointOfInterest;
import net.elvolin.state.quest.progress.IProgress;

public interface IRuntimePointOfInterest extends JSONObjectSerializable
{
	public PointOfInterest[] getPointsOfInterest(PlayerCharacter playerCharacter, Quest quest, IProgress progress);
}
