// Stand-in for the Appodeal ad network SDK (com.appodeal.ads, not on Maven Central), with only what the
// app's AdManager calls. No network: a shown banner is a plain labelled placeholder put into the
// BannerView whose id was set with setBannerViewId.
package com.appodeal.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Appodeal {
    public static final int BANNER_VIEW = 64;

    private static int initializedAdTypes;
    private static boolean consent;
    private static int bannerViewId;
    private static boolean bannerShown;

    /**
     * The app key is ignored here; the real SDK uses it to identify the app to Appodeal.
     */
    public static void initialize(Activity activity, String appKey, int adTypes, boolean hasConsent) {
        initializedAdTypes |= adTypes;
        consent = hasConsent;
    }

    public static boolean isInitialized(int adType) {
        return (initializedAdTypes & adType) == adType;
    }

    public static void updateConsent(boolean hasConsent) {
        consent = hasConsent;
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    /** Loads a banner into the slot, still hidden. */
    public static void cache(Activity activity, int adTypes) {
        BannerView banner = bannerView(activity, adTypes);
        if (banner != null) {
            fill(banner);
        }
    }

    public static boolean show(Activity activity, int adTypes) {
        BannerView banner = bannerView(activity, adTypes);
        if (banner == null) {
            return false;
        }
        fill(banner);
        banner.setVisibility(View.VISIBLE);
        bannerShown = true;
        return true;
    }

    public static void hide(Activity activity, int adTypes) {
        BannerView banner = bannerView(activity, adTypes);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
        bannerShown = false;
    }

    /** Shows the banner again in a resumed activity if it was showing. */
    public static void onResume(Activity activity, int adTypes) {
        if (bannerShown) {
            show(activity, adTypes);
        }
    }

    private static BannerView bannerView(Activity activity, int adTypes) {
        if ((adTypes & BANNER_VIEW) == 0 || !isInitialized(BANNER_VIEW)) {
            return null;
        }
        View view = activity.findViewById(bannerViewId);
        return view instanceof BannerView ? (BannerView) view : null;
    }

    private static void fill(BannerView banner) {
        TextView placeholder;
        if (banner.getChildCount() == 0) {
            placeholder = new TextView(banner.getContext());
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            banner.addView(placeholder);
        } else {
            placeholder = (TextView) banner.getChildAt(0);
        }
        placeholder.setText(consent ? "Ad (personalized)" : "Ad (non-personalized)");
    }
}
