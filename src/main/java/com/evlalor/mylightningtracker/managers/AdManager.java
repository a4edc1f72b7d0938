package com.evlalor.mylightningtracker.managers;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.evlalor.mylightningtracker.R;

import java.lang.ref.WeakReference;

/**
 * Banner ads through the Appodeal network. A screen hands over its ad container and the id of the
 * banner slot inside it; the banner is shown there once the network is initialized with the user's
 * consent choice (personalized or not), and hidden while the screen is paused.
 */
public class AdManager {
    /** Banner slot of the settings screen. */
    public static final int AD_SETTINGS = R.id.adViewSettings;

    /** The app's key with the ad network (the real key is not in the project). */
    private static final String APP_KEY = "appodeal-app-key";

    /**
     * Replaced, with its initialized and paused state, when getInstance sees another application
     * context.
     */
    private static AdManager instance;

    private final Context appContext;
    /**
     * Held weakly so a closed screen can be collected; loadAds then does nothing.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean initialized;
    private boolean paused;

    private AdManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application. */
    public static synchronized AdManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AdManager(appContext);
        }
        return instance;
    }

    public void setPersonalized(boolean personalized, Activity activity) {
        Appodeal.updateConsent(personalized);
    }

    /** Shows the banner in the slot viewId inside container (once the network is initialized). */
    public void showBanner(RelativeLayout container, Activity activity, int viewId) {
        // The activity is remembered even when the slot is missing below.
        currentActivity = new WeakReference<>(activity);
        // A container without the slot leaves the banner slot as it was.
        if (container.findViewById(viewId) == null) {
            return;
        }
        Appodeal.setBannerViewId(viewId);
        // Before initialize only the slot is recorded; initialize then shows the banner.
        if (initialized && !paused) {
            Appodeal.show(activity, Appodeal.BANNER_VIEW);
        }
    }

    public void showAds(RelativeLayout container, Activity activity, int placement) {
        showBanner(container, activity, placement);
    }

    /** Starts the ad network with the consent choice, once, and shows the banner set up so far. */
    public void initialize(Activity activity, boolean personalized) {
        // The network starts once; later consent changes go through reinitialize or updateConsent.
        if (!initialized) {
            Appodeal.initialize(activity, APP_KEY, Appodeal.BANNER_VIEW, personalized);
            initialized = true;
        }
        // While paused, showing waits for resume.
        if (!paused) {
            Appodeal.show(activity, Appodeal.BANNER_VIEW);
        }
    }

    /** Starts the ad network again after the consent choice changed. */
    public void reinitialize(Activity activity, boolean personalized) {
        // Unlike initialize, this starts the network again every time it is called.
        Appodeal.initialize(activity, APP_KEY, Appodeal.BANNER_VIEW, personalized);
        initialized = true;
        if (!paused) {
            Appodeal.show(activity, Appodeal.BANNER_VIEW);
        }
    }

    public void onPersonalizedConsent() {
        Appodeal.updateConsent(true);
    }

    public void onNonPersonalizedConsent() {
        Appodeal.updateConsent(false);
    }

    /** Loads a new banner into the slot of the screen. */
    public void refresh(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        if (initialized && !paused) {
            // Loading before showing puts a new banner in place of the current one.
            Appodeal.cache(activity, Appodeal.BANNER_VIEW);
            Appodeal.show(activity, Appodeal.BANNER_VIEW);
        }
    }

    /** A screen with ads comes to the front. */
    public void start(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // This clears paused but does not show the banner; resume does.
        paused = false;
        if (initialized) {
            Appodeal.onResume(activity, Appodeal.BANNER_VIEW);
        }
    }

    /** Loads a banner for the screen last handed over, ready to be shown. */
    public void loadAds() {
        Activity activity = currentActivity.get();
        if (initialized && activity != null) {
            Appodeal.cache(activity, Appodeal.BANNER_VIEW);
        }
    }

    public void pause(Activity activity) {
        // Set even before initialize, so an initialize while paused shows nothing until resume.
        paused = true;
        Appodeal.hide(activity, Appodeal.BANNER_VIEW);
    }

    /** Shows the banner again in the slot last handed over: pause hid it. */
    public void resume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        paused = false;
        if (initialized) {
            Appodeal.show(activity, Appodeal.BANNER_VIEW);
        }
    }
}
