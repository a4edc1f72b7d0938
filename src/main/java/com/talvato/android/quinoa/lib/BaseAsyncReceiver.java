package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Extends the base receiver for the updated version of receiving a broadcast delivery.
 *
 * This receiver handles its onReceive in an asynchronous way.
 * Thus we can do our work in the background and free up the ui thread
 */
public abstract class BaseAsyncReceiver extends BaseReceiver
{

    public BaseAsyncReceiver(String className)
    {
        super(className);
    }

    /**
     * Creates the thread that runs receiveAsync and then finishes the pending result
     */
    Thread createWorkerThread(final Context context, final Intent intent, final BroadcastReceiver.PendingResult pendingResult)
    {
        // Work runs on a plain new thread, not a pool, so each broadcast gets its own thread.
        return new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Locks on the concrete subclass's Class object. Broadcasts for the same
                    // receiver class run one at a time, even across instances, while different
                    // subclasses do not block each other.
                    synchronized(BaseAsyncReceiver.this.getClass())
                    {
                        receiveAsync(context, intent);
                    }
                }
                catch (Exception e)
                {
                    tracer.traceError(e);
                }
                finally
                {
                    // Always finished, even after an exception, so the held broadcast is released
                    // exactly once.
                    pendingResult.finish();
                }
            }
        });
    }

    @Override
    public void receive(Context context, Intent intent)
    {
        // goAsync keeps the broadcast alive after receive returns, until finish() is called on the
        // worker thread.
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        final Thread workerThread = createWorkerThread(context, intent, pendingResult);
        workerThread.start();
    }

    /**
     * Here we have the actual code used to do our work.
     * We don't have to worry about the work being run on the UI thread because the receive method is dealing with that already
     */
    public abstract void receiveAsync(Context context, Intent intent);
}
