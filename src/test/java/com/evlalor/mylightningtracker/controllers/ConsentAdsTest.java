package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appodeal.ads.BannerView;
import com.evlalor.mylightningtracker.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.ConsentWebView;
import com.google.ads.consent.LinkTaps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The GDPR consent form and the banner ad of the main screen, and the settings screen's banner. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ConsentAdsTest {

    @Before
    public void noServer() {
        // Points the app's server at a loopback port. This keeps every test in this class away
        // from any outside server.
        System.setProperty("mylightningtracker.server", "http://127.0.0.1:9");
    }

    @After
    public void clearServer() {
        // Clearing the property after each test keeps it from leaking into other test classes run
        // in the same JVM.
        System.clearProperty("mylightningtracker.server");
    }

    private MainActivity launch(ConsentStatus stored) {
        // A null choice leaves the consent status unset, which is what makes the form appear. The
        // stored choice must be written before the activity is built.
        if (stored != null) {
            ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(stored);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The text of the main screen's banner placeholder, or null while no banner shows. */
    private static String banner(Activity activity) {
        return banner(activity, R.id.adViewAppodealMain);
    }

    private static String banner(Activity activity, int slot) {
        BannerView banner = activity.findViewById(slot);
        // This returns null unless the banner is VISIBLE. When it is visible, its first child is
        // taken to be a TextView.
        return banner.getVisibility() == View.VISIBLE ? ((TextView) banner.getChildAt(0)).getText().toString() : null;
    }

    @Test
    public void storedChoiceSkipsTheFormAndConfiguresTheBanner() {
        assertEquals("Ad (personalized)", banner(launch(ConsentStatus.PERSONALIZED)));
        // Both launches share one test, so the assertion below covers both activities: neither one
        // showed a dialog.
        assertEquals("Ad (non-personalized)", banner(launch(ConsentStatus.NON_PERSONALIZED)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownConsentShowsTheFormAndTheChoiceIsStoredAndConfiguresAds() {
        MainActivity main = launch(null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertNull(banner(main));

        // The positive button is the personalized choice. Idling the main looper runs the posted
        // work that stores the choice and shows the banner.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
        assertEquals("Ad (personalized)", banner(main));
    }

    @Test
    public void privacyLinkOpensConsentWebView() {
        MainActivity main = launch(null);
        // Tapping the form's first link should start ConsentWebView with the page URL in the
        // "consentURL" extra.
        LinkTaps.tapFirstLink((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ConsentWebView.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.developer.example/privacy?t=an-fr-15", opened.getStringExtra("consentURL"));
    }

    @Test
    public void settingsBannerShowsAgainWhenTheScreenReturnsToTheFront() {
        MainActivity main = launch(ConsentStatus.PERSONALIZED);
        shadowOf(main).clickMenuItem(R.id.settingsButton);
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals("Ad (personalized)", banner(settings.get(), R.id.adViewSettings));

        // e.g. "More settings" opened from its menu and closed again
        settings.pause().stop().restart().start().resume();
        assertEquals("Ad (personalized)", banner(settings.get(), R.id.adViewSettings));
    }
}
