package com.evlalor.mylightningtracker.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evlalor.mylightningtracker.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lightning alerts as system notifications: init creates their channel, update posts the newest
 * alert the server reported unless it was posted already.
 */
public class NotificationHelper2 {
    /**
     * Channel id shared by init and every alert; changing it makes a new channel and leaves the
     * old one under the app's settings.
     */
    private static final String CHANNEL_ID = "lightning_alerts";
    private static final int ALERT_ID = 1;

    /**
     * Epoch seconds of the last alert posted; 0 means none. Kept only in memory, so after the
     * process restarts the newest alert is posted again.
     */
    private static long postedAlertTime;

    public static void init(final Context context) {
        // Channels exist only from Android O; below that the builder's channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.lightning_alerts), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Synchronized so two refreshes cannot both pass the check below and post the same alert
     * twice.
     */
    public static synchronized void update(final Context context) {
        final long alertTime = RefreshStatus.getAlertTime();
        // A reported time of 0 (no alert) never passes, because postedAlertTime starts at 0.
        if (alertTime <= postedAlertTime) {
            return;
        }

        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent the notification has no tap action. FLAG_IMMUTABLE exists only
        // from M, so older versions get 0.
        final PendingIntent contentIntent = launch == null ? null : PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        // alertTime is in epoch seconds and Date wants milliseconds: 1700000000 becomes
        // 1700000000000.
        final String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(alertTime * 1000));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(R.string.lightning_alert))
                .setContentText(String.format(context.getString(R.string.lightning_alert_text), time))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ALERT_ID, builder.build());
        // Recorded only after notify returns, so a throwing notify leaves the alert to be posted
        // on the next update.
        postedAlertTime = alertTime;
    }
}
