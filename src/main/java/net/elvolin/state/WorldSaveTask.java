/*
 * Runs one world save. It purges unused cached composite images and logs the memory freed, saves
 * the world state, and archives the world when given an archive name. Progress and errors go both
 * to the log and to connected clients. Afterwards it interrupts State's waiting thread and clears
 * State's save thread and in-progress flag.
 */
package net.elvolin.state;

import net.elvolin.command.Command;

/**
 *
 * Runs the world-save sequence: cache purge, world save, optional archive, then resets the save state.
 */
final class WorldSaveTask implements Runnable {

    private String archiveName;

    private State state;

    /**
     *
     * Creates a save task; a non-empty archive name also archives the world after saving.
     */
    public WorldSaveTask(State state, String archiveName) {

        this.state       = state;

        this.archiveName = archiveName;
    }

    @Override
    public final void run() {

        try {

            long memBeforePurge = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

            State
            .logger
            .info("Purging Cached Composites...");

            int numCompositesPurged = State.instance().getWorld().getAssetManager().purgeUnusedCompositeImages();

            System.gc();

            // The savings figure is used heap before minus used heap after, divided by 1000. For
            // example, 500,000,000 bytes before and 480,000,000 after logs 20000kb. When nothing
            // was purged it logs 0.
            State
            .logger
            .info("{} cached composites purged, resulting in a savings of {}kb.", numCompositesPurged, ((numCompositesPurged == 0) ? 0L : (memBeforePurge - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1000L));

            State
            .logger
            .info("Saving world state...");

            Command.logToClients("Saving world state...", "#0F0", null);

            State
            .instance()
            .getWorld()
            .saveState();

            State
            .logger
            .info("World state saved.");

            Command.logToClients("World state saved.", "#0F0", null);

            if((this.archiveName != null) && (!"".equals(this.archiveName))) {

                State.archiveCurrentWorld(this.archiveName);
            }
        } catch(Exception ex) {

            State
            .logger
            .error("Error saving world state.", ex);


            // A failure while telling clients about the error is ignored, so the state reset below
            // is still reached.
            try {

                Command.logToClients("Error saving world state.", "#F00", null);
            } catch(Exception ex2) {

            }
        }

        // These three steps run after the success path and after a caught exception alike.
        this.state.waitingThread.interrupt();

        this.state.saveThread = null;

        this.state.saveInProgress = false;
    }
}
