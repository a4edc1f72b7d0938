/*
 * Handles the broadcasts sent by the foreground notification, choosing a handler by the intent
 * action, which must be one of the ForegroundNotificationType names. Each broadcast first closes
 * the notification drawer. A click relaunches the activity intent carried in the extras, after
 * checking that it resolves to this app and stripping its URI grant flags. A dismissal only logs,
 * and "more info" opens either a named activity class or DataOptOutWebViewActivity with a url.
 * Each successful path logs a no-location event through generalEventLogger() and copies any
 * "run_id" extra into the event details.
 */
package com.talvato.android.quinoa.lib.visit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvato.android.quinoa.lib.BaseReceiver;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * This receiver picks up the "clicked", "cancelled" and "more info" intents of the
 * foreground notification, and logs them as events.
 */
public class ForegroundNotificationEventReceiver extends BaseReceiver {

    /**
     * The toString values of these constants are the intent actions that receive compares against,
     * so renaming a constant changes the action string that senders must use.
     */
    public enum ForegroundNotificationType {
        CLICK,
        DELETE,
        MORE_INFO
    }

    /**
     * Extra keys shared with the code that builds the notification intents; MORE_INFO_URL_KEY is
     * also read back by DataOptOutWebViewActivity.
     */
    static final String FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY = "foreground_notification_click_intent_key";
    static final String MORE_INFO_URL_KEY = "url";
    static final String MORE_INFO_ACTIVITY_KEY = "activity";

    private static final String LAUNCH_INTENT_KEY = "launch_intent";
    private static final String TAG = ForegroundNotificationEventReceiver.class.getSimpleName();
    private static final Tracer TRACER = new Tracer(TAG);

    public ForegroundNotificationEventReceiver() {
        super(ForegroundNotificationEventReceiver.class.getSimpleName());
    }

