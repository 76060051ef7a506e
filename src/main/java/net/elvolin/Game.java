/*
 * Drives the server from a loop on its own thread. Each pass adds the nanoseconds since the
 * previous pass to a frame accumulator and to server time. Once more than FRAME_LENGTH has built
 * up, every registered IUpdateable runs through UpdateableRunner with the elapsed whole
 * milliseconds, and then queued CommandRequests are drained one by one through CommandRunner.
 * Other threads feed the loop through the synchronized register and addIncomingRequest methods,
 * which write to concurrent queues. shutdown saves state, disconnects accounts and interrupts the
 * loop thread.
 */
package net.elvolin;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.elvolin.command.Command;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.state.State;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Game implements Runnable
{
    /**
     * Thresholds and FRAME_LENGTH are in nanoseconds: 2000000000 is two seconds and FRAME_LENGTH
     * is 50 ms. INFINITE_COMPLETE_THRESHOLD is the value CommandRunner treats as no time limit.
     */
    public static final long INFINITE_COMPLETE_THRESHOLD = -1L;
    public static final long UPDATE_COMPLETE_THRESHOLD = 2000000000L;
    public static final long COMMAND_COMPLETE_THRESHOLD = 2000000000L;
    public static final long FRAME_LENGTH = 50000000L;

    Logger log;

    private boolean shutdownInProgress;

    private Thread thread;

    private long currentServerTime;
    private long lastNanoTime;
    private long frameAccumulator;
    private long serverTimeNanos;

    private ConcurrentLinkedQueue<CommandRequest> incomingRequests;
    private ConcurrentLinkedQueue<IUpdateable> updateables;

    private UpdateableRunner updateableRunner;
    private CommandRunner commandRunner;

    public Game()
    {
        log = LoggerFactory.getLogger(Game.class);

        incomingRequests = new ConcurrentLinkedQueue<CommandRequest>();
        updateables = new ConcurrentLinkedQueue<IUpdateable>();

        currentServerTime = 0L;
        frameAccumulator = 0L;
        lastNanoTime = System.nanoTime();

        thread = new Thread(this);

        updateableRunner = new UpdateableRunner(this);
        commandRunner = new CommandRunner(this);

        shutdownInProgress = false;

        // Started last so the loop thread sees the runners and queues already assigned.
        thread.start();
    }

    public boolean isShutdownInProgress()
    {
        return shutdownInProgress;
    }

    public void shutdown()
    {
        // Returns at once when a shutdown has already begun, keeping the save and logout steps
        // from repeating.
        if(isShutdownInProgress())
        {
            return;
        }

        shutdownInProgress = true;

        // A failure to notify clients is ignored, so the save and logout still run.
        try
        {
            log.info("Server shutdown Commencing...");
            Command.logToClients("Server shutdown Commencing.", "#0F0", null);
        }
        catch (IOException e)
        {

        }

        State.instance().doSave();

        // Polls every 10 ms until the save finishes, so accounts are disconnected only after their
        // state is written.
        while(State.instance().isSaveInProgress())
        {
            try
            {
                Thread.sleep(10L);
            } catch (Exception e) { }
        }

        log.info("Logging out players...");


        for(String activeAccount : State.instance().listActiveAccounts())
        {
            State.instance().clientDisconnected(State.instance().findActiveAccount(activeAccount));
        }

        thread.interrupt();

        State.instance().getFatalErrorHandler().handleFatalError();
    }

    public long getCurrentServerTime()
    {
        return currentServerTime;
    }

    public synchronized void registerUpdateable(IUpdateable updateable)
    {
        // Iteration over a ConcurrentLinkedQueue in run is weakly consistent, so adding or
        // removing updateables during a frame does not throw ConcurrentModificationException.
        updateables.add(updateable);
    }

    public synchronized void unregisterUpdateable(IUpdateable updateable)
    {
        updateables.remove(updateable);
    }

    public synchronized void addIncomingRequest(CommandRequest commandRequest)
    {
        incomingRequests.add(commandRequest);
    }

    public synchronized void addIncomingRequest(String opCode)
    {
        addIncomingRequest(opCode, new CommandProperties());
    }

    public synchronized void addIncomingRequest(String opCode, CommandProperties properties)
    {
        addIncomingRequest(new CommandRequest(opCode, properties));
    }

    public synchronized void addIncomingRequest(String opCode, Map properties)
    {
        addIncomingRequest(new CommandRequest(opCode, properties));
    }

    @Override
    public void run()
    {
        while(true)
        {
            // lastNanoTime briefly holds the time elapsed since the previous pass, then is reset
            // to now below, so time spent in updates and commands is counted in the next pass.
            lastNanoTime = (System.nanoTime() - lastNanoTime);

            final long delta = lastNanoTime;

            frameAccumulator += lastNanoTime;
            // Elapsed time is summed in nanoseconds so fractions of a millisecond carry over.
            serverTimeNanos += lastNanoTime;
            currentServerTime = serverTimeNanos / 1000000L;

            lastNanoTime = System.nanoTime();

            if(frameAccumulator > FRAME_LENGTH)
            {
                // Whole milliseconds in the frame, rounded down: 52,300,000 ns gives 52. The
                // accumulator is then zeroed, so the 0.3 ms remainder is not carried into the next
                // frame.
                final long dMillis = (long)Math.floor((frameAccumulator / 1000000.0));

                // Updateables are skipped until Server reports it has started, while the commands
                // below run regardless.
                if(Server.hasStarted())
                {
                    try
                    {
                        for(final IUpdateable updateable : updateables)
                        {
                            try
                            {
                                updateableRunner.execute(updateable, dMillis);
                            }
                            catch(Exception ex)
                            {
                                log.error("Error occurred in updateable.", ex);
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        log.error("Error occurred in updateables.", ex);
                    }
                }

                try
                {
                    // Drains the queue completely each frame, including requests added while it
                    // drains; each command blocks the loop until it finishes or times out.
                    while(incomingRequests.size() > 0)
                    {
                        try
                        {
                            commandRunner.execute(incomingRequests.remove());
                        }
                        catch(Exception ex)
                        {
                            log.error("Error occurred while executing command.", ex);
                        }
                    }
                }
                catch(Exception ex)
                {
                    log.error("Error occurred while executing commands.", ex);
                }

                frameAccumulator = 0L;
            }
            try { Thread.sleep(1L); } catch (Exception ex) { }
        }
    }

    public interface IUpdateable
    {
        /**
         * Receives the frame's whole milliseconds, always at least 50 because a frame fires only
         * after more than 50,000,000 ns.
         */
        public void update(final long dMillis);
    }
}
