package net.elvolin.state;

import net.elvolin.state.character.PlayerCharacter;

/**
 * Notified by State when a character is activated or resigned.
 */
public interface State$IPlayerCharacterConnectionListener {
    void characterConnected(PlayerCharacter pc);

    void characterDisconnected(PlayerCharacter pc);
}
