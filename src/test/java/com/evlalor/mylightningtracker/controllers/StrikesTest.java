package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.managers.ConsentManager;
import com.evlalor.mylightningtracker.managers.DataRefreshManager;
import com.evlalor.mylightningtracker.managers.LightningServer;
import com.evlalor.mylightningtracker.managers.LocationHelper;
import com.evlalor.mylightningtracker.managers.NotificationSettings;
import com.evlalor.mylightningtracker.managers.RefreshStatus;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;
import com.evlalor.mylightningtracker.models.LightningStrike;
import com.evlalor.mylightningtracker.models.SavedLocation;
import com.evlalor.mylightningtracker.models.StrikeClusterItem;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.LightningBackend;
import standin.StandInServer;

/**
 * The map screen's strikes and alerts with the lightning server stand-in
 * running in-process: MainActivity as Android runs it, the device at D.
 */
@RunWith(RobolectricTestRunner.class)
public class StrikesTest {
    /**
     * Every strike() offset and worked distance below is measured from this point, so changing it
     * changes the expected positions and the 6.9 mi.
     */
    private static final LatLng D = new LatLng(35.4676, -97.5164);

    private Application app;
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Port 0 takes any free port. serverDown() reads the port back from url() to restart at
        // the same address.
        server = StandInServer.start(0);
        // The app reads its base address from this property, so it has to be set before any
        // activity is built.
        System.setProperty("mylightningtracker.server", server.url());
        // the user chose ads earlier, so no consent form covers the map
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // as in a fresh process: the screens of earlier tests are gone, nothing is loaded
        ((Set<?>) field(ConsentManager.class, null, "listeners")).clear();
        final Field fix = LocationHelper.class.getDeclaredField("currentLocation");
        fix.setAccessible(true);
        fix.set(null, null);
        DataRefreshManager.loaded = false;
        RefreshStatus.setNeedsRefresh(false);
        // 0 is the value refreshUntilNotificationConsidered() waits for, so no test starts with a
        // notification time pending.
        RefreshStatus.setNotificationTime(0);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            // Pausing drops the refresh timer (see the refresh test), so no tick runs after the
            // screen is gone.
            controller.pause().stop().destroy();
        }
        // requests still queued end before the server does, so none reaches the next test
        final CountDownLatch done = new CountDownLatch(1);
        LightningServer.execute(done::countDown);
        // The await result is ignored: after 15 s the server is stopped anyway.
        done.await(15, TimeUnit.SECONDS);
        server.stop();
        System.clearProperty("mylightningtracker.server");
    }

    // ---- helpers

    private static Object field(final Class<?> type, final Object owner, final String name) {
        // A null owner reads a static field, as for ConsentManager.listeners. A renamed field
        // fails the test as an AssertionError.
        try {
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (final ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Location location(final LatLng at) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed time are set to now, because Android treats a
        // Location without them as incomplete.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A fix from the device's GPS, 10 s after the one before (LocationHelper's update interval). */
    private void feed(final LatLng at) {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(at));
        // Idles so the fix has been handled before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** A strike at D + (dLat, dLon), minutesAgo old. */
    private LatLng strike(final double dLat, final double dLon, final double minutesAgo) {
        final LatLng at = new LatLng(D.latitude + dLat, D.longitude + dLon);
        // minutesAgo is converted to milliseconds before now: 1.5 becomes 90000 ms, and 0 is a
        // strike at this instant.
        server.lightning().addStrike(at.latitude, at.longitude, System.currentTimeMillis() - Math.round(minutesAgo * 60000));
        return at;
    }

    private static void idleUntil(final BooleanSupplier condition) throws InterruptedException {
        idleUntil(15000, condition);
    }

    private static void idleUntil(final long millis, final BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time, because the server and the loads run
        // on real threads.
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            // The sleep gives those threads time to answer between idles.
            Thread.sleep(5);
        }
    }

    /** Lets background work and the cluster renderer finish. */
    private static void settle() throws InterruptedException {
        // Takes a fixed 15 × 50 ms = 750 ms of looper time and at least 300 ms of real time. It
        // checks nothing, so it cannot time out.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Launches the map screen at D and waits for the first load. */
    private void launch() throws Exception {
        // A fix before setup, so one is known when the screen starts.
        feed(D);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // And one after setup, which reaches the listeners the screen registered during setup.
        feed(D);
        // The progress bar goes away only after a load succeeds. After a failure it stays visible
        // (see the refresh test).
        idleUntil(() -> activity.findViewById(R.id.progress_bar_loading).getVisibility() == View.GONE);
        settle();
    }

    private void refresh(final BooleanSupplier until) throws Exception {
        // Triggers a refresh at once instead of waiting for the next 10 s tick.
        DataRefreshManager.refresh(activity);
        idleUntil(until);
        settle();
    }

    @SuppressWarnings("unchecked")
    private ClusterManager<StrikeClusterItem> clusterManager() {
        return (ClusterManager<StrikeClusterItem>) field(MainActivity.class, activity, "clusterManager");
    }

    /** Where the strikes are that the cluster manager holds. */
    private Set<LatLng> items() {
        // A set, so strikes at the same position count once.
        final Set<LatLng> positions = new HashSet<>();
        for (final StrikeClusterItem item : clusterManager().getAlgorithm().getItems()) {
            positions.add(item.getPosition());
        }
        return positions;
    }

    /** Where the strikes are that the screen keeps (its cache). */
    @SuppressWarnings("unchecked")
    private Set<LatLng> cached() {
        final Set<LatLng> positions = new HashSet<>();
        for (final LightningStrike strike : (Set<LightningStrike>) field(MainActivity.class, activity, "lightningStrikes")) {
            positions.add(new LatLng(strike.getLocation().getLatitude(), strike.getLocation().getLongitude()));
        }
        return positions;
    }

    private Marker markerAt(final LatLng at) {
        for (final Marker marker : map.getMarkers()) {
            // Needs an exact match with no tolerance. A strike drawn inside a cluster has no
            // marker of its own, so the result is null.
            if (marker.getPosition().equals(at)) {
                return marker;
            }
        }
        return null;
    }

    /** The texts of the dialogs showing, one string. */
    private static String dialogs() {
        final StringBuilder texts = new StringBuilder();
        for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs() also lists dismissed dialogs.
            if (dialog.isShowing()) {
                texts(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts.toString();
    }

    private static void texts(final View view, final StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static int count(final String text, final String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the end still counts: "a,b,"
        // split on "," gives 3 pieces, which means 2 matches. quote() makes part match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private LightningBackend.Device device() {
        return server.lightning().device(NotificationSettings.getToken(app));
    }

    // ---- the refresh every 10 s

    /** Stops the server; returns a task that starts it again at the same address. */
    private AutoCloseable serverDown() {
        final int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();
        // Reassigns server so that tearDown stops the restarted one.
        return () -> server = StandInServer.start(port);
    }

    /** Whether the refresh logged that the strikes were not loaded. */
    private static boolean refreshFailureLogged() {
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("DataRefreshManager")) {
            if (item.msg.startsWith("Strikes not loaded")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refreshFailureIsLoggedThenATickLoadsEvery10sUntilPaused() throws Exception {
        // under this base address the stand-in answers every request with an error (404)
        System.setProperty("mylightningtracker.server", server.url() + "/down");
        feed(D);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil(StrikesTest::refreshFailureLogged);
        settle();
        final View progress = activity.findViewById(R.id.progress_bar_loading);
        // A failed load leaves the progress bar showing and the map empty.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(clusterManager().getAlgorithm().getItems().isEmpty());

        // Restoring the good address lets the next tick succeed without relaunching.
        System.setProperty("mylightningtracker.server", server.url());
        final LatLng near = strike(0.1, 0, 1);
        final long start = System.currentTimeMillis();
        // a tick's clearing of the map can come after its answer (the stand-in answers in a few ms); the next tick loads again
        idleUntil(25000, () -> items().equals(Collections.singleton(near)));
        // More than 5 s has passed, so the strike came from a timer tick and not straight after
        // the failure.
        assertTrue(System.currentTimeMillis() - start > 5000);
        assertEquals(View.GONE, progress.getVisibility());

        controller.pause();
        assertNull(field(MainActivity.class, activity, "refreshTimer"));
    }

    // ---- strikes received

    @Test
    public void nearbyKeepsTheRadiusSquareOtherModesKeepAll() throws Exception {
        // 60 km radius: the square reaches (60000 + 10000) / 111111 = 0.63 degrees of latitude
        // each way, and at D's latitude 0.63 / cos(35.47) = 0.77 degrees of longitude
        final LatLng inside = strike(0.1, 0, 1);
        // At 0.62° north it is already about 69 km away, beyond 60 km, yet inside the square. So
        // the filter is the square, not the circle.
        final LatLng corner = strike(0.62, 0.76, 1);
        // Just past the 0.63° reach.
        final LatLng beyond = strike(0.64, 0, 1);
        // Just past the 0.77° reach.
        final LatLng beyondEast = strike(0, 0.79, 1);
        final LatLng far = strike(5, 5, 1);
        launch();
        assertEquals(new HashSet<>(List.of(inside, corner)), items());

        shadowOf(activity).clickMenuItem(R.id.settingsButton);
        controller.pause();
        // Changed while the screen is paused, so that resume() picks up the new mode.
        SettingsPreferences.setMode(app, "all");
        controller.resume();
        idleUntil(() -> items().size() == 5);
        assertEquals(new HashSet<>(List.of(inside, corner, beyond, beyondEast, far)), items());
    }

    @Test
    public void firstLoadClustersTheWindowLaterBatchesAddOnlyNewStrikes() throws Exception {
        for (int i = 0; i < 4; i++) {
            // 0.001° apart (about 111 m), so these four merge into one cluster at zoom 10.
            strike(0.05 + i * 0.001, 0, 2);
        }
        final LatLng single = strike(-0.2, 0, 3);
        // 20 minutes old is outside the 15-minute window, which is why 5 items are expected and
        // not 6.
        strike(0.02, 0, 20);
        launch();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(D, 10));
        settle();

        final DefaultClusterRenderer<StrikeClusterItem> renderer = (DefaultClusterRenderer<StrikeClusterItem>) clusterManager().getRenderer();
        assertEquals(5, items().size());
        int clusters = 0;
        for (final Marker marker : map.getMarkers()) {
            if (renderer.getCluster(marker) != null) {
                assertEquals(4, renderer.getCluster(marker).getSize());
                clusters++;
            }
        }
        assertEquals(1, clusters);
        assertNotNull(renderer.getClusterItem(markerAt(single)));
        assertEquals("", dialogs());

        final LatLng added = strike(-0.05, 0.2, 0);
        refresh(() -> items().contains(added));
        // 6 shows the new batch added its one strike without duplicating the first five.
        assertEquals(6, items().size());
        assertNotNull(renderer.getClusterItem(markerAt(added)));
    }

    @Test
    public void noLightningNearbyDialog() throws Exception {
        // 5° away is outside the nearby square, so nothing is shown.
        strike(5, 5, 1);
        launch();

        assertTrue(items().isEmpty());
        final String dialogs = dialogs();
        assertTrue(dialogs, dialogs.contains(app.getString(R.string.no_lightning_nearby)));
        assertTrue(dialogs, dialogs.contains("in the last 15 minutes"));
    }

    /** Waits for the screen to consider the notification time, which it then resets. */
    private void refreshUntilNotificationConsidered() throws Exception {
        refresh(() -> RefreshStatus.getNotificationTime() == 0);
    }

    @Test
    public void previousNotificationDialogInHoursThenMinutes() throws Exception {
        launch();
        assertEquals(60000, device().radius);

        // 150 minutes is 2.5 hours, which the dialog rounds to "3 hours". It is also older than
        // the 15-minute window.
        strike(0.1, 0, 150);
        refreshUntilNotificationConsidered();
        String dialogs = dialogs();
        assertTrue(dialogs, dialogs.contains(app.getString(R.string.notification_received)));
        assertTrue(dialogs, dialogs.contains("near you 3 hours ago. No lightning has been detected near you in the last 15 minutes."));
        ShadowDialog.getLatestDialog().dismiss();

        // Under an hour, so the age is given in minutes.
        strike(0.1, 0, 20);
        refreshUntilNotificationConsidered();
        dialogs = dialogs();
        assertTrue(dialogs, dialogs.contains("near you 20 minutes ago."));
    }

    @Test
    public void previousNotificationOnlyWithin12hOlderThanTheWindowAndNoStrikeInRange() throws Exception {
        launch();

        // 13 hours is past 12 hours, and 10 minutes is inside the window, so neither may bring up
        // the dialog. The final check covers both because dialogs() lists every one still showing.
        for (final double minutesAgo : new double[]{13 * 60, 10}) {
            // Notification times are epoch seconds, not milliseconds.
            RefreshStatus.setNotificationTime(System.currentTimeMillis() / 1000 - Math.round(minutesAgo * 60));
            refreshUntilNotificationConsidered();
        }
        strike(0.3, 0, 1);
        // 30 minutes old qualifies, but the strike 0.3° away is in range, so there is still no
        // dialog.
        RefreshStatus.setNotificationTime(System.currentTimeMillis() / 1000 - 30 * 60);
        refreshUntilNotificationConsidered();
        assertEquals(1, items().size());
        assertFalse(dialogs(), dialogs().contains(app.getString(R.string.notification_received)));
    }

    @Test
    public void laterBatchesExpireCachedStrikesByRegion() throws Exception {
        SettingsPreferences.setMode(app, "all");
        // A 32-minute window keeps the 27-minute-old strikes in the first load.
        SettingsPreferences.setTimeWindow(app, 32);
        final LatLng atlantic = strike(30 - D.latitude, -40 - D.longitude, 12);
        final LatLng europe = strike(50 - D.latitude, 10 - D.longitude, 27);
        final LatLng australia = strike(-30 - D.latitude, 140 - D.longitude, 27);
        final LatLng elsewhere = strike(0 - D.latitude, 20 - D.longitude, 27);
        final LatLng recent = strike(0 - D.latitude, 20.1 - D.longitude, 2);
        launch();
        assertEquals(5, cached().size());

        refresh(() -> cached().size() < 5);
        // Expiry depends on region, not age alone: the 12-minute-old atlantic strike and the
        // 27-minute-old elsewhere strike go, while europe and australia at 27 minutes stay.
        assertEquals(new HashSet<>(List.of(europe, australia, recent)), cached());
    }

    // ---- strike details

    @Test
    public void tappingAStrikeMarkerShowsItsDetails() throws Exception {
        final LatLng near = strike(0.1, 0, 1);
        launch();

        map.performMarkerClick(markerAt(near));
        settle();
        final String dialogs = dialogs();
        assertTrue(dialogs, dialogs.contains(app.getString(R.string.strike_details)));
        // D is 0.1° south of this strike, shown to 4 decimals.
        assertTrue(dialogs, dialogs.contains("Position: 35.5676, -97.5164"));
        // 0.1° of latitude is about 11.1 km, or 6.9 mi.
        assertTrue(dialogs, dialogs.contains("Distance: 6.9 mi"));
    }

    @Test
    public void tappingTheLocationDotFramesTheNearestStrikeAndShowsIt() throws Exception {
        strike(0.3, 0, 1);
        final LatLng nearest = strike(-0.1, 0, 5);
        launch();
        // Moves away first so that the framing can be seen.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        settle();

        map.performMyLocationClick(location(D));
        // The camera centres midway between D and the strike 0.1° south.
        assertEquals(D.latitude - 0.05, map.getCameraPosition().target.latitude, 0.01);
        assertEquals("", dialogs());
        // The details come up only after about a second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(dialogs(), dialogs().contains("Position: " + String.format(Locale.US, "%.4f, %.4f", nearest.latitude, nearest.longitude)));
    }

    // ---- automatic zoom

    /** Robolectric's Geocoder, answering with an address in the country set here. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Static because Robolectric creates the shadow itself. It is set before the screen
         * launches.
         */
        static String country;

        @Implementation
        protected List<Address> getFromLocation(final double latitude, final double longitude, final int maxResults) {
            // One address whatever the coordinates or maxResults.
            final Address address = new Address(Locale.US);
            address.setCountryCode(country);
            return Collections.singletonList(address);
        }
    }

    private String radarTile() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_radar);
        ShadowLooper.idleMainLooper();
        return ((UrlTileProvider) map.getTileOverlays().get(0).getTileProvider()).getTileUrl(1, 0, 1).toString();
    }

    @Test
    public void autoZoomFramesTheNearestStrikeOnce() throws Exception {
        strike(0.3, 0.3, 1);
        strike(0.1, 0, 1);
        launch();
        // Frames the nearer strike (0.1° north), centring midway at D + 0.05.
        assertEquals(D.latitude + 0.05, map.getCameraPosition().target.latitude, 0.01);
        assertTrue(map.getCameraPosition().zoom > 5);

        final LatLng moved = new LatLng(30, -90);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(moved, 7));
        final LatLng later = strike(-0.05, 0, 0);
        refresh(() -> items().contains(later));
        // The camera stays where the user put it, because auto zoom happens only once.
        assertEquals(moved, map.getCameraPosition().target);
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void noAutoZoomWhenOffYetTheCountryPicksTheRadar() throws Exception {
        CountryGeocoder.country = "CA";
        SettingsPreferences.setAutoZoomEnabled(app, false);
        strike(0.1, 0, 1);
        launch();

        assertEquals(D, map.getCameraPosition().target);
        // Target D at zoom 5 is the screen's starting camera.
        assertEquals(5, map.getCameraPosition().zoom, 0);
        idleUntil(() -> radarTile().contains("LAYERS=HRDPS.CONTINENTAL_RT"));
    }

    // ---- location updates

    @Test
    public void locationUpdatesWarnOnceMoveTheRangeAndReachTheServer() throws Exception {
        launch();
        assertEquals(D.latitude, device().latitude, 1e-9);
        // No coverage warning while at D.
        assertEquals(0, count(dialogs(), app.getString(R.string.coverage_area)));

        feed(new LatLng(20, 78));
        final LatLng moved = new LatLng(21, 79);
        // Two fixes outside coverage in a row give one warning, not two.
        feed(moved);
        settle();
        assertEquals(1, count(dialogs(), app.getString(R.string.coverage_area)));
        final List<Circle> circles = map.getCircles();
        assertEquals(1, circles.size());
        assertEquals(moved, circles.get(0).getCenter());

        // A change reported by the map reaches the server as well.
        map.performMyLocationChange(location(new LatLng(22, 80)));
        idleUntil(() -> device().latitude == 22 && device().longitude == 80);
    }

    // ---- alerts

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void strikeInRangeAlertsWithANotification() throws Exception {
        launch();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        strike(0.1, 0, 0);
        refresh(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(app.getString(R.string.lightning_alert), shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentTitle());
        assertFalse(dialogs().contains(app.getString(R.string.notification_received)));
    }

    @Test
    public void noTokenNoAlert() throws Exception {
        // The server is down while the screen starts, so no token is obtained. It comes back only
        // after launch.
        final AutoCloseable restart = serverDown();
        feed(D);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
        feed(D);
        settle();
        restart.close();

        final LatLng near = strike(0.1, 0, 0);
        refresh(() -> items().contains(near));
        assertNull(NotificationSettings.getToken(app));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    // ---- settings changed

    @Test
    public void radiusAndFixedLocationSavedInSettingsReachTheServerAndReloadTheMap() throws Exception {
        final LatLng fixed = new LatLng(40, -100);
        strike(0.1, 0, 1);
        // 1° north of the fixed place is about 111 km: outside a 60 km range but inside the 160 km
        // square, (160000 + 10000) / 111111 = 1.53°.
        server.lightning().addStrike(fixed.latitude + 1, fixed.longitude, System.currentTimeMillis() - 60000);
        launch();
        assertEquals(60000, device().radius);

        shadowOf(activity).clickMenuItem(R.id.settingsButton);
        controller.pause();
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsPreferences.setCustomLocation(app, new SavedLocation(fixed.latitude, fixed.longitude, "Dodge City, KS"));
        ((SeekBar) settings.get().findViewById(R.id.seekBar)).setProgress(50);
        settings.get().saveAndClose();
        idleUntil(() -> device().radius == 160000 && device().latitude == fixed.latitude && device().longitude == fixed.longitude);
        settings.pause().stop().destroy();

        controller.resume();
        idleUntil(() -> items().equals(Collections.singleton(new LatLng(fixed.latitude + 1, fixed.longitude))));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_loading).getVisibility());
        final Circle range = map.getCircles().get(0);
        assertEquals(fixed, range.getCenter());
        assertEquals(160000, range.getRadius(), 0);
        assertNotNull(markerAt(fixed));

        // the device moving changes neither the range nor the place alerts are measured from
        feed(new LatLng(D.latitude + 0.5, D.longitude));
        map.performMyLocationChange(location(new LatLng(D.latitude + 0.5, D.longitude)));
        settle();
        assertEquals(fixed, map.getCircles().get(0).getCenter());
        assertEquals(fixed.latitude, device().latitude, 0);
    }
}
