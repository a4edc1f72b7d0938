package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.managers.LocationHelper;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;
import com.evlalor.mylightningtracker.models.SavedLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The notification radius and location screen, the place search and the more-settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsScreensTest.PlaceGeocoder.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default locale is saved here so restore() can undo automaticUnitsFollowTheCountry.
     */
    private final Locale defaultLocale = Locale.getDefault();

    /** The platform Geocoder, answering place-name lookups with the places a test gives it. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * This list is static and outlives a test. Only changeLocationSavesTheGeocodedPlace fills
         * it.
         */
        static List<Address> places = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the place search use it.
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            // Every lookup is answered at once on the caller's thread with the stored list,
            // whatever the name or maxResults.
            listener.onGeocode(places);
        }
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("mylightningtracker.server", "http://127.0.0.1:9");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // LocationHelper keeps the last fix in a static field; earlier tests may have fed one.
        Field fix = LocationHelper.class.getDeclaredField("currentLocation");
        fix.setAccessible(true);
        fix.set(null, null);
        // This is called after the reset, so it starts from no stored fix.
        LocationHelper.getLocation(app);
    }

    @After
    public void restore() {
        Locale.setDefault(defaultLocale);
        System.clearProperty("mylightningtracker.server");
    }

    private void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The screens read the last known fix as they open, so deviceAt must come before open().
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The device is registered for notifications (it has a token from the server). */
    private void registered() {
        // commit() writes synchronously, so a screen opened next already sees the token.
        app.getSharedPreferences("notification_settings", Context.MODE_PRIVATE).edit().putString("token", "t-1").commit();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void slide(Activity settings, int progress) {
        ((SeekBar) settings.findViewById(R.id.seekBar)).setProgress(progress);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    @Test
    public void radiusBarPreviewsTheRadiusInKm() {
        SettingsPreferences.setUnits(app, "km");
        deviceAt(47.6, -122.3);
        registered();
        SettingsActivity settings = open(SettingsActivity.class);

        assertEquals("0 km", text(settings, R.id.lowestValue));
        // The bar spans 0 to 320 km, and a stored radius of none shows 60 km. Progress 50 is half
        // the bar, 160 km, which is 160000 m on the circle.
        assertEquals("320 km", text(settings, R.id.highestValue));
        assertTrue(text(settings, R.id.mainTextView).contains("within 60 km of your current location"));

        slide(settings, 50);
        assertTrue(text(settings, R.id.mainTextView).contains("within 160 km"));
        assertEquals(160000, map(settings).getCircles().get(0).getRadius(), 0.1);
    }

    @Test
    public void milesSnapTo200OnlyAtTheTopOfTheBar() {
        SettingsPreferences.setUnits(app, "mi");
        deviceAt(47.6, -122.3);
        registered();
        SettingsActivity settings = open(SettingsActivity.class);

        assertEquals("0 mi", text(settings, R.id.lowestValue));
        assertEquals("200 mi", text(settings, R.id.highestValue));
        // 60 km is about 37 miles. Progress 99 is 0.99 × 320 km = 316.8 km ≈ 197 miles. Only
        // progress 100 shows 200, not 199.
        assertTrue(text(settings, R.id.mainTextView).contains("within 37 miles"));
        slide(settings, 99);
        assertTrue(text(settings, R.id.mainTextView).contains("within 197 miles"));
        slide(settings, 100);
        assertTrue(text(settings, R.id.mainTextView).contains("within 200 miles"));
    }

    @Test
    public void automaticUnitsFollowTheCountry() {
        // With no units stored, a UK locale gives miles and a German locale gives km.
        Locale.setDefault(Locale.UK);
        assertEquals("200 mi", text(open(SettingsActivity.class), R.id.highestValue));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("320 km", text(open(SettingsActivity.class), R.id.highestValue));
    }

    @Test
    public void unknownLocationOrNoRegistrationDisablesTheBar() {
        // The first open has no fix, giving the location-unknown text. The second has a fix but no
        // token, giving the notifications-disabled text. The bar is disabled in both.
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals(app.getString(R.string.no_notifications_location_unknown), text(settings, R.id.mainTextView));
        assertFalse(settings.findViewById(R.id.seekBar).isEnabled());

        deviceAt(47.6, -122.3);
        settings = open(SettingsActivity.class);
        assertEquals(app.getString(R.string.no_notifications_disabled_notifications), text(settings, R.id.mainTextView));
        assertFalse(settings.findViewById(R.id.seekBar).isEnabled());
    }

    @Test
    public void locationDialogSwitchesBetweenCustomAndCurrentLocation() {
        SettingsPreferences.setUnits(app, "km");
        SettingsPreferences.setCustomLocation(app, new SavedLocation(39.74, -104.99, "Denver, CO, USA"));
        deviceAt(47.6, -122.3);
        registered();
        SettingsActivity settings = open(SettingsActivity.class);
        assertTrue(text(settings, R.id.mainTextView).contains("within 60 km of Denver."));

        settings.findViewById(R.id.mainTextView).performClick();
        // The neutral button opens the place search, while the positive button drops the custom
        // location and returns to the current one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChangeLocationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.mainTextView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SettingsPreferences.getCustomLocation(app));
        assertTrue(text(settings, R.id.mainTextView).contains("of your current location"));
    }

    @Test
    public void changeLocationSavesTheGeocodedPlace() {
        Address denver = new Address(Locale.US);
        denver.setAddressLine(0, "Denver, CO, USA");
        denver.setLatitude(39.74);
        denver.setLongitude(-104.99);
        PlaceGeocoder.places = Collections.singletonList(denver);
        ChangeLocationActivity change = open(ChangeLocationActivity.class);

        ((EditText) change.findViewById(R.id.placeName)).setText("Denver");
        change.findViewById(R.id.searchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SavedLocation saved = SettingsPreferences.getCustomLocation(app);
        assertEquals("Denver, CO, USA", saved.getName());
        assertEquals(39.74, saved.getLatitude(), 1e-9);
        assertEquals(-104.99, saved.getLongitude(), 1e-9);
        assertTrue(change.isFinishing());
    }

    @Test
    public void radiusIsSavedByTheCloseButtonAndByTheBackKey() {
        SettingsActivity settings = open(SettingsActivity.class);
        slide(settings, 50);
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        // The close button is found as the toolbar child whose drawable is the navigation icon.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton
                    && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon()) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Progress 50 saves 160000 m. Progress 25 further down saves 80000 m, and there the back
        // key's down event alone is enough.
        assertEquals(160000, SettingsPreferences.getNotificationRadius(app));
        assertTrue(settings.isFinishing());

        settings = open(SettingsActivity.class);
        slide(settings, 25);
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(80000, SettingsPreferences.getNotificationRadius(app));
    }

    @Test
    public void moreSettingsChangeIsAppliedByTheMainMap() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(main.get()).getMapType());

        shadowOf(main.get()).clickMenuItem(R.id.settingsButton);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // The main screen is stopped while the more-settings screen changes the style, then
        // restarted so it applies the change.
        main.pause().stop();
        open(MoreSettingsActivity.class).findViewById(R.id.mapStyleHybrid).performClick();
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(main.get()).getMapType());
    }

    @Test
    public void boundsAroundReachesOneRadiusFromTheCentreOnEachSide() {
        LatLng centre = new LatLng(40, -105);
        LatLngBounds bounds = Robolectric.buildActivity(SettingsActivity.class).get().boundsAround(centre, 60000);

        // The tolerance is 600 m, 1% of the radius. North and south edges are checked along the
        // centre's longitude, and only the east edge across.
        assertEquals(60000, SphericalUtil.computeDistanceBetween(centre, new LatLng(bounds.northeast.latitude, centre.longitude)), 600);
        assertEquals(60000, SphericalUtil.computeDistanceBetween(centre, new LatLng(bounds.southwest.latitude, centre.longitude)), 600);
        assertEquals(60000, SphericalUtil.computeDistanceBetween(centre, new LatLng(centre.latitude, bounds.northeast.longitude)), 600);
    }
}
