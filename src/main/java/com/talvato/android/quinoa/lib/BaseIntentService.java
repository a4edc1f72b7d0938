/*
 * Initializes Sense360 when the service is created, then hands each non-null intent to
 * handleIntent on a new thread, but only while the service controller reports the SDK available.
 * onHandleIntent returns as soon as that thread starts and does not wait for handleIntent to
 * finish. The runnable traces any Exception or IncompatibleClassChangeError from handleIntent
 * instead of letting it escape the thread.
 */
package com.talvato.android.quinoa.lib;

import android.app.IntentService;
import android.content.Intent;

/**
 * Improved intent service.
 * Checks whether the SDK is available to run and then handles each intent on a separate thread.
 */
public abstract class BaseIntentService extends IntentService
{
    protected final Tracer tracer;

    public BaseIntentService(final String className)
    {
        super(className);
        tracer = new Tracer(className);
    }

    public QuinoaContext getQuinoaContext()
    {
        return new QuinoaContext(getApplicationContext());
    }

    /**
     * A package-private factory, so the runnable started for each intent can be replaced without
     * changing onHandleIntent.
     */
    Runnable getRunnable(Intent intent)
    {
        return new IntentServiceRunnable(intent);
    }

    ServiceController getServiceController(QuinoaContext quinoaContext)
    {
        return ServiceControllerBuilder.build(quinoaContext);
    }

    void initSense360()
    {
        Sense360Internal.init(getApplicationContext());
    }

    protected abstract void handleIntent(Intent intent);

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            initSense360();
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }

    /**
     * Handle an Intent object. Moderates and starts a thread to handle the intent action.
     * This implementation handles the moderation and opens a thread to do the work.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is skipped with a warning, before any controller is built.
        if(intent == null)
        {
            tracer.traceWarning("Intent is null. Skipping execution...");
            return;
        }

        try
        {
            ServiceController serviceController = getServiceController(getQuinoaContext());
            if (serviceController.serviceIsAvailableForRunning())
            {
                Runnable runnable = getRunnable(intent);
                Thread thread = new Thread(runnable);
                thread.start();
            }
            else
            {
                tracer.traceWarning("SDK is not available to run. Skipping execution...");
            }
        }
        catch (Exception e)
        {
            tracer.traceError(e);
        }
    }

    /**
     * Calls the enclosing service's handleIntent. Both catches keep a failure from leaving the
     * thread as an uncaught throwable; the Error is wrapped in an Exception before tracing.
     */
    protected class IntentServiceRunnable implements Runnable
    {
        private final Intent intent;

        IntentServiceRunnable(Intent intent)
        {
            this.intent = intent;
        }

        @Override
        public void run()
        {
            try
            {
                handleIntent(this.intent);
            }
            catch (Exception e)
            {
                tracer.traceError(e);
            }
            catch (IncompatibleClassChangeError e)
            {
                tracer.traceError(new Exception(e));
            }
        }
    }
}
