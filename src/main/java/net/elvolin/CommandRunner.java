/*
 * Runs one CommandRequest on a fresh thread while the calling thread polls every millisecond,
 * giving up after the request's completion threshold in nanoseconds unless that threshold is
 * Game.INFINITE_COMPLETE_THRESHOLD. On timeout it logs the opcode and interrupts the worker, then
 * returns either way.
 */
package net.elvolin;

import net.elvolin.command.CommandRequest;

final class CommandRunner implements Runnable
{
    private boolean finished;

    private long startTime;

    private CommandRequest request;

    private volatile Thread worker;

    private Game game;

    CommandRunner(Game game)
    {
        this.game = game;
    }

    public final void execute(CommandRequest request)
    {
        this.request = request;

        startTime = System.nanoTime();

        finished = false;

        worker = new Thread(this);
        worker.start();

        while(!finished && ((request.getCommandCompletionThreshold() == Game.INFINITE_COMPLETE_THRESHOLD) || ((System.nanoTime() - startTime) < request.getCommandCompletionThreshold())))
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception ex)
            {

            }
        }

        if(!finished)
        {
            game.log.error("Command with opcode '{}' took too long to complete.", request.getOpCode());
            worker.interrupt();
        }

        worker = null;
    }

    @Override
    public final void run()
    {
        try
        {
            request.process();
        }
        finally
        {
            // Only the current worker may set finished, so a timed-out thread that completes later
            // cannot mark a newer command as done.
            if(worker == Thread.currentThread())
            {
                finished = true;
            }
        }
    }
}
