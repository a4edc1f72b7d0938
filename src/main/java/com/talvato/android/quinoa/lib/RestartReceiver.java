/*
 * Receives restart broadcasts and starts or stops the SDK away from the main thread. onReceive
 * calls goAsync and hands the intent to a new worker thread. That thread initializes, logs a
 * restart event, and reads the started flag through a fresh SdkManager. It then force-starts,
 * force-stops, or for any other action starts the SDK, and always finishes the pending result.
 */
package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

public class RestartReceiver extends BroadcastReceiver {
    /**
     * Both actions are matched exactly against the intent action in processRestart.
     */
    public static final String ACTION_FORCE_STOP = "com.talvato.android.quinoa.lib.intent.action.FORCE_STOP";
    public static final String ACTION_FORCE_START = "com.talvato.android.quinoa.lib.intent.action.FORCE_START";

    private final Tracer tracer = new Tracer(RestartReceiver.class.getSimpleName());

    Thread createWorkerThread(final Context context, final Intent intent, final PendingResult result) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    processRestart(context, intent);
                } catch (Exception e) {
                    tracer.traceError(e);
                } finally {
                    // finish is in finally so the broadcast is completed even when processRestart
                    // throws; otherwise it would stay pending until the system timeout.
                    result.finish();
                }
            }
        });
    }

    SdkManager getSdkManager(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        return new SdkManager(quinoaContext);
    }

    void initSense360(Context context) {
        Sense360Internal.init(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null) {
                // goAsync must be called inside onReceive; it keeps the broadcast alive after
                // onReceive returns so the worker thread can finish it.
                final PendingResult result = goAsync();
                Thread worker = createWorkerThread(context, intent, result);
                worker.start();
            } else {
                tracer.traceWarning("Intent is null. Skipping execution...");
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }

    }

    void processRestart(Context context, Intent intent) {
        // Initialization comes first, so the logging and SdkManager reads below run against an
        // initialized SDK.
        initSense360(context);

        tracer.trace("On Receive - package=" + context.getPackageName() + ",action=" + intent.getAction());
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.RESTART_SDK, RestartReceiver.class, "receiveAsync", intent.getAction());

        SdkManager sdkManager = getSdkManager(context);

        if (ACTION_FORCE_START.equals(intent.getAction())) {
            // A forced start is skipped when the stored started flag is already true; otherwise
            // the stored debug flag is passed to startSdk.
            if (!sdkManager.isSdkStarted()) {
                tracer.trace("Starting SDK via server");
                startSdk(context, sdkManager.isInDebugMode());
            }
        } else if (ACTION_FORCE_STOP.equals(intent.getAction())) {
            if (sdkManager.isSdkStarted()) {
                tracer.trace("Stopping SDK via server");
                stopSdk(context);
            }
        } else {
            // Any other action, including a null one, starts the SDK without checking whether it
            // is already started.
            startSdk(context, sdkManager.isInDebugMode());
        }
    }

    void startSdk(Context context, boolean inDebugMode) {
        Sense360Internal.start(context, inDebugMode);
    }

    void stopSdk(Context context) {
        Sense360Internal.stop(context);
    }
}
