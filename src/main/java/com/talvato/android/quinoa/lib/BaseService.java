/*
 * Abstract started service that handles each start request on its own background looper thread.
 * onCreate builds the shared context, starts the thread, wraps its looper in a handler and then
 * calls the subclass's create. Each onStart or onStartCommand records the start id and intent
 * action for logging and queues a message holding flags, start id and intent. The handler checks
 * the service controller for every message before calling startCommand. onDestroy quits the looper
 * before calling destroyService.
 */
package com.talvato.android.quinoa.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.util.HashMap;

public abstract class BaseService extends Service
{
    /**
     * Checks availability for every message, not once per service. stopSelf() without an id stops
     * the whole service, including starts still queued; a start that throws stops only itself, so
     * later queued starts still run.
     */
    private final class ServiceHandler extends Handler
    {
        ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message message)
        {
            tracer.trace("handleMessage");
            try
            {
                ServiceController controller = getServiceController(quinoaContext);
                if (controller.serviceIsAvailableForRunning())
                {
                    // message.obj is passed on unchanged, so startCommand can receive a null
                    // intent; arg1 and arg2 carry flags and start id as set in processOnStart.
                    startCommand((Intent)message.obj, message.arg1, message.arg2);
                }
                else
                {
                    tracer.traceWarning("SDK is in stopped state but service was started. Stopping...");
                    stopSelf();
                }
            }
            catch (Exception e)
            {
                tracer.traceError(e);
                // Under the Service contract this stops the service only if arg2 is still the
                // latest start id.
                stopSelf(message.arg2);
            }
        }
    }

    /**
     * Called on the handler thread, and only after the controller allows running.
     */
    protected abstract void startCommand(Intent intent, int flags, int startId);

    /**
     * Called from onDestroy after the looper has been told to quit.
     */
    protected abstract void destroyService();
    /**
     * Called last in onCreate, only when every earlier setup step succeeded.
     */
    protected abstract void create();
    protected abstract void trimMemory(int level);
    protected abstract void lowMemory();

    protected Tracer tracer = new Tracer(getClass().getSimpleName());

    /**
     * volatile so the handler and looper written in onCreate are seen by any thread that reads
     * them.
     */
    private volatile ServiceHandler serviceHandler;
    private volatile Looper serviceLooper;

    /**
     * Overwritten by each start, so events logged from later callbacks such as onDestroy or
     * onTrimMemory report the most recent start's id and action.
     */
    private int startId;
    private String intentAction;

    /**
     * Set in onCreate; stays null if an earlier step there throws.
     */
    protected QuinoaContext quinoaContext;

    /**
     * intentAction is an empty string for a null intent and null before the first start; startId
     * is 0 until then and is logged as a decimal string.
     */
    private void logRecord(EventTypes eventType, String method, String errorMessage)
    {
        try
        {
            HashMap<String, String> attributesMap = new HashMap<>();
            attributesMap.put(ServiceLoggingConstants.KEY_SERVICE_TYPE, ServiceLoggingConstants.SERVICE_TYPE);
            attributesMap.put(ServiceLoggingConstants.KEY_ACTION, intentAction);
            attributesMap.put(ServiceLoggingConstants.KEY_START_ID, startId + "");
            attributesMap.put(ServiceLoggingConstants.KEY_ERROR, errorMessage);
            getGeneralEventLogger().logNoLoc(eventType, getClass(), method, attributesMap);
        }
        catch (Exception e)
        {
            Log.e(getClass().getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    /**
     * Called from onCreate; getQuinoaContext then returns that stored instance.
     */
    public QuinoaContext createQuinoaContext()
    {
        return new QuinoaContext(getApplicationContext());
    }

    public GeneralEventLogger getGeneralEventLogger()
    {
        return GeneralEventLogger.INSTANCE;
    }

    public QuinoaContext getQuinoaContext()
    {
        return quinoaContext;
    }

    ServiceController getServiceController(QuinoaContext quinoaContext)
    {
        return ServiceControllerBuilder.build(quinoaContext);
    }

    Looper getServiceLooper()
    {
        return serviceLooper;
    }

    Tracer getTracer()
    {
        return tracer;
    }

    public void initSense360()
    {
        Sense360Internal.init(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported: a bind request throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // The create event is logged before any setup, so it appears even when setup fails.
            logRecord(EventTypes.SERVICE_CREATE, "onCreate", null);
            tracer.trace("onCreate");
            initSense360();
            quinoaContext = createQuinoaContext();

            // create a new HandlerThread and start it
            // the service will run asynchronously to the main thread
            HandlerThread thread = new HandlerThread("Service[" + getClass().getSimpleName() + "]");
            // The thread must be started before getLooper, which waits until the thread's looper
            // is ready.
            thread.start();

            // get the thread's looper and use it for our service handler
            serviceLooper = thread.getLooper();
            // serviceHandler is assigned only here. If onCreate throws before this line, it stays
            // null and processOnStart stops each start request instead of queueing it.
            serviceHandler = new ServiceHandler(serviceLooper);

            // call for subclass to also do their create
            create();
        }
        catch (Exception e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "onCreate", e.getMessage());
            tracer.traceError(e);
        }
    }

    @Override
    public void onDestroy()
    {
        tracer.trace("onDestroy");
        try
        {
            logRecord(EventTypes.SERVICE_DESTROY, "onDestroy", null);
            // Null when onCreate failed before the looper was stored; quit drops any messages
            // still queued, so pending starts are not handled.
            if (serviceLooper != null)
            {
                serviceLooper.quit();
            }

            destroyService();
        }
        catch (Exception e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "onDestroy", e.getMessage());
            tracer.traceError(e);
        }
        finally
        {
            // In finally so the platform teardown runs even when destroyService throws.
            super.onDestroy();
        }
    }

    @Override
    public void onLowMemory()
    {
        try
        {
            logRecord(EventTypes.SERVICE_PERFORMANCE, "onLowMemory", null);
            tracer.trace("onLowMemory");

            lowMemory();
        }
        catch (Exception e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "onLowMemory", e.getMessage());
            tracer.traceError(e);
        }
        finally
        {
            super.onLowMemory();
        }
    }

    /**
     * Older start callback; it passes flags as 0 into the same queue.
     */
    @Override
    public void onStart(Intent intent, int startId)
    {
        tracer.trace("onStart");

        this.startId = startId;
        intentAction = intent != null ? intent.getAction() : "";

        logRecord(EventTypes.SERVICE_START, "onStart", null);
        processOnStart(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        tracer.trace("onStartCommand");

        this.startId = startId;
        intentAction = intent != null ? intent.getAction() : "";

        logRecord(EventTypes.SERVICE_START, "onStartCommand", null);

        processOnStart(intent, flags, startId);
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTrimMemory(int level)
    {
        try
        {
            logRecord(EventTypes.SERVICE_PERFORMANCE, "onTrimMemory", null);
            tracer.trace("onTrimMemory: " + level);

            trimMemory(level);
        }
        catch (Exception e)
        {
            logRecord(EventTypes.SERVICE_ERROR, "onTrimMemory", e.getMessage());
            tracer.traceError(e);
        }
        finally
        {
            super.onTrimMemory(level);
        }
    }

    void processOnStart(Intent intent, int flags, int startId)
    {
        if (serviceHandler == null)
        {
            stopSelf(startId);
            return;
        }
        // obtainMessage takes a pooled Message bound to this handler, which processes it later on
        // the service thread.
        Message message = serviceHandler.obtainMessage();
        message.arg1 = flags;
        message.arg2 = startId;
        message.obj = intent;
        serviceHandler.sendMessage(message);
    }

    /**
     * Replaces only the looper that onDestroy quits; the handler keeps the looper it was built
     * with.
     */
    void setServiceLooper(Looper serviceLooper)
    {
        this.serviceLooper = serviceLooper;
    }
}
