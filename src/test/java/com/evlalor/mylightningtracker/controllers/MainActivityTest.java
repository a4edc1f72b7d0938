package com.evlalor.mylightningtracker.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.managers.DataRefreshManager;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;
import com.evlalor.mylightningtracker.models.SavedLocation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the device position fed by launch(). FIXED is the saved custom location, kept apart
     * from it.
     */
    private static final double LATITUDE = 35.4676, LONGITUDE = -97.5164;
    private static final LatLng FIXED = new LatLng(40, -100);

    private Application app;
    private ActivityController<MainActivity> controller;
    private HttpServer server;
    /**
     * The field is volatile because the server's handler thread reads it while the test thread
     * replaces it.
     */
    private volatile String strikesAnswer;

    @Before
    public void grantLocation() {
        app = RuntimeEnvironment.getApplication();
        // Location permission is granted before any launch so the map can enable my-location and
        // receive fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            // Only startServer sets the server property, so it is cleared only when a server was
            // started.
            server.stop(0);
            System.clearProperty("mylightningtracker.server");
        }
    }

    /** Launches the map screen as Android does and feeds the device location. */
    private GoogleMap launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        // The fix is simulated after setup(), and the looper is idled so the activity has handled
        // it before the map is read.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        return ((MapView) controller.get().findViewById(R.id.map)).getMap();
    }

    private Marker fixedMarker(final GoogleMap map) {
        for (final Marker marker : map.getMarkers()) {
            // The fixed-location marker is found by its title. The method returns null when no
            // custom location is shown.
            if (app.getString(R.string.fixed_location_for_notifications).equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private void selectLayer(final int id) {
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        ShadowLooper.idleMainLooper();
    }

    private static void assertAt(final double latitude, final double longitude, final LatLng position) {
        assertEquals(latitude, position.latitude, 1e-6);
        assertEquals(longitude, position.longitude, 1e-6);
    }

    @Test
    public void mapStartsOnTheDeviceLocation() {
        final GoogleMap map = launch();

        assertNull(fixedMarker(map));
        final Circle range = map.getCircles().get(0);
        assertAt(LATITUDE, LONGITUDE, range.getCenter());
        // With no stored radius, the range circle is 60000 m around the device.
        assertEquals(60000, range.getRadius(), 0);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertNull(map.getMapStyle());
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void mapStartsOnTheFixedLocation() {
        SettingsPreferences.setCustomLocation(app, new SavedLocation(FIXED.latitude, FIXED.longitude, "Dodge City, KS"));
        SettingsPreferences.setMapStyle(app, "hybrid");

        final GoogleMap map = launch();

        assertAt(FIXED.latitude, FIXED.longitude, fixedMarker(map).getPosition());
        assertEquals(1, map.getCircles().size());
        assertAt(FIXED.latitude, FIXED.longitude, map.getCircles().get(0).getCenter());
        assertAt(FIXED.latitude, FIXED.longitude, map.getCameraPosition().target);
        assertEquals(5, map.getCameraPosition().zoom, 0);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void layersSwitchOverlayTransparencyAndZoomCap() {
        final GoogleMap map = launch();

        selectLayer(R.id.nav_lightning);
        assertEquals(1, map.getTileOverlays().size());
        // The lightning layer is 0.3 transparent and caps zoom at 8, so asking for 12 gives 8. The
        // radar layer has no such cap, so 12 stays 12.
        assertEquals(0.3f, map.getTileOverlays().get(0).getTransparency(), 1e-6);
        assertEquals(3, map.getCameraPosition().zoom, 0);
        map.moveCamera(CameraUpdateFactory.zoomTo(12));
        assertEquals(8, map.getCameraPosition().zoom, 0);

        selectLayer(R.id.nav_radar);
        assertEquals(1, map.getTileOverlays().size());
        assertEquals(0.2f, map.getTileOverlays().get(0).getTransparency(), 1e-6);
        map.moveCamera(CameraUpdateFactory.zoomTo(12));
        assertEquals(12, map.getCameraPosition().zoom, 0);

        selectLayer(R.id.nav_map);
        assertTrue(map.getTileOverlays().isEmpty());
    }

    @Test
    public void lightningTilesAreTmsUpToZoom8() {
        final GoogleMap map = launch();
        selectLayer(R.id.nav_lightning);
        final UrlTileProvider tiles = (UrlTileProvider) map.getTileOverlays().get(0).getTileProvider();

        // The y index is TMS, counted from the bottom: at zoom 3 there are 8 rows, so y 0 becomes
        // 7 - 0 = 7. At zoom 8, y 255 becomes 255 - 255 = 0. Zoom 9 is above the cap and gives
        // null.
        assertEquals("https://tiles.developer.example/map-tiles/lightning/3/2/7.png", tiles.getTileUrl(2, 0, 3).toString());
        assertEquals("https://tiles.developer.example/map-tiles/lightning/8/5/0.png", tiles.getTileUrl(5, 255, 8).toString());
        assertNull(tiles.getTileUrl(0, 0, 9));
    }

    /** Geocoder answering every lookup with a place in the US. */
    @Implements(Geocoder.class)
    public static class UsGeocoder {
        @Implementation
        protected List<Address> getFromLocation(final double latitude, final double longitude, final int maxResults) {
            final Address address = new Address(Locale.US);
            address.setCountryCode("US");
            return Collections.singletonList(address);
        }
    }

    /** Lightning server answering GET /strikes with strikesAnswer and registering devices. */
    private void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // /strikes returns strikesAnswer, /devices returns a device token, and any other path
            // returns "{}".
            final byte[] body = (path.equals("/strikes") ? strikesAnswer : path.equals("/devices") ? "{\"token\":\"t1\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which is what the response header needs.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("mylightningtracker.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Refreshes until the radar tile (1, 0) at zoom 1 comes from the expected source. */
    private String radarUrlAfterRefresh(final UrlTileProvider radar, final String source) throws Exception {
        // This polls every 50 ms for up to 20 s, idling the main looper so posted updates apply.
        // It returns the last URL even when the source never matched, so a failing assertion shows
        // what was served.
        DataRefreshManager.refresh(controller.get());
        final long end = System.currentTimeMillis() + 20000;
        String url;
        do {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            url = radar.getTileUrl(1, 0, 1).toString();
        } while (!url.startsWith(source) && System.currentTimeMillis() < end);
        return url;
    }

    @Test
    @Config(shadows = UsGeocoder.class)
    public void radarSourceFollowsTimestampAndCountry() throws Exception {
        startServer();
        // With radar timestamp 0 and no strikes, the country is unknown, so the first source is
        // expected.
        strikesAnswer = "{\"radarTimestamp\":0,\"alertTime\":0,\"strikes\":[]}";
        final GoogleMap map = launch();
        selectLayer(R.id.nav_radar);
        final UrlTileProvider radar = (UrlTileProvider) map.getTileOverlays().get(0).getTileProvider();
        final float[] bounds = controller.get().tileBoundsMeters(1, 0, 1);
        // tileBoundsMeters gives {minX, maxX, minY, maxY}. The bbox wants minX,minY,maxX,maxY,
        // hence the order 0, 2, 1, 3.
        final String bbox = bounds[0] + "," + bounds[2] + "," + bounds[1] + "," + bounds[3];

        assertEquals("http://geo.weather.gc.ca/geomet/?service=WMS&LAYERS=GDPS.ETA_RT&FORMAT=image%2Fpng&SRS=EPSG%3A900913&TRANSPARENT=TRUE&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&BBOX="
                + bbox + "&WIDTH=256&HEIGHT=256", radarUrlAfterRefresh(radar, "http://geo.weather.gc.ca/"));

        // A strike near the device lets the map look up the country: US radar.
        strikesAnswer = "{\"radarTimestamp\":0,\"alertTime\":0,\"strikes\":[{\"latitude\":" + (LATITUDE + 0.1) + ",\"longitude\":" + LONGITUDE + ",\"time\":" + System.currentTimeMillis() + "}]}";
        final String us = radarUrlAfterRefresh(radar, "https://nowcoast.noaa.gov/");
        assertTrue(us, us.startsWith("https://nowcoast.noaa.gov/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?"));
        assertTrue(us, us.contains("&bbox=" + bbox + "&"));

        // A radar timestamp from the server wins over the country.
        strikesAnswer = "{\"radarTimestamp\":1700000000,\"alertTime\":0,\"strikes\":[]}";
        // The timestamp, zoom 1, x 1 and y 0 all appear in the tile path.
        assertEquals("https://tilecache.rainviewer.com/v2/radar/1700000000/256/1/1/0/6/1_1.png", radarUrlAfterRefresh(radar, "https://tilecache.rainviewer.com/"));
    }

    @Test
    public void optionsMenuOpensProStoreAndSettings() {
        launch();
        final MainActivity activity = controller.get();

        shadowOf(activity).clickMenuItem(R.id.action_pro);
        final Intent pro = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertEquals("market://details?id=com.evlalor.mylightningtrackerpro", pro.getDataString());

        shadowOf(activity).clickMenuItem(R.id.settingsButton);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningFromSettingsAppliesRadiusStyleAndFixedLocation() {
        final GoogleMap map = launch();
        shadowOf(controller.get()).clickMenuItem(R.id.settingsButton);
        // Pausing and stopping stands in for leaving to settings. The preferences below change
        // while the map screen is stopped, and restart/resume must apply them.
        controller.pause().stop();

        SettingsPreferences.setNotificationRadius(app, 100000);
        SettingsPreferences.setMapStyle(app, "dark");
        SettingsPreferences.setCustomLocation(app, new SavedLocation(FIXED.latitude, FIXED.longitude, "Dodge City, KS"));
        controller.restart().resume();
        ShadowLooper.idleMainLooper();

        final Circle range = map.getCircles().get(0);
        assertEquals(100000, range.getRadius(), 0);
        assertAt(FIXED.latitude, FIXED.longitude, range.getCenter());
        // The "dark" style keeps the normal map type and adds a style instead.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertNotNull(map.getMapStyle());
        assertAt(FIXED.latitude, FIXED.longitude, fixedMarker(map).getPosition());
    }

    @Test
    public void tileBoundsAreWebMercatorMetres() {
        // get() without setup() creates the activity but runs no lifecycle. tileBoundsMeters needs
        // no created screen.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // This is half the Web Mercator world width in metres, π × 6378137 ≈ 2.0037508e7. The
        // tolerance is 1 m.
        final float edge = 2.0037508E7f;

        assertArrayEquals(new float[]{-edge, edge, -edge, edge}, activity.tileBoundsMeters(0, 0, 0), 1);
        // At zoom 1, tile x 1 is the east half (0 to edge) and y 0 the north half. At zoom 2 each
        // tile spans edge/2, so tile (0, 3) is the south-west corner.
        assertArrayEquals(new float[]{0, edge, 0, edge}, activity.tileBoundsMeters(1, 0, 1), 1);
        assertArrayEquals(new float[]{-edge, -edge / 2, -edge, -edge / 2}, activity.tileBoundsMeters(0, 3, 2), 1);
    }
}
