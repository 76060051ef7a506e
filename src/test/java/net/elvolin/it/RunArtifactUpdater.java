package net.elvolin.it;

import net.elvolin.util.ArtifactUpdater;

/**
 * Runs the self-updater as Server.main does when the server comes up online (init, then update),
 * for tests that cannot reach the auth server that decides "online".
 */
public class RunArtifactUpdater {
	public static void main(String[] args) {
		// init must run before update, the same order as in Server.main.
		ArtifactUpdater.init();
		ArtifactUpdater.update();
	}
}
