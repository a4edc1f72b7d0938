package com.evlalor.mylightningtracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evlalor.mylightningtracker.controllers.MainActivity;
import com.evlalor.mylightningtracker.managers.DataRefreshManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The README's start command: launches MainActivity in Robolectric as Android launches the app,
 * with the location permission granted and a location fed to LocationManager, lets the first
 * refresh run, prints what the screen holds and saves a PNG of the window
 * (target/main-activity.png). Run with `mvn -q -B test-compile exec:java`; the lightning server's
 * address is the system property mylightningtracker.server. Without it the lightning server
 * stand-in runs in-process with a storm around the device: strikes inside the alert radius, one
 * far away and one older than the time window before the start, and one more inside the radius
 * after the first load, which the next refresh (10 s later) announces as an alert.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** Where the device is: Oklahoma City. */
    private static final double LATITUDE = 35.4676, LONGITUDE = -97.5164;
    /**
     * 12 s covers one 10 s refresh cycle plus slack.
     */
    private static final long REFRESH_WAIT_MILLIS = 12000;

    /**
     * Runs the test outside Maven's test phase, for exec:java. The exit code is 0 only when the
     * test passed.
     */
    public static void main(final String[] args) {
        final Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer standIn = null;
        if (System.getProperty("mylightningtracker.server") == null) {
            standIn = StandInServer.start(0);
            System.setProperty("mylightningtracker.server", standIn.url());
            // All strike times count back from this moment.
            final long now = System.currentTimeMillis();
            for (int i = 0; i < 4; i++) {
                // Four strikes 4 to 7 minutes old, about 0.05° north (about 5.6 km), each 0.0005°
                // (about 55 m) further.
                standIn.lightning().addStrike(LATITUDE + 0.05 + i * 0.0005, LONGITUDE, now - (4 + i) * 60000);
            }
            // Also inside the radius: 0.045° north and 0.03° east, about 5 km and 2.7 km at this
            // latitude.
            standIn.lightning().addStrike(LATITUDE + 0.045, LONGITUDE + 0.03, now - 2 * 60000);
            // Five degrees away, far outside the radius.
            standIn.lightning().addStrike(LATITUDE + 5, LONGITUDE - 5, now - 60000);
            // 40 minutes old, so outside the time window, though only about 1.1 km away.
            standIn.lightning().addStrike(LATITUDE + 0.01, LONGITUDE, now - 40 * 60000);
        }

        final Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so it finds location access already given.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // the device's last known location, then its live fixes from the start on
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();

        // Sent again once the activity has started; the first fix came before any of its listeners
        // were registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        // The first refresh ends with strikes loaded or with a warning logged.
        final long end = System.currentTimeMillis() + REFRESH_WAIT_MILLIS;
        // The wait ends on loaded, on any DataRefreshManager log line (taken as its warning), or
        // after 12 s. The main looper is idled by hand so posted tasks run; the sleep gives
        // background threads time.
        while (!DataRefreshManager.loaded && ShadowLog.getLogsForTag("DataRefreshManager").isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        settle();

        if (standIn != null && DataRefreshManager.loaded) {
            // a new strike inside the radius: the server alerts the device, the next refresh shows it
            standIn.lightning().addStrike(LATITUDE + 0.02, LONGITUDE - 0.02, System.currentTimeMillis());
            final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            final long alertEnd = System.currentTimeMillis() + REFRESH_WAIT_MILLIS;
            // Waits for the first notification or 12 s, whichever comes first.
            while (shadowOf(notifications).getAllNotifications().isEmpty() && System.currentTimeMillis() < alertEnd) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            settle();
        }

        System.out.println("Lightning server " + System.getProperty("mylightningtracker.server", "https://www.developer.example") + ": "
                + (DataRefreshManager.loaded ? "strikes loaded" : ShadowLog.getLogsForTag("DataRefreshManager").isEmpty() ? "no answer yet" : ShadowLog.getLogsForTag("DataRefreshManager").get(0).msg));
        print(activity);

        final View window = activity.getWindow().getDecorView();
        // The decor view must be laid out by now: a width or height of 0 makes createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come from the NATIVE graphics mode set on the class.
        window.draw(new Canvas(bitmap));
        final File png = new File("target/main-activity.png");
        // mkdirs lets the first run work without a target directory; its result is not checked.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png.getPath());

        controller.pause().stop().destroy();
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Lets the screen's worker threads and the cluster renderer finish. */
    private static void settle() throws InterruptedException {
        // Twenty rounds: 1 s of looper time in 50 ms steps, plus 600 ms of real sleep for other
        // threads.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
    }

    private static void print(final MainActivity activity) {
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());

        final BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        System.out.println("Layer: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());

        final GoogleMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        System.out.println("Map: type " + (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? "hybrid" : "normal")
                + (map.getMapStyle() != null ? ", dark style" : "") + ", camera " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom
                + ", my location " + (map.isMyLocationEnabled() ? "on" : "off"));
        final DefaultClusterRenderer<?> renderer = clusterRenderer(activity);
        for (final Marker marker : map.getMarkers()) {
            // Without a renderer every marker is printed with its title. A marker the renderer
            // knows as a cluster is printed with its size.
            final Cluster<?> cluster = renderer == null ? null : renderer.getCluster(marker);
            System.out.println("  marker " + marker.getPosition() + (cluster != null ? " cluster of " + cluster.getSize() + " strikes" : " \"" + marker.getTitle() + "\"")
                    + (marker.isVisible() ? "" : " (hidden)"));
        }
        for (final Circle circle : map.getCircles()) {
            // Radius rounded to whole metres.
            System.out.println("  circle " + circle.getCenter() + " radius " + Math.round(circle.getRadius()) + " m");
        }
        for (final TileOverlay overlay : map.getTileOverlays()) {
            System.out.println("  tile overlay, transparency " + overlay.getTransparency());
        }

        System.out.println("Progress bar: " + (activity.findViewById(R.id.progress_bar_loading).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // Only dialogs still showing are printed; getShownDialogs also lists dismissed ones.
        for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
        System.out.println("Texts on the screen:");
        printTexts(activity.getWindow().getDecorView(), "  ");

        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (final Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
    }

    /** The screen's cluster renderer (a private field of MainActivity), which knows the cluster markers. */
    private static DefaultClusterRenderer<?> clusterRenderer(final MainActivity activity) {
        try {
            // The field is read by name. If it is renamed, this returns null and every marker
            // prints as a plain one.
            final Field field = MainActivity.class.getDeclaredField("clusterRenderer");
            field.setAccessible(true);
            return (DefaultClusterRenderer<?>) field.get(activity);
        } catch (final ReflectiveOperationException ex) {
            return null;
        }
    }

    private static void printTexts(final View view, final String indent) {
        // Hidden views are left out with all their children, INVISIBLE and GONE alike.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is flat.
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
