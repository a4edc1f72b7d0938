package com.talvato.android.quinoa.lib.notifications;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.ConfigurationInvalidException;

/**
 * Persists a single notification in a Quinoa Context store.
 *
 * When a notification is saved it is first checked by the {@link QuinoaNotificationValidator}. A valid notification
 * is then saved into the store ready to be picked up when it is required to send a notification.
 *
 * If the notification is deemed invalid then the notification store is cleared
 */
public class QuinoaNotificationManager {

    private static final Tracer TRACER = new Tracer("QuinoaNotificationManager");

    /**
     * Id saved when the notification's id is null or empty.
     */
    private static final String DEFAULT_NOTIFICATION_ID = "SenseNA";

    // Keys for storage and retrieval
    static final String NOTIFICATION_STORE = "QuinoaNotification";

    static final String NOTIFICATION_ID_KEY = "notification_id";
    static final String NOTIFICATION_TITLE_KEY = "notification_title";
    static final String NOTIFICATION_TEXT_KEY = "notification_text";
    static final String NOTIFICATION_TICKER_KEY = "notification_ticker";
    static final String NOTIFICATION_URL_KEY = "notification_url";
    static final String NOTIFICATION_INTERVAL_KEY = "notification_interval";
    static final String NOTIFICATION_REDIRECT_HANDLER = "notification_redirect_handler";

    private QuinoaNotificationValidator quinoaNotificationValidator;
    private SharedPreferences preferences;

    public QuinoaNotificationManager(QuinoaContext quinoaContext,
                                     QuinoaNotificationValidator quinoaNotificationValidator) {
        preferences = quinoaContext.getSharedPreferences(NOTIFICATION_STORE);
        this.quinoaNotificationValidator = quinoaNotificationValidator;
    }

    /**
     * Remove all values from the preferences store as an invalid notification has been received
     */
    private void deleteNotification() {
        // Clears every key in this store, so a later loadNotification returns null strings and the
        // 900 second interval.
        preferences.edit().clear().apply();
    }

    /**
     * Save the notification into the preferences store
     *
     * @param notification notification to save
     */
    private void saveToStorage(QuinoaNotification notification) {
        // A null interval is saved as 900 seconds (15 minutes), the same default loadNotification
        // uses.
        preferences.edit()
                   .putString(NOTIFICATION_ID_KEY,
                              TextUtils.isEmpty(notification.getId()) ? DEFAULT_NOTIFICATION_ID : notification.getId())
                   .putString(NOTIFICATION_TITLE_KEY, notification.getTitle())
                   .putString(NOTIFICATION_TEXT_KEY, notification.getText())
                   .putString(NOTIFICATION_TICKER_KEY, notification.getTicker())
                   .putString(NOTIFICATION_URL_KEY, notification.getUrl())
                   .putLong(NOTIFICATION_INTERVAL_KEY, notification.getInterval() == null
                                                       ? BuildConfig.DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_SECS
                                                       : notification.getInterval())
                .putString(NOTIFICATION_REDIRECT_HANDLER, notification.getRedirectHandler())
                   .apply();
    }

    /**
     * Returns the caller's default only when no interval has been saved.
     */
    public long getInterval(long defaultIntervalSeconds) {
        return preferences.getLong(NOTIFICATION_INTERVAL_KEY, defaultIntervalSeconds);
    }

    /**
     * Never returns null. With nothing stored, every string field is null, so check the result
     * with the validator before showing it.
     */
    public QuinoaNotification loadNotification() {
        String id = preferences.getString(NOTIFICATION_ID_KEY, null);
        String title = preferences.getString(NOTIFICATION_TITLE_KEY, null);
        String text = preferences.getString(NOTIFICATION_TEXT_KEY, null);
        String ticker = preferences.getString(NOTIFICATION_TICKER_KEY, null);
        String url = preferences.getString(NOTIFICATION_URL_KEY, null);
        long interval = getInterval(BuildConfig.DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_SECS);
        String redirectHandler = preferences.getString(NOTIFICATION_REDIRECT_HANDLER, null);
        return new QuinoaNotification(id, title, text, ticker, url, interval, redirectHandler);
    }

    /**
     * Validate the single notification passed to the method and persist it if it is valid, otherwise delete from
     * the preferences store
     *
     * @param quinoaNotification notification to validate and save
     */
    public void saveNotification(QuinoaNotification quinoaNotification) {
        // isValid rejects null, so a null notification also takes the else branch.
        if (quinoaNotificationValidator.isValid(quinoaNotification)) {
            saveToStorage(quinoaNotification);
        } else {
            // A null notification clears the store without tracing an error. Only a non-null
            // invalid one is reported.
            if (quinoaNotification != null) {
                TRACER.traceError(new ConfigurationInvalidException("Notification is invalid"));
            }
            deleteNotification();
        }
    }
}
