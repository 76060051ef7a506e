/*
 * Runs one IUpdateable's update on a fresh thread, passing it the frame's milliseconds, while the
 * caller polls every millisecond for up to Game.UPDATE_COMPLETE_THRESHOLD nanoseconds. An update
 * still running after that is logged and interrupted, and execute returns either way.
 */
package net.elvolin;

final class UpdateableRunner implements Runnable
{
    private boolean finished;

    private long startTime;
    private long time;

    private Game.IUpdateable updateable;

    private volatile Thread worker;

    private Game game;

    UpdateableRunner(Game game)
    {
        this.game = game;
    }

    public final void execute(Game.IUpdateable updateable, long time)
    {
        this.updateable = updateable;
        this.time = time;

        startTime = System.nanoTime();

        finished = false;

        worker = new Thread(this);
        worker.start();

        while(!finished && ((System.nanoTime() - startTime) < Game.UPDATE_COMPLETE_THRESHOLD))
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
            game.log.error("Updateable '{}' took too long to complete.", updateable);
            worker.interrupt();
        }

        worker = null;
    }

    @Override
    public final void run()
    {
        try
        {
            this.updateable.update(time);
        }
        finally
        {
            // Checking the worker stops an overrunning earlier thread from marking the next
            // updateable's run finished.
            if(worker == Thread.currentThread())
            {
                finished = true;
            }
        }
    }
}
