/*
 * Handles dismissal of a notification by broadcasting the cancel action to the app's own package
 * and then storing an ACTION_CANCELED event.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.Tracer;

/**
 * Receiver executed on notification dismissal
 */
public class CancelNotificationReceiver extends BaseNotificationReceiver {

    private static final Tracer TRACER = new Tracer("CancelNotificationReceiver");

    public CancelNotificationReceiver() {
        super("CancelNotificationReceiver");
    }

    @Override
    public void receiveAsync(Context context, Intent intent) {
        TRACER.trace("Notification cancelled");
        notifyClients(context, new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CANCELED"));
        // getStringExtra yields null if the dismissing intent carries no notification id, and that
        // null is what saveEvent receives.
        saveEvent(getQuinoaContext(context), intent.getStringExtra(NotificationSender.EXTRA_NOTIFICATION_ID), QuinoaNotificationEventType.ACTION_CANCELED.getActionId());
    }
}