    /**
     * Copies run_id only when that key is present, so events from intents without it carry no
     * run_id entry at all.
     */
    private void addRunIdToEventDetailValues(Map<String, String> eventDetailValues,
                                             Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().containsKey("run_id")) {
            eventDetailValues.put("run_id", intent.getExtras().getString("run_id"));
        }
    }

    private void logForegroundNotificationClickEventWithIntent(EventTypes eventTypes,
                                                               String method,
                                                               Intent foregroundClickNotificationIntent,
                                                               Intent foregroundActivityLaunchIntent) {
        Map<String, String> eventDetailValues = new HashMap<>();
        addRunIdToEventDetailValues(eventDetailValues, foregroundClickNotificationIntent);

        // The launch intent may be implicit; only an explicit component adds its class name to the
        // event details.
        if (foregroundActivityLaunchIntent.getComponent() != null) {
            eventDetailValues.put(LAUNCH_INTENT_KEY, foregroundActivityLaunchIntent.getComponent().getClassName());
        }

        generalEventLogger().logNoLoc(eventTypes,
                ForegroundNotificationEventReceiver.class,
                method,
                eventDetailValues);
    }

    private void logForegroundNotificationMoreInfoClickEventWithActivity(EventTypes eventTypes,
                                                                         String method,
                                                                         Intent foregroundMoreInfoNotificationClickIntent,
                                                                         String activityClassName) {
        Map<String, String> eventDetailValues = new HashMap<>();
        addRunIdToEventDetailValues(eventDetailValues, foregroundMoreInfoNotificationClickIntent);
        eventDetailValues.put(MORE_INFO_ACTIVITY_KEY, activityClassName);

        generalEventLogger().logNoLoc(eventTypes,
                ForegroundNotificationEventReceiver.class,
                method,
                eventDetailValues);
    }

    private void logForegroundNotificationMoreInfoClickEventWithUrl(EventTypes eventTypes,
                                                                    String method,
                                                                    Intent foregroundMoreInfoNotificationClickIntent,
                                                                    String url) {
        Map<String, String> eventDetailValues = new HashMap<>();
        addRunIdToEventDetailValues(eventDetailValues, foregroundMoreInfoNotificationClickIntent);
        eventDetailValues.put(MORE_INFO_URL_KEY, url);

        generalEventLogger().logNoLoc(eventTypes,
                ForegroundNotificationEventReceiver.class,
                method,
                eventDetailValues);
    }

    /**
     * Starts a new {@link Activity} based on a passed in {@link Class} name, or opens the passed in
     * url in {@link DataOptOutWebViewActivity}. If the {@link Intent} doesn't have those extra
     * values, it logs an error.
      */
    private void onMoreInfoClicked(Context context, Intent intent) {

        // Stays null unless a usable activity or url extra is found.
        Intent launchIntent = null;

        // The activity extra is checked first, so an intent that carries both an activity and a
        // url opens the activity and ignores the url.
        if (intent.getExtras() != null && intent.getExtras().containsKey(MORE_INFO_ACTIVITY_KEY)) {
            String moreInfoActivityClassName = intent.getExtras().getString(MORE_INFO_ACTIVITY_KEY);
            if (moreInfoActivityClassName != null) {
                try {
                    // A missing class or a failed link leaves launchIntent null, so nothing is
                    // started and only an error is traced.
                    Class<?> moreInfoActivityClass = Class.forName(moreInfoActivityClassName);
                    // The launched activity receives the MORE_INFO action string as its intent
                    // action.
                    launchIntent = new Intent(context, moreInfoActivityClass)
                            .setAction(ForegroundNotificationType.MORE_INFO.toString());

                    logForegroundNotificationMoreInfoClickEventWithActivity(EventTypes.VD_FOREGROUND_NOTIFICATION_MORE_INFO,
                            "onMoreInfoClicked",
                            intent,
                            moreInfoActivityClassName);

                } catch (ClassNotFoundException | LinkageError exception) {
                    TRACER.traceError(new RuntimeException("Cannot find Class for custom More Info Activity"));
                }
            } else {
                TRACER.traceError(new RuntimeException("Cannot find Class for custom More Info Activity"));
            }
        } else if (intent.getExtras() != null && intent.getExtras().containsKey(MORE_INFO_URL_KEY)) {
            // Both the logged event and the forwarded extra use the url exactly as stored, with no
            // check of its content.
            launchIntent = new Intent(context, DataOptOutWebViewActivity.class);
            String url = intent.getExtras().getString(MORE_INFO_URL_KEY);
            logForegroundNotificationMoreInfoClickEventWithUrl(EventTypes.VD_FOREGROUND_NOTIFICATION_MORE_INFO,
                    "onMoreInfoClicked",
                    intent,
                    url);
            launchIntent.putExtra(MORE_INFO_URL_KEY, url);
        } else {
            TRACER.traceError(new RuntimeException("onMoreInfoClicked: no extra url with key \"" + MORE_INFO_URL_KEY + "\"."));
        }

        if (launchIntent != null) {
            // Starting an activity from a receiver's non-activity context requires NEW_TASK;
            // CLEAR_TASK also clears any existing task for that activity before it starts.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launchIntent);
        }
    }

    private void onNotificationCancelled(Intent intent) {
        Map<String, String> eventDetailValues = new HashMap<>();
        addRunIdToEventDetailValues(eventDetailValues, intent);

        generalEventLogger().logNoLoc(EventTypes.VD_FOREGROUND_NOTIFICATION_CANCEL,
                ForegroundNotificationEventReceiver.class,
                "onNotificationCancelled",
                eventDetailValues);
    }

    private void onNotificationClicked(Context context, Intent intent) {
        // Missing extras or a missing key is traced as an error, and nothing is launched.
        if (intent.getExtras() == null || !intent.getExtras().containsKey(FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY)) {
            TRACER.traceError(new RuntimeException("onNotificationClicked: no extra intent with key \"" + FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY + "\"."));
            return;
        }

        Intent launchIntent = intent.getExtras().getParcelable(FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY);
        // resolvesToOwnPackage rejects an intent that no activity handles or whose resolved
        // activity belongs to another package, so only this app's activities are started from a
        // notification click.
        if (launchIntent == null || !resolvesToOwnPackage(context, launchIntent)) {
            TRACER.traceError(new RuntimeException("onNotificationClicked: extra intent with key \"" + FOREGROUND_NOTIFICATION_CLICK_INTENT_KEY + "\" does not resolve to an activity of this application."));
            return;
        }
        // Clears only the four URI grant flags and keeps the rest, so the started activity gets no
        // URI permissions from the parcelled intent; for example, NEW_TASK|GRANT_READ becomes just
        // NEW_TASK.
        launchIntent.setFlags(launchIntent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        // The click is logged before startActivity, so it is recorded even if starting the
        // activity throws.
        logForegroundNotificationClickEventWithIntent(EventTypes.VD_FOREGROUND_NOTIFICATION_CLICK,
                "onNotificationClicked",
                intent,
                launchIntent);
        context.startActivity(launchIntent);
    }

    private boolean resolvesToOwnPackage(Context context, Intent launchIntent) {
        // resolveActivity returns null when no activity matches; otherwise the resolved
        // component's package name is compared with this context's package.
        ComponentName component = launchIntent.resolveActivity(context.getPackageManager());
        return component != null && context.getPackageName().equals(component.getPackageName());
    }

    /**
     * Overriding this package-private accessor replaces the logger used by every handler in this
     * receiver.
     */
    @SuppressWarnings("WeakerAccess")
    GeneralEventLogger generalEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    /**
     * Called when the foreground notification is clicked, cancelled, or its more info action is used.
     */
    @Override
    public void receive(Context context, Intent intent) {
        //code for closing the notification drawer
        Intent closeNotificationOverlayIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Sent before the action is checked, so the drawer closes for every broadcast, including
        // ones with an unknown action.
        context.sendBroadcast(closeNotificationOverlayIntent);

        // Each comparison calls equals on the constant's string, so a null action falls through to
        // the unknown-action error instead of throwing.
        if (ForegroundNotificationType.CLICK.toString().equals(intent.getAction())) {
            onNotificationClicked(context, intent);
        } else if (ForegroundNotificationType.DELETE.toString().equals(intent.getAction())) {
            onNotificationCancelled(intent);
        } else if (ForegroundNotificationType.MORE_INFO.toString().equals(intent.getAction())) {
            onMoreInfoClicked(context, intent);
        } else {
            TRACER.traceError(new RuntimeException("Unknown intent action passed in."));
        }
    }
}
