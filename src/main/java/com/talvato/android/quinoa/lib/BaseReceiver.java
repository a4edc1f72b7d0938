/*
 * Base broadcast receiver that runs the library's internal init on every broadcast, then passes
 * each non-null intent to the subclass's receive. Any Exception from init or receive is traced
 * instead of propagating.
 */
package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiver extends BroadcastReceiver
{
    protected final Tracer tracer;

    public BaseReceiver(String tag)
    {
        tracer = new Tracer(tag);
    }

    void initSense360(Context context)
    {
        Sense360Internal.init(context);
    }

    public abstract void receive(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Init runs before the null check, so it happens even for a null intent.
            initSense360(context);

            // sanity check for null as this is a public method
            if (intent != null)
            {
                receive(context, intent);
            }
            else
            {
                tracer.traceWarning("Intent is null. Skipping execution...");
            }
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }
}
