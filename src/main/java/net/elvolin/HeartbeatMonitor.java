/*
 * Checks every six seconds that the local launcher still answers, and shuts the server down when
 * it does not. run posts to serverHeartbeat/ on localhost at the port from the
 * elvolin.launcher.port system property, default 41973, until shutdownRequested is set.
 * HeartbeatResponseDelegate calls heartbeatFailed on a bad reply.
 */
package net.elvolin;

import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.util.CallService;
import net.elvolin.util.CallService.ICallServiceResponseDelegate;

final class HeartbeatMonitor implements Runnable
{
    static boolean shutdownRequested = false;

    private static ICallServiceResponseDelegate heartbeatDelegate = new HeartbeatResponseDelegate();

    HeartbeatMonitor()
    {

    }

    @Override
    public final void run()
    {
        while(!shutdownRequested)
        {
            try
            {
                Thread.sleep(6000L);
            }
            catch (InterruptedException e)
            {

            }

            // Rechecked after sleeping so no call goes out once a failure has been recorded during
            // the wait.
            if((!shutdownRequested))
            {
                CallService.callService("localhost", Integer.getInteger("elvolin.launcher.port", 41973), "serverHeartbeat/", null, heartbeatDelegate);
            }
        }
    }

    static void heartbeatFailed()
    {
        // A running server is stopped through a queued CORE.COMMAND.SHUTDOWN so the game loop
        // performs it. Before startup there is no loop to do so, and the fatal error handler is
        // called directly.
        if(Server.hasStarted())
        {
            shutdownRequested = true;

            if(!State.instance().getGame().isShutdownInProgress())
            {
                try
                {
                    final CommandProperties props;

                    props = new CommandProperties();

                    props.setString("initiator", "Standalone Client Exit");
                    props.setString("mode", "now");

                    State.instance().getGame().addIncomingRequest("CORE.COMMAND.SHUTDOWN", props);
                }
                catch (CommandNotSupportedException e)
                {
                    // shutdown request could not be queued
                }
                catch (IsNotServerInvokedCommand e)
                {
                    // shutdown request could not be queued
                }
            }
        }
        else
        {
            Server.logger.error("Standalone server exit due to server heartbeat failure.");

            State.instance().getFatalErrorHandler().handleFatalError();
        }
    }
}
