package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;

/**
 * Broadcast receiver used by Third party library to notify Quinoa that a notification has been clicked through
 * <p/>
 * When caught, a new notification event is saved in Quinoa's context
 */
public class ThirdPartyClickNotificationReceiver extends BaseNotificationReceiver {

    private static final Tracer TRACER = new Tracer("ThirdPartyClickNotificationReceiver");

    public ThirdPartyClickNotificationReceiver() {
        super("ThirdPartyClickNotificationReceiver");
    }


    @Override
    public void receiveAsync(Context context, Intent intent) {

        TRACER.trace("Third Party Notification clicked");

        // Extract details from the intent
        String notificationId = intent.getStringExtra(NotificationSender.EXTRA_NOTIFICATION_ID);

        // Every click through this receiver is recorded as ACTION_CLICKED, action id 2.
        int actionId = QuinoaNotificationEventType.ACTION_CLICKED.getActionId();

        // Store event in local saved storage
        QuinoaContext quinoaContext = getQuinoaContext(context);

        // The event is saved from receiveAsync with no check of the notification id.
        saveEvent(quinoaContext, notificationId, actionId);

    }
}
