/*
 * Keeps a count of notification refreshes in the default SharedPreferences and compares it with a
 * maxRefreshes limit read from the NOTIFICATION general config. NotificationRefresherTask calls
 * exhaustedRefreshes before it sends and incrementCurrentRefreshes after. restartRefreshCounter
 * sets the count back to zero. The count persists across runs of the task.
 */
package com.talvato.android.quinoa.lib.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

public class NotificationRefresherController {

    @VisibleForTesting
    static final String CURRENT_REFRESHES_KEY = "current_notification_refreshes";

    @VisibleForTesting
    static final int DEFAULT_MAX_REFRESHES = 0;
    @VisibleForTesting
    static final int DEFAULT_REFRESH_INTERVAL_HOURS = -1;

    private static final String TAG = NotificationRefresherController.class.getSimpleName();
    private static final Tracer TRACER = new Tracer(TAG);

    private QuinoaContext quinoaContext;
    private ConfigProvider configProvider;

    public NotificationRefresherController(@NonNull QuinoaContext quinoaContext, @NonNull ConfigProvider configProvider) {
        this.quinoaContext = quinoaContext;
        this.configProvider = configProvider;
    }

    private int getCurrentRefreshes() {
        return quinoaContext.getDefaultSharedPreferences().getInt(CURRENT_REFRESHES_KEY, 0);
    }

    private int getMaxRefreshes() {
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "maxRefreshes", DEFAULT_MAX_REFRESHES);
    }

    private void setCurrentRefreshes(int refreshes) {
        quinoaContext.getDefaultSharedPreferences().edit().putInt(CURRENT_REFRESHES_KEY, refreshes).apply();
    }

    @VisibleForTesting
    boolean exhaustedRefreshes() {
        // Example: with maxRefreshes 3, counts 0, 1 and 2 pass; at 3 this returns true and stays
        // true until the counter is restarted or the limit is raised.
        return getCurrentRefreshes() >= getMaxRefreshes();
    }

    @VisibleForTesting
    void incrementCurrentRefreshes() {
        // Reads the stored count and then writes count + 1; the write is applied asynchronously.
        setCurrentRefreshes(getCurrentRefreshes() + 1);
    }

    @VisibleForTesting
    void restartRefreshCounter() {
        TRACER.trace("Restarting counter.");
        setCurrentRefreshes(0);
    }
}
