/*
 * Runs the main map screen: lightning strikes appear as clustered markers, with an optional
 * lightning or radar tile overlay, a range circle, a fixed-location marker, banner ads and an
 * ad-consent form. New strike sets reach onStrikesReceived, which filters them on a worker thread.
 * Then, on the UI thread, it either loads the whole set or merges it into the cached
 * lightningStrikes and displayedItems sets, and afterwards reclusters and calls zoomToStrikes. The
 * volatile refreshing flag, taken through takeRefreshing and released by writing false, lets one
 * clearing or merging pass touch the cluster state at a time. onResume applies settings that were
 * noted when the settings screen opened, then starts a Timer that calls reloadStrikes every 10
 * seconds; onPause cancels that timer.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.managers.AdManager;
import com.evlalor.mylightningtracker.managers.ConsentManager;
import com.evlalor.mylightningtracker.managers.DataRefreshManager;
import com.evlalor.mylightningtracker.managers.LocationHelper;
import com.evlalor.mylightningtracker.managers.NotificationHelper2;
import com.evlalor.mylightningtracker.managers.NotificationSettings;
import com.evlalor.mylightningtracker.managers.PermissionChecker2;
import com.evlalor.mylightningtracker.managers.RefreshStatus;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;
import com.evlalor.mylightningtracker.models.LightningStrike;
import com.evlalor.mylightningtracker.models.LocationNotifier;
import com.evlalor.mylightningtracker.models.SavedLocation;
import com.evlalor.mylightningtracker.models.StrikeClusterItem;
import com.evlalor.mylightningtracker.models.StrikeClusterRenderer;

import io.nlopez.smartlocation.SmartLocation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ConsentManager.ConsentListener and registers itself with ConsentManager.register in
 * onCreate. onStatusChanged, onStrikesReceived and onLocationUpdated are that interface's
 * callbacks. The first two hand their view work to runOnUiThread, and onLocationUpdated goes
 * through mapView.getMapAsync.
 */
public class MainActivity extends AppCompatActivity implements ConsentManager.ConsentListener {
    /**
     * Created in onResume and cancelled both in onPause and at the start of onResume, so at most
     * one periodic reload timer exists at a time.
     */
    private Timer refreshTimer;
    /**
     * Fixed notification location as last applied. onResume compares it with the stored setting,
     * and it is replaced only when a settings-triggered reload runs.
     */
    private SavedLocation savedLocation;
    /**
     * savedMode and savedTimeWindow are snapshots taken when the settings screen is opened, so
     * onResume can tell whether either one changed while it was open.
     */
    private String savedMode;
    /**
     * Time window in minutes; elsewhere ages in seconds are compared against window * 60.
     */
    private int savedTimeWindow;
    private ProgressBar progressBar;
    /**
     * Set when the settings menu item is chosen and cleared at the end of the settings block in
     * onResume. Only while it is true does onResume compare the saved values, redraw the range
     * circle and reapply the map type.
     */
    private boolean settingsChanged;
    /**
     * Range circle around the fixed or current location, or null when none is drawn. Every path
     * checks for null to choose between addCircle and moving and resizing the existing circle.
     */
    private Circle rangeCircle;
    private MapView mapView;
    /**
     * Lightning tile overlay added by the bottom navigation. It is null when another tab is
     * selected and is dropped in onDestroy.
     */
    private TileOverlay lightningOverlay;
    /**
     * Cache of the filtered strikes known to the map. A null value makes the next
     * onStrikesReceived do a full load instead of a merge, and several paths set it to null to
     * force that.
     */
    private HashSet<LightningStrike> lightningStrikes;
    /**
     * True while a clearing or merging pass owns the cluster state. Worker threads read it and
     * takeRefreshing sets it, while UI runnables release it by writing false, so it is volatile.
     */
    private volatile boolean refreshing;
    /**
     * Last radius in meters seen by onResume. It starts at 0, so the first onResume with a
     * positive radius, such as 50,000, records that radius and reports it as changed.
     */
    private int savedRadius;
    /**
     * Cluster items on the map, each for a strike younger than the time window. The merge pass
     * uses it for expiry and the my-location tap uses it to find the nearest strike. After a
     * forced clear it is null until onStrikesReceived recreates it.
     */
    private HashSet<StrikeClusterItem> displayedItems;
    /**
     * Created in the map-ready callback of onCreate. Until then onStrikesReceived discards updates
     * and requests a full reload.
     */
    private ClusterManager<StrikeClusterItem> clusterManager;
    private StrikeClusterRenderer clusterRenderer;
    /**
     * Set after the first automatic zoom, after a my-location tap zoom, or when auto zoom is
     * disabled. Because zoomToStrikes checks it first, that method moves the camera at most once
     * per activity instance.
     */
    private boolean hasZoomedToStrikes = false;
    /**
     * Marker for the fixed notification location. onCreate's map callback adds it, and onResume
     * moves, adds or removes it after the settings screen was opened.
     */
    private Marker fixedLocationMarker;
    private BottomNavigationView bottomNavigation;
    /**
     * Limits the coverage dialog in onLocationUpdated to one showing per activity instance.
     */
    private boolean coverageWarningShown;
    /**
     * Radar tile overlay. onStrikesReceived clears its tile cache whenever the radar timestamp
     * changes, so the map fetches tiles again through buildRadarUrl.
     */
    private TileOverlay weatherOverlay;
    /**
     * Radar timestamp last acted on; it starts at 0 so the first positive timestamp counts as a
     * change.
     */
    private long lastRadarTimestamp;

    /**
     * Both providers are built in onCreate and reused each time the bottom navigation adds an
     * overlay.
     */
    private UrlTileProvider weatherTileProvider;
    private UrlTileProvider lightningTileProvider;

    /**
     * Web Mercator (EPSG:3857) x and y limits in meters on each side of the origin. The world
     * width used in tileBoundsMeters is twice the upper limit.
     */
    private static final double[] MERCATOR_EXTENT = {-2.003750834789244E7d, 2.003750834789244E7d};

    /**
     * Returns a tile's bounds in meters as {minX, maxX, minY, maxY}, with rows counted down from
     * the top. The tile side is the world width divided by 2^z. At z = 1, tile x = 0, y = 0 has a
     * side of 20,037,508 m and spans x from -20,037,508 to 0 and y from 0 to 20,037,508, which is
     * the upper-left quadrant. Values are narrowed to float.
     */
    protected float[] tileBoundsMeters(int x, int y, int z) {
        float size = (float) (4.007501669578488E7d / Math.pow(2.0d, z));
        return new float[]{(float) (MERCATOR_EXTENT[0] + x * size), (float) (MERCATOR_EXTENT[0] + (x + 1) * size), (float) (MERCATOR_EXTENT[1] - (y + 1) * size), (float) (MERCATOR_EXTENT[1] - y * size)};
    }

    /**
     * Radar source selector read by buildRadarUrl. It stays "none" until the geocoding thread in
     * zoomToStrikes sets it to "us" or "ca".
     */
    private String countryCode = "none";
    private RelativeLayout adsContainer;
    /**
     * Built in onCreate only when no personalized or non-personalized status is stored; its load
     * callback shows it.
     */
    private ConsentForm consentForm;

    /**
     * Sets up the toolbar, bottom navigation, map, clustering, tile providers, banner ad and
     * consent handling. The map and its listeners are configured only when PermissionChecker2
     * reports the permissions; the other steps run either way.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set the Action Bar/toolbar icon and styling
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.lightning_nav);
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_more_vert_black_24dp));
        setSupportActionBar(toolbar);

        try {
            // Set refreshing back to true if we need to reload
            if (savedInstanceState != null && savedInstanceState.containsKey("Restart")) {
                // The "Restart" key exists only after onSaveInstanceState ran. A recreated
                // activity therefore marks the data as not loaded and requests a full refresh,
                // because its own strike caches start out empty.
                DataRefreshManager.loaded = false;
                RefreshStatus.setNeedsRefresh(true);
                savedInstanceState.remove("Restart");
            }
        } catch (final Exception ex) {

        }

        // Initialize data members
        progressBar = findViewById(R.id.progress_bar_loading);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        // Each tab first removes both overlays and then adds at most one, so the lightning and
        // radar layers are never shown together.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap map) {
                        if (weatherOverlay != null) {
                            weatherOverlay.remove();
                        }

                        if (lightningOverlay != null) {
                            lightningOverlay.remove();
                        }

                        weatherOverlay = null;
                        lightningOverlay = null;

                        // Order 0 shows the base map alone and restores zoom up to 20.
                        if (item.getOrder() == 0) {
                            map.setMaxZoomPreference(20);
                        } else if (item.getOrder() == 1) { // Lightning
                            // The lightning provider serves zoom levels 0 to 8 only, so the
                            // maximum zoom is capped at 8 and the camera zooms out to 3. The
                            // overlay is drawn at 30% transparency.
                            lightningOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(lightningTileProvider));
                            lightningOverlay.setTransparency(0.3f);
                            map.setMaxZoomPreference(8);
                            map.animateCamera(CameraUpdateFactory.zoomTo(3));
                        } else if (item.getOrder() == 2) { // Weather radar
                            // Radar overlay at 20% transparency; the zoom cap goes back to 20
                            // after the lightning tab's limit of 8.
                            weatherOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(weatherTileProvider));
                            weatherOverlay.setTransparency(0.2f);
                            map.setMaxZoomPreference(20);
                        }
                    }
                });

                // Returning true lets the navigation view show the tapped item as selected, while
                // the overlay change itself waits for the map callback.
                return true;
            }
        });

        // displayedItems starts empty so the first merge pass and the my-location tap have a set
        // to use.
        mapView = findViewById(R.id.map);
        displayedItems = new HashSet<>();

        // Initialize map and check for permissions
        if (PermissionChecker2.hasPermissions(MainActivity.this)) {
            if (mapView != null) {
                // The map view's lifecycle starts here with the saved bundle, which also carries
                // the map state written in onSaveInstanceState.
                mapView.onCreate(savedInstanceState);
                final Activity activity = MainActivity.this;
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap map) {
                        // Initialize the location view
                        try {
                            // With a fixed location set, a titled marker is drawn there and, when
                            // range display is on, a yellow circle is drawn around it. The radius
                            // comes from SettingsPreferences.getRadius and is used directly as
                            // meters, which is the unit Circle expects.
                            Location locForNotif = null;
                            if (SettingsPreferences.getFixedLocation(activity) != null)
                            {
                                // Use location from settings screen instead of GPS
                                locForNotif = new Location("");
                                locForNotif.setLatitude(SettingsPreferences.getFixedLocation(activity).getLatitude());
                                locForNotif.setLongitude(SettingsPreferences.getFixedLocation(activity).getLongitude());

                                // Display a marker on the map
                                fixedLocationMarker = map.addMarker(new MarkerOptions()
                                        .position(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude()))
                                        .title(getString(R.string.fixed_location_for_notifications)));

                                // Display location circle range
                                if (SettingsPreferences.isRangeShown(activity)) {
                                    // rangeCircle may already exist from an earlier callback, so
                                    // it is moved and resized instead of being drawn a second
                                    // time.
                                    if (rangeCircle == null)
                                        rangeCircle = map.addCircle(new CircleOptions().center(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude())).radius(SettingsPreferences.getRadius(activity)).strokeColor(Color.parseColor("#ffff3b")).fillColor(Color.parseColor("#40ffff3b")));
                                    else {
                                        rangeCircle.setCenter(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude()));
                                        rangeCircle.setRadius(SettingsPreferences.getRadius(activity));
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Map type strings: "dark" uses the normal type plus the bundled raw
                        // style, while "hybrid" and "standard" clear any style. Any other value
                        // leaves the map as it is.
                        if (SettingsPreferences.getMapType(activity).equals("dark")) {
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            // Load the night mode style json file and apply to the map
                            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                                    getApplicationContext(), R.raw.map_style));
                        } else if (SettingsPreferences.getMapType(activity).equals("hybrid")) {
                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            map.setMapStyle(null);
                        } else if (SettingsPreferences.getMapType(activity).equals("standard")) {
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map.setMapStyle(null);
                        }

                        final DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        // Initialize the clustering manager for rendering lightning strike markers on the map
                        clusterManager = new ClusterManager<StrikeClusterItem>(activity, map);
                        // The view-based algorithm clusters for the visible area, sized from the
                        // screen's width and height in pixels.
                        clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<StrikeClusterItem>(metrics.widthPixels, metrics.heightPixels));
                        // The manager reclusters each time the camera comes to rest after a pan or
                        // zoom, and handles marker taps so the cluster and item listeners below
                        // receive them.
                        map.setOnCameraIdleListener(clusterManager);
                        map.setOnMarkerClickListener(clusterManager);

                        // The custom renderer is attached before any items are added, so every
                        // marker is drawn by it.
                        clusterRenderer = new StrikeClusterRenderer(activity, map, clusterManager);
                        clusterManager.setRenderer(clusterRenderer);

                        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<StrikeClusterItem>() {
                            @Override
                            public boolean onClusterItemClick(final StrikeClusterItem item) {
                                // Show the details of the tapped strike
                                final Bundle args = new Bundle();
                                // The strike is handed to StrikeDetailFragment as a Serializable
                                // under this key, and the fragment has to read the same key.
                                args.putSerializable("com.evlalor.mylightningtracker.controllers.lightning", item.getStrike());
                                final StrikeDetailFragment strikeDetailFrag = new StrikeDetailFragment();
                                strikeDetailFrag.setArguments(args);

                                try {
                                    // show can throw after the activity state has been saved; the
                                    // error is printed and the tap is otherwise ignored.
                                    strikeDetailFrag.show(getSupportFragmentManager(), strikeDetailFrag.getTag());
                                } catch (final Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Returning false lets the map's default marker-click behaviour
                                // run as well as the detail dialog.
                                return false;
                            }
                        });

                        // Allow zooming on cluster marker click
                        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<StrikeClusterItem>() {
                            @Override
                            public boolean onClusterClick(final Cluster<StrikeClusterItem> cluster) {
                                // Builds bounds around every item in the tapped cluster and
                                // animates to them with 100 px padding. If that throws, for
                                // example when the padding does not fit the view, it retries with
                                // 20 px.
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(final GoogleMap map) {

                                        final LatLngBounds.Builder builder = LatLngBounds.builder();

                                        for (final ClusterItem item : cluster.getItems()
                                        ) {
                                            builder.include(item.getPosition());
                                        }

                                        LatLngBounds bounds = builder.build();
                                        try {
                                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                                        }
                                    }
                                });

                                // Returning true consumes the tap, so only the bounds animation
                                // moves the camera.
                                return true;
                            }
                        });
                        // Center the camera on the fixed location, or else on the last known location
                        Location myLoc = null;
                        // The first camera position uses the fixed location first and
                        // LocationHelper's last known location second, at zoom 5. With neither
                        // available the camera keeps its default position.
                        if (SettingsPreferences.getFixedLocation(activity) != null) {
                            myLoc = new Location("");
                            myLoc.setLatitude(SettingsPreferences.getFixedLocation(activity).getLatitude());
                            myLoc.setLongitude(SettingsPreferences.getFixedLocation(activity).getLongitude());
                        } else
                            myLoc = LocationHelper.getLastKnownLocation(activity);

                        if (myLoc != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLoc.getLatitude(), myLoc.getLongitude()), 5));
                        }

                        // Tapping the my-location dot zooms to the nearest strike still inside the
                        // time window and opens its details one second later. If no displayed
                        // strike is recent enough, nothing happens.
                        map.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
                            @Override
                            public void onMyLocationClick(final Location location) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (displayedItems != null && displayedItems.size() > 0) {
                                                // Sorts a copy of displayedItems by distance in
                                                // meters from the tapped location, so the first item
                                                // inside the window is the nearest recent strike.
                                                // Any comparison that throws is answered with -1.
                                                final ArrayList<StrikeClusterItem> sortedItems = new ArrayList<>(displayedItems);
                                                hasZoomedToStrikes = true;

                                                Collections.sort(sortedItems, new Comparator<StrikeClusterItem>() {
                                                    public int compare(final StrikeClusterItem l1,
                                                                       final StrikeClusterItem l2) {
                                                        try {
                                                            return Double.compare(l1.getStrike().getLocation().distanceTo(location), l2.getStrike().getLocation().distanceTo(location));
                                                        } catch (final Exception ex) {
                                                            return -1;
                                                        }
                                                    }
                                                });

                                                final LatLngBounds.Builder builder = LatLngBounds.builder();
                                                final LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                                                builder.include(myLatLng);

                                                StrikeClusterItem clickItem = null;
                                                final int shownTimeWindow = SettingsPreferences.getTimeWindow(activity);

                                                for (final StrikeClusterItem strike: sortedItems) {
                                                    try {
                                                        // Age in whole seconds, since the long division by
                                                        // 1000 already truncates. With a 30-minute window,
                                                        // an age of 1,799 s passes and 1,800 s does not.
                                                        final long strikeTime = (long) Math.floor((System.currentTimeMillis() - strike.getStrike().getDate().getTime()) / 1000);

                                                        if (strikeTime < shownTimeWindow * 60) {
                                                            clickItem = strike;
                                                            final LatLng latLng = new LatLng(strike.getStrike().getLocation().getLatitude(), strike.getStrike().getLocation().getLongitude());
                                                            builder.include(latLng);
                                                            break;
                                                        }
                                                    }
                                                    catch (final Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }

                                                // The loop stops at the first recent strike. With
                                                // none found, there is no camera move and no dialog.
                                                if (clickItem == null) {
                                                    return;
                                                }

                                                LatLngBounds bounds = builder.build();

                                                try {
                                                    // A 160 px padding keeps the location and the strike
                                                    // away from the edges. API levels above 21 animate,
                                                    // and lower ones jump.
                                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 160);
                                                    if (Build.VERSION.SDK_INT > 21)
                                                        map.animateCamera(cu);
                                                    else
                                                        map.moveCamera(cu);
                                                } catch (final Exception ex) {
                                                    ex.printStackTrace();

                                                    // The fallback uses 20 px and animates only when the
                                                    // time window is 15 minutes or less on API levels
                                                    // above 21; otherwise it jumps.
                                                    try {
                                                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                                                        if (SettingsPreferences.getTimeWindow(activity) <= 15 && Build.VERSION.SDK_INT > 21) {
                                                            map.animateCamera(cu);
                                                        } else {
                                                            map.moveCamera(cu);
                                                        }
                                                    } catch (final Exception ex1) {
                                                        ex1.printStackTrace();
                                                    }
                                                }

                                                // Display the selected strike detail after one second
                                                final StrikeClusterItem selectedItem = clickItem;
                                                // The Handler is created on the UI thread, so the
                                                // dialog opens on the UI thread 1,000 ms after the
                                                // camera update was issued. selectedItem is a final
                                                // copy that the delayed runnable can capture.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Show the details of the selected strike
                                                        final Bundle args = new Bundle();
                                                        args.putSerializable("com.evlalor.mylightningtracker.controllers.lightning", selectedItem.getStrike());
                                                        final StrikeDetailFragment strikeDetailFrag = new StrikeDetailFragment();
                                                        strikeDetailFrag.setArguments(args);

                                                        try {
                                                            strikeDetailFrag.show(getSupportFragmentManager(), strikeDetailFrag.getTag());
                                                        } catch (final Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }, 1000);
                                            }
                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }

        // Both tile providers request 256 x 256 pixel tiles.
        final Activity activity = this;
        weatherTileProvider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(final int x, final int y, final int z) {
                try {
                    // Each radar tile URL is built when the map asks for it and carries the
                    // current time, so a fetch after clearTileCache picks up the latest timestamp
                    // or country. Any failure is rethrown as an AssertionError.
                    return buildRadarUrl(x, y, z, System.currentTimeMillis());
                } catch (final Exception ex) {
                    throw new AssertionError(ex);
                }
            }
        };

        lightningTileProvider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                // Flips the row so rows count up from the bottom. At z = 2 there are 4 rows, so
                // row 0 becomes 3 and row 3 becomes 0. The path then uses the order z/x/y.
                y = (1 << z) - y - 1;
                String urlStr = String.format(Locale.US, "https://tiles.developer.example/map-tiles/lightning/%d/%d/%d.png", z, x, y);
                // Returning null from getTileUrl leaves that tile empty instead of sending a
                // request.
                if(!isTileAvailable(x, y, z)) return null;
                URL url;
                try {
                    url = new URL(urlStr);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
                return url;
            }

            /**
             * Check to see if a tile exists for the given zoom level
             *
             * @param x X Tile Coordinate
             * @param y Y Tile Coordinate
             * @param z Zoom level
             * @return Whether the tile exists
             */
            private boolean isTileAvailable(int x, int y, int z) {
                // Only zoom levels 0 to 8 are served, which matches the zoom cap of 8 set by the
                // lightning tab. x and y are not range-checked.
                if(z < 0 || z > 8) {
                    return false;
                }

                return true;
            }
        };

        // Set up banner ad
        AdManager.getInstance(this).refresh(this);
        try {

            adsContainer = findViewById(R.id.ads);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Converts the screen size to dp. For example, 1080 x 2400 px at density 2.75 is about
            // 393 x 873 dp, which is taller than 720 and no wider than 450, so the ad area is
            // hidden.
            float dpHeight = metrics.heightPixels / metrics.density;
            float dpWidth = metrics.widthPixels / metrics.density;

            // Hide ad container due to size constraints
            if (dpHeight > 720 && dpWidth <= 450) {
                // INVISIBLE hides the ads but keeps their space in the layout; any failure here is
                // printed and startup continues.
                adsContainer.setVisibility(View.INVISIBLE);
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        try {
            // A failure while setting up notifications is printed and does not stop the rest of
            // onCreate.
            NotificationHelper2.init(this);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        // Set up GDPR consent
        ConsentManager.register(this);

        // A stored PERSONALIZED or NON_PERSONALIZED status sets the ad mode, shows the banner and
        // initializes ads at once. Any other status loads the consent form and leaves ad setup to
        // its callbacks.
        ConsentInformation consentInformation = null;
        try {
            consentInformation = ConsentInformation.getInstance(this);
            if (consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED) {
                AdManager.getInstance(this).setPersonalized(true, this);
                AdManager.getInstance(this).showBanner(adsContainer, MainActivity.this, R.id.adViewAppodealMain);
                AdManager.getInstance(this).initialize(MainActivity.this, true);
            } else if (consentInformation.getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
                AdManager.getInstance(this).setPersonalized(false, this);
                AdManager.getInstance(this).showBanner(adsContainer, MainActivity.this, R.id.adViewAppodealMain);
                AdManager.getInstance(this).initialize(MainActivity.this, false);
            } else {
                URL privacyUrl = null;
                try {
                    privacyUrl = new URL("https://www.developer.example/privacy?t=an-fr-15");
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }

                consentForm = new ConsentForm.Builder(MainActivity.this, privacyUrl)
                        .withListener(new ConsentFormListener() {
                            @Override
                            public void onConsentFormLoaded() {
                                // Consent form loaded successfully.
                                try {
                                    // The form is shown only from this callback, after loading
                                    // finished; failures while showing are printed.
                                    if (consentForm != null) {
                                        consentForm.show();
                                    }
                                } catch (final Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onConsentFormOpened() {
                                // Consent form was displayed.
                            }

                            @Override
                            public void onConsentFormClosed(
                                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                // After the form closes, a personalized or non-personalized choice
                                // sets that mode, shows the banner, reports the consent and
                                // reinitializes ads. The ad-free choice or any other status
                                // changes nothing here.
                                if (consentStatus == ConsentStatus.PERSONALIZED) {
                                    AdManager.getInstance(activity).setPersonalized(true, activity);
                                    AdManager.getInstance(activity).showBanner(adsContainer, MainActivity.this, R.id.adViewAppodealMain);
                                    AdManager.getInstance(activity).onPersonalizedConsent();
                                    AdManager.getInstance(activity).reinitialize(activity, true);
                                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                    AdManager.getInstance(activity).setPersonalized(false, activity);
                                    AdManager.getInstance(activity).showBanner(adsContainer, MainActivity.this, R.id.adViewAppodealMain);
                                    AdManager.getInstance(activity).onNonPersonalizedConsent();
                                    AdManager.getInstance(activity).reinitialize(activity, false);
                                }
                            }

                            // If the form fails to load or show, ads fall back to non-personalized
                            // and are initialized in that mode.
                            @Override
                            public void onConsentFormError(String errorDescription) {
                                // Consent form error.
                                AdManager.getInstance(activity).setPersonalized(false, activity);
                                AdManager.getInstance(activity).showBanner(adsContainer, MainActivity.this, R.id.adViewAppodealMain);
                                AdManager.getInstance(activity).initialize(activity, false);
                            }
                        })
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .withAdFreeOption()
                        .build();

                // Loading happens asynchronously, and the listener above receives the outcome.
                consentForm.load();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true so the inflated overflow menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Drops the strike caches and the overlay reference and destroys the map view. Any error is
     * swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            lightningOverlay = null;
            displayedItems = null;
            lightningStrikes = null;

            if (mapView != null) {
                mapView.onDestroy();
            }

            mapView = null;
        } catch (final Exception ex) {
        }
    }

    /**
     * Passes the low-memory signal on to the map view.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            if (mapView != null) {
                mapView.onLowMemory();
            }
        } catch (final Exception ex) {

        }
    }

    /**
     * The pro item opens the store page through a market: URI and prints the error when no app can
     * handle it. Every branch returns true, including items not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_pro) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.evlalor.mylightningtrackerpro")));
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            return true;
        } else if (id == R.id.settingsButton) {
            // Records the current time window and mode together with settingsChanged before
            // opening SettingsActivity, so the next onResume compares against them.
            settingsChanged = true;
            savedTimeWindow = SettingsPreferences.getTimeWindow(MainActivity.this);
            savedMode = SettingsPreferences.getMode(MainActivity.this);
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }

        return true;
    }

    /**
     * Cancelling the timer stops the 10-second reloads while the activity is paused; onResume
     * creates a new timer.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop refresh timer if still active
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (final Exception ex) {

        }

        // Pause the map view
        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resumes the map, shows and refreshes the banner, applies any settings changed since the
     * settings screen opened, then reloads strikes at once and every 10 seconds after that. A
     * failure anywhere after the map resume ends the method silently, which can leave the timer
     * unscheduled.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Errors from the map view are swallowed so the rest of onResume still runs.
            mapView.onResume();
        } catch (final Exception ex) {

        }

        try {
            adsContainer = findViewById(R.id.ads);

            try {
                AdManager.getInstance(this).showBanner(adsContainer, MainActivity.this, R.id.adViewAppodealMain);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            try {
                AdManager.getInstance(this).refresh(MainActivity.this);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            // Stop refresh timer if still active
            if (refreshTimer != null) {
                // Cancels a timer left from an earlier resume, so only the timer scheduled below
                // remains.
                refreshTimer.cancel();
                refreshTimer = null;
            }

            // Figure out if notification location has changed at all
            boolean isLocChanged = false;
            boolean isRangeChanged = false;

            try {
                // The location counts as changed when it was set, when it was cleared, or when
                // either coordinate differs, compared exactly. For example, a saved (40.0, -75.0)
                // against a stored (40.0, -75.1) is a change.
                if ((SettingsPreferences.getFixedLocation(MainActivity.this) == null && savedLocation != null) ||
                        (SettingsPreferences.getFixedLocation(MainActivity.this) != null && savedLocation == null) ||
                        (SettingsPreferences.getFixedLocation(MainActivity.this) != null && savedLocation != null &&
                                (SettingsPreferences.getFixedLocation(MainActivity.this).getLatitude() != savedLocation.getLatitude() ||
                                        SettingsPreferences.getFixedLocation(MainActivity.this).getLongitude() != savedLocation.getLongitude())))
                    isLocChanged = true;
            } catch (final Exception ex) {
                // If it fails, treat the location as unchanged
                ex.printStackTrace();
            }

            // Check if radius changed
            try {
                // savedRadius is updated as soon as a difference is seen, whether or not the
                // settings screen was opened, so each change is reported only once.
                if (SettingsPreferences.getRadius(MainActivity.this) != savedRadius) {
                    isRangeChanged = true;
                    savedRadius = SettingsPreferences.getRadius(MainActivity.this);
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            // Only after the settings screen was opened are the snapshots compared. A changed time
            // window, mode, location or radius forces a full reload.
            if (settingsChanged) {
                // Reload all strikes if settings have changed
                if (SettingsPreferences.getTimeWindow(MainActivity.this) != savedTimeWindow ||
                        !SettingsPreferences.getMode(MainActivity.this).equals(savedMode) || isLocChanged || isRangeChanged) {
                    savedTimeWindow = SettingsPreferences.getTimeWindow(MainActivity.this);
                    savedMode = SettingsPreferences.getMode(MainActivity.this);
                    // Snapshots are refreshed first so the next comparison starts from the new
                    // values, and DataRefreshManager.loaded is cleared for its next refresh.
                    savedLocation = SettingsPreferences.getFixedLocation(MainActivity.this);
                    DataRefreshManager.loaded = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Spins on takeRefreshing until no other pass holds the flag, then
                            // clears the caches and markers on the UI thread and releases the flag
                            // there. Because lightningStrikes is null afterwards, the next
                            // onStrikesReceived does a full load, which also hides the progress
                            // bar shown here.
                            while (!takeRefreshing()) {
                            }

                            // uncluster
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lightningStrikes = null;
                                    displayedItems = null;
                                    if (clusterManager != null) {
                                        clusterManager.clearItems();
                                        clusterManager.cluster();
                                    }

                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }

                                    refreshing = false;
                                }
                            });
                        }
                    }).start();
                }

                // If the range display is enabled, reflect that in the UI
                if (SettingsPreferences.isRangeShown(MainActivity.this)) {
                    // With range display on, the circle follows the current location when no fixed
                    // location is set, or the fixed location otherwise. When neither exists, the
                    // circle is removed. With range display off, any circle is removed.
                    try {
                        // If range is displaying free-roaming location, just update accordingly
                        if (LocationHelper.getCurrentLocation() != null && SettingsPreferences.getFixedLocation(MainActivity.this) == null) {
                            // Display free-roaming location on map
                            if (rangeCircle == null) {
                                final Activity activity = MainActivity.this;
                                // A new circle waits for the map callback, so rangeCircle stays
                                // null until it runs.
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(final GoogleMap map) {
                                        try {
                                            rangeCircle = map.addCircle(new CircleOptions().center(new LatLng(LocationHelper.getCurrentLocation().getLatitude(), LocationHelper.getCurrentLocation().getLongitude())).radius(SettingsPreferences.getRadius(activity)).strokeColor(Color.parseColor("#ffff3b")).fillColor(Color.parseColor("#40ffff3b")));
                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                rangeCircle.setCenter(new LatLng(LocationHelper.getCurrentLocation().getLatitude(), LocationHelper.getCurrentLocation().getLongitude()));
                                rangeCircle.setRadius(SettingsPreferences.getRadius(MainActivity.this));
                            }
                        } else if (SettingsPreferences.getFixedLocation(MainActivity.this) != null) {
                            Location locForNotif = new Location("");
                            locForNotif.setLatitude(SettingsPreferences.getFixedLocation(MainActivity.this).getLatitude());
                            locForNotif.setLongitude(SettingsPreferences.getFixedLocation(MainActivity.this).getLongitude());

                            if (rangeCircle == null) {
                                final Activity activity = MainActivity.this;
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(final GoogleMap map) {
                                        try {
                                            rangeCircle = map.addCircle(new CircleOptions().center(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude())).radius(SettingsPreferences.getRadius(activity)).strokeColor(Color.parseColor("#ffff3b")).fillColor(Color.parseColor("#40ffff3b")));
                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                rangeCircle.setCenter(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude()));
                                rangeCircle.setRadius(SettingsPreferences.getRadius(MainActivity.this));
                            }
                        } else if (SettingsPreferences.getFixedLocation(MainActivity.this) == null && LocationHelper.getCurrentLocation() == null) {
                            try {
                                rangeCircle.remove();
                            } catch (final Exception ex) {
                                ex.printStackTrace();
                            }

                            rangeCircle = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (rangeCircle != null) {
                        try {
                            rangeCircle.remove();
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }

                        rangeCircle = null;
                    }
                }

                // Apply the selected map type
                final Activity activity = MainActivity.this;
                // Reapplies the map type and then syncs the fixed-location marker with the current
                // setting: it is moved when present, added when missing, or removed when the
                // setting was cleared.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap map) {
                        if (SettingsPreferences.getMapType(activity).equals("dark")) {
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            // Load the night mode style json file and apply to the map
                            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                                    getApplicationContext(), R.raw.map_style));
                        } else if (SettingsPreferences.getMapType(activity).equals("hybrid")) {
                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            map.setMapStyle(null);
                        } else if (SettingsPreferences.getMapType(activity).equals("standard")) {
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map.setMapStyle(null);
                        }

                        // Fixed location for notifications presence/absence
                        try {
                            if (SettingsPreferences.getFixedLocation(activity) != null) {
                                Location locForNotif = new Location("");
                                locForNotif.setLatitude(SettingsPreferences.getFixedLocation(activity).getLatitude());
                                locForNotif.setLongitude(SettingsPreferences.getFixedLocation(activity).getLongitude());

                                if (fixedLocationMarker != null) {
                                    fixedLocationMarker.setPosition(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude()));
                                } else {
                                    fixedLocationMarker = map.addMarker(new MarkerOptions()
                                            .position(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude()))
                                            .title(getString(R.string.fixed_location_for_notifications)));
                                }
                            } else {
                                if (fixedLocationMarker != null) {
                                    fixedLocationMarker.remove();
                                    fixedLocationMarker = null;
                                }
                            }
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Cleared so later resumes skip this block until the settings screen is opened
                // again.
                settingsChanged = false;
            }

            // Reloads right away. The timer then repeats every 10,000 ms after a first delay of
            // 10,000 ms, and its task runs on the timer's own thread, which is why reloadStrikes
            // posts its view work with runOnUiThread.
            reloadStrikes();

            // Set timer to reload strikes every 10 seconds
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    reloadStrikes();
                }
            }, 10000, 10000);
        } catch (final Exception ex) {
        }
    }

    /**
     * The "Restart" marker tells onCreate in a recreated activity to force a full reload. The map
     * view saves its state into the same bundle before the superclass call.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("Restart", "1");

        try {
            mapView.onSaveInstanceState(outState);
        } catch (final Exception ex) {

        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Starts location tracking, loads the notification settings and starts ads before forwarding
     * onStart to the map view, whose errors are swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocationHelper.start(this);

        NotificationSettings.load(MainActivity.this);

        AdManager.getInstance(this).start(this);

        try {
            mapView.onStart();
        } catch (final Exception ex) {

        }
    }

    /**
     * Stops any geocoding the location library is still running for this activity, then stops the
     * map view.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Stop any pending geocoding
        try {
            SmartLocation.with(MainActivity.this).geocoding().stop();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        try {
            mapView.onStop();
        } catch (final Exception ex) {

        }
    }

    /**
     * Asks DataRefreshManager to refresh, printing any error. When a full refresh is pending, the
     * progress bar is shown and a worker waits for the refreshing flag, then clears the caches and
     * markers on the UI thread. Clearing lightningStrikes sends the next onStrikesReceived down
     * the full-load path.
     */
    private void reloadStrikes()
    {
        try {
            DataRefreshManager.refresh(MainActivity.this);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        // Display refreshing progress bar if needed
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // needsRefresh is read on the UI thread, and the flag itself is left set for
                // onStrikesReceived to clear after its own reset.
                if (RefreshStatus.needsRefresh()) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);

                    // Delete the strikes from the map if there is a refresh
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!takeRefreshing()) {
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lightningStrikes = null;
                                    displayedItems = null;
                                    if (clusterManager != null) {
                                        clusterManager.clearItems();
                                        clusterManager.cluster();
                                    }

                                    refreshing = false;
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Moves the camera once to show the reference location together with the nearest strike inside
     * the time window. The reference is the fixed location or LocationHelper's current location,
     * never the last known one. The same pass starts the geocoding thread that selects the radar
     * source for buildRadarUrl.
     */
    private void zoomToStrikes() {
        if (mapView == null) {
            return;
        }

        Location loc = null;
        if (SettingsPreferences.getFixedLocation(MainActivity.this) != null) {
            loc = new Location("");
            loc.setLatitude(SettingsPreferences.getFixedLocation(MainActivity.this).getLatitude());
            loc.setLongitude(SettingsPreferences.getFixedLocation(MainActivity.this).getLongitude());
        } else {
            loc = LocationHelper.getCurrentLocation();
        }

        // Nothing happens until a strike set is cached; an empty set or a missing reference
        // location also skips the zoom.
        if (lightningStrikes == null) {
            return;
        }

        if (lightningStrikes.size() != 0 && loc != null && !hasZoomedToStrikes) {
            // Get the country code if possible
            final Location currentLocation = loc;
            final Activity activity = this;
            // The geocoder call blocks on network work, so it runs on its own thread. Only "US"
            // and "CA" change countryCode; any other country, an empty result or a failure leaves
            // the previous value.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Geocoder gcd = new Geocoder(MainActivity.this, Locale.getDefault());
                        List<Address> addresses = gcd.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
                        if (addresses.size() > 0) {
                            Address addr = addresses.get(0);
                            if (addr.getCountryCode() != null) {
                                if (addr.getCountryCode().equals("US")) {
                                    countryCode = "us";
                                } else if (addr.getCountryCode().equals("CA")) {
                                    countryCode = "ca";
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();

            // With auto zoom off, the flag is still set, so neither the geocoding nor this check
            // repeats.
            if (!SettingsPreferences.isAutoZoomEnabled(MainActivity.this)) {
                hasZoomedToStrikes = true;
                return;
            }

            try {
                // Sorts by distance from the reference, and the loop adds the first strike whose
                // age is under window * 60 seconds. If no strike qualifies, the bounds hold only
                // the reference location.
                final ArrayList<LightningStrike> sortedItems = new ArrayList<>(lightningStrikes);
                hasZoomedToStrikes = true;

                Collections.sort(sortedItems, new Comparator<LightningStrike>() {
                    public int compare(final LightningStrike l1,
                                       final LightningStrike l2) {
                        return Double.compare(l1.getLocation().distanceTo(currentLocation), l2.getLocation().distanceTo(currentLocation));
                    }
                });

                final LatLngBounds.Builder builder = LatLngBounds.builder();
                builder.include(new LatLng(loc.getLatitude(), loc.getLongitude()));

                final int shownTimeWindow = SettingsPreferences.getTimeWindow(MainActivity.this);

                for (final LightningStrike strike : sortedItems) {
                    final long strikeTime = (long) Math.floor((System.currentTimeMillis() - strike.getDate().getTime()) / 1000);

                    if (strikeTime < shownTimeWindow * 60) {
                        builder.include(new LatLng(strike.getLocation().getLatitude(), strike.getLocation().getLongitude()));
                        break;
                    }
                }

                // bounds is captured by the map callback; the padding, API-level check and
                // fallback match the my-location tap handler.
                LatLngBounds bounds = builder.build();
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap map) {
                        try {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 160);
                            if (Build.VERSION.SDK_INT > 21)
                                map.animateCamera(cu);
                            else
                                map.moveCamera(cu);
                        } catch (final Exception ex) {
                            ex.printStackTrace();

                            try {
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                                if (SettingsPreferences.getTimeWindow(activity) <= 15 && Build.VERSION.SDK_INT > 21) {
                                    map.animateCamera(cu);
                                } else {
                                    map.moveCamera(cu);
                                }
                            } catch (final Exception ex1) {
                                ex1.printStackTrace();
                            }
                        }
                    }
                });
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts NotificationHelper2.update to the UI thread each time the listener reports a status
     * change; errors are printed.
     */
    @Override
    public void onStatusChanged() {
        final Activity activity = MainActivity.this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationHelper2.update(activity);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // Takes the refreshing flag when no other pass holds it, checking and setting it in one step.
    private synchronized boolean takeRefreshing() {
        // Checking and setting happen under the activity's monitor, so two threads can never both
        // see false and take the flag. Releases elsewhere are plain volatile writes of false.
        if (refreshing)
            return false;
        refreshing = true;
        return true;
    }

    /**
     * Handles a new strike set in stages. It clears cached radar tiles when the radar timestamp
     * changed and picks a reference location. It filters on a worker thread. On the UI thread it
     * clears the map on a pending refresh and may show a past-notification dialog. Finally it
     * either loads every selected strike or merges them into the cache on another worker.
     */
    @Override
    public void onStrikesReceived(final HashSet<LightningStrike> strikes) {
        try {
            // Update radar tiles if needed
            if (RefreshStatus.getRadarTimestamp() != lastRadarTimestamp) {
                // The new timestamp is stored before the clear is posted, so each timestamp clears
                // the radar tiles once.
                lastRadarTimestamp = RefreshStatus.getRadarTimestamp();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (weatherOverlay != null) {
                            weatherOverlay.clearTileCache();
                        }
                    }
                });
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }

        // Reference location order: the fixed setting, then the current location, then the last
        // known one. It may stay null.
        Location currentLocation = null;

        if (SettingsPreferences.getFixedLocation(MainActivity.this) != null) {
            currentLocation = new Location("");
            currentLocation.setLatitude(SettingsPreferences.getFixedLocation(MainActivity.this).getLatitude());
            currentLocation.setLongitude(SettingsPreferences.getFixedLocation(MainActivity.this).getLongitude());
        } else if (LocationHelper.getCurrentLocation() != null) {
            currentLocation = LocationHelper.getCurrentLocation();
        } else if (LocationHelper.getLastKnownLocation(MainActivity.this) != null) {
            currentLocation = LocationHelper.getLastKnownLocation(MainActivity.this);
        }

        // Mode and location are read on the calling thread and captured as finals for the worker.
        final String mode = SettingsPreferences.getMode(MainActivity.this);
        final Location finalLocation = currentLocation;
        final Activity activity = MainActivity.this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // While another pass holds the flag and no refresh is pending, this update is
                // dropped. Otherwise the worker spins until it takes the flag, which stays held
                // until a later UI runnable releases it.
                if (refreshing && !RefreshStatus.needsRefresh())
                    return;

                while (!takeRefreshing()) {
                }

                // Keep only strikes within the range plus 10 km
                final HashSet<LightningStrike> selected = new HashSet<LightningStrike>();
                // In nearby mode with no reference location nothing is selected, so a full load
                // finds an empty set and shows the no-lightning dialog. Other modes keep every
                // strike.
                if (mode.equals("nearby"))
                {
                    if (finalLocation != null)
                    {
                        // Nearby mode keeps strikes inside a square of plus or minus this many
                        // degrees around the location, at about 111,111 m per degree. With a
                        // 50,000 m radius the span is (50,000 + 10,000) / 111,111 ≈ 0.54°. A degree
                        // of longitude is shorter by the cosine of the latitude, so the longitude
                        // span is wider by as much. No exact distance check is made here.
                        final double bufferMeters = 10000;
                        final int range = SettingsPreferences.getRadius(activity);
                        final double degrees = (range + bufferMeters) / 111111;
                        final double longitudeDegrees = degrees / Math.cos(Math.toRadians(finalLocation.getLatitude()));

                        final double minLatitude = finalLocation.getLatitude() - degrees;
                        final double maxLatitude = finalLocation.getLatitude() + degrees;
                        final double minLongitude = finalLocation.getLongitude() - longitudeDegrees;
                        final double maxLongitude = finalLocation.getLongitude() + longitudeDegrees;

                        for (final LightningStrike strike : strikes) {
                            // Strikes without a location are skipped, and the rest must lie inside
                            // the box, edges included.
                            if (strike.getLocation() == null ||
                                    strike.getLocation().getLatitude() < minLatitude ||
                                    strike.getLocation().getLatitude() > maxLatitude ||
                                    strike.getLocation().getLongitude() < minLongitude ||
                                    strike.getLocation().getLongitude() > maxLongitude)
                                continue;

                            selected.add(strike);
                        }
                    }
                }
                else
                {
                    selected.addAll(strikes);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the map callback has not yet created the cluster manager, the update
                        // is discarded, a full reload is requested and the flag is released so the
                        // next update can proceed.
                        if (clusterManager == null) {
                            DataRefreshManager.loaded = false;
                            RefreshStatus.setNeedsRefresh(true);
                            refreshing = false;
                            return;
                        }

                        // Recreated after a forced clear so addClusterItems and the merge pass
                        // have a set to fill.
                        if (displayedItems == null) {
                            displayedItems = new HashSet<StrikeClusterItem>();
                        }

                        // Clear the strikes from the map if a refresh is pending
                        if (RefreshStatus.needsRefresh()) {
                            // A pending refresh empties the cache and the markers, so this update
                            // takes the full-load branch below, and the request is then marked as
                            // handled.
                            lightningStrikes = null;
                            clusterManager.clearItems();
                            clusterManager.cluster();
                            RefreshStatus.setNeedsRefresh(false);
                        }

                        // Show notification arrived message if needed
                        if (RefreshStatus.getNotificationTime() > 0) {
                            // The notification time is in epoch seconds, and 0 means nothing is
                            // pending.
                            final long notificationTimeSeconds = RefreshStatus.getNotificationTime();

                            // Only show previous notification message if it sent in the last 12 hours
                            if (notificationTimeSeconds > System.currentTimeMillis() / 1000 - 43200) {
                                // Only notifications from the last 43,200 seconds, which is 12
                                // hours, are described. For example, one sent 190 minutes ago
                                // gives elapsedMinutes 190 and elapsedHours round(3.17) = 3.
                                final long elapsedMinutes = Math.round(((System.currentTimeMillis() / 1000 - notificationTimeSeconds) / 60.0));
                                final long elapsedHours = Math.round(((elapsedMinutes / 60.0)));

                                // Get the notification time window from settings
                                int notificationWindow = SettingsPreferences.getTimeWindow(MainActivity.this);
                                // For the message, a stored window of 32 is shown as 30 and 6 as
                                // 5; all other values are used unchanged.
                                if (notificationWindow == 32) {
                                    notificationWindow = 30;
                                }
                                if (notificationWindow == 6) {
                                    notificationWindow = 5;
                                }

                                // Compute notification radius
                                boolean isOutsideRange = true;

                                final int range = SettingsPreferences.getRadius(MainActivity.this);

                                // The dialog is considered only when more minutes have passed than
                                // the unadjusted time window. It is then shown when no strike lies
                                // within range of the current or last known location; the fixed
                                // location is not used here. With no location at all,
                                // isOutsideRange stays true and the dialog is shown.
                                if (elapsedMinutes > SettingsPreferences.getTimeWindow(MainActivity.this)) {
                                    // Test current location
                                    Location testLocation = null;
                                    if (LocationHelper.getCurrentLocation() != null) {
                                        testLocation = LocationHelper.getCurrentLocation();
                                    } else if (LocationHelper.getLastKnownLocation(MainActivity.this) != null)
                                        testLocation = LocationHelper.getLastKnownLocation(MainActivity.this);

                                    if (testLocation != null) {
                                        // Test the new strikes if nothing is cached, otherwise the cached strikes
                                        if (lightningStrikes == null) {
                                            // Uses the incoming selection when the cache was just
                                            // cleared, and the cached set otherwise. Distances in
                                            // meters are compared with the radius in meters, and
                                            // the first strike in range ends the search.
                                            for (final LightningStrike strike : selected) {
                                                final double distMeters = testLocation.distanceTo(strike.getLocation());

                                                if (distMeters <= range) {
                                                    isOutsideRange = false;
                                                    break;
                                                }
                                            }
                                        } else {
                                            for (final LightningStrike strike : lightningStrikes) {
                                                final double distMeters = testLocation.distanceTo(strike.getLocation());

                                                if (distMeters <= range) {
                                                    isOutsideRange = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (isOutsideRange) {
                                        // Display previous notification message
                                        final int notifyTime = notificationWindow;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (activity != null) {
                                                        String alertText = "";
                                                        // Above 120 minutes the hours text is used instead
                                                        // of the minutes text; each formats the elapsed time
                                                        // first and the window second.
                                                        if (elapsedMinutes > 120) {
                                                            alertText = String.format(Locale.US, getString(R.string.previous_notification_hours), elapsedHours, notifyTime);
                                                        } else {
                                                            alertText = String.format(Locale.US, getString(R.string.previous_notification_minutes), elapsedMinutes, notifyTime);
                                                        }

                                                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                        builder.setTitle(R.string.notification_received);
                                                        builder.setMessage(alertText);
                                                        builder.setCancelable(true);
                                                        builder.setPositiveButton(R.string.ok, null);

                                                        final AlertDialog alert = builder.create();
                                                        if (!isFinishing())
                                                            alert.show();
                                                    }
                                                } catch (final Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            // The stored time is reset whether or not the dialog appeared, so each
                            // notification is considered once.
                            RefreshStatus.setNotificationTime(0L);
                        }

                        // With no cache, a full load runs: the selection is copied, items are
                        // built on a worker, and a later UI runnable clusters, zooms, hides the
                        // progress bar and releases the flag. addClusterItems posts addItems
                        // before this thread posts the cluster call, so the UI thread runs them in
                        // that order.
                        if (lightningStrikes == null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        lightningStrikes = new HashSet<LightningStrike>(selected);
                                        addClusterItems(lightningStrikes, false);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (clusterManager != null) {
                                                    clusterManager.cluster();
                                                }

                                                zoomToStrikes();

                                                if (progressBar != null) {
                                                    progressBar.setVisibility(View.GONE);
                                                }

                                                refreshing = false;

                                                // If no lightning, display message
                                                if (lightningStrikes != null && lightningStrikes.size() == 0) {
                                                    // An empty full load shows the no-lightning dialog
                                                    // with the time window in its text, unless the
                                                    // activity is finishing.
                                                    try {
                                                        // Display message that there is no lightning nearby
                                                        String alertText = String.format(Locale.US, getString(R.string.no_lightning_nearby_message),
                                                                SettingsPreferences.getTimeWindow(MainActivity.this));

                                                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                        builder.setTitle(R.string.no_lightning_nearby);
                                                        builder.setMessage(alertText);
                                                        builder.setCancelable(true);
                                                        builder.setPositiveButton(R.string.ok, null);

                                                        final AlertDialog alert = builder.create();
                                                        if (!isFinishing())
                                                            alert.show();

                                                    } catch (final Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    } catch (final Exception ex) {
                                        // The flag is released on failure too, so later updates
                                        // are not blocked.
                                        refreshing = false;
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            // Merge path on a worker. It finds strikes not yet cached, expires old
                            // cached strikes by region and adds the new ones with their markers.
                            // Then, on the UI thread, it removes expired markers and reclusters.
                            // Every exit releases the refreshing flag.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // Attempt to find new lightning strikes in the selected subset
                                        if (lightningStrikes == null)
                                            lightningStrikes = new HashSet<LightningStrike>();

                                        final HashSet<LightningStrike> newStrikes = new HashSet<LightningStrike>();

                                        for (final LightningStrike strike : selected) {
                                            // Depends on LightningStrike equality and hashing to
                                            // tell which strikes are already cached.
                                            if (!lightningStrikes.contains(strike))
                                                newStrikes.add(strike);
                                        }

                                        // Remove expired strikes: always by the time window, and in some regions also after 10 or 25 minutes
                                        final HashSet<LightningStrike> deleteStrikes = new HashSet<LightningStrike>();
                                        // The cache cutoff allows one extra minute. With a
                                        // 30-minute window, cached strikes older than 31 minutes
                                        // are dropped, while their markers already go at 30
                                        // minutes in the loop below.
                                        final long timeWindow = System.currentTimeMillis() - (SettingsPreferences.getTimeWindow(MainActivity.this) + 1) * 60 * 1000;
                                        final long tenMinutes = System.currentTimeMillis() - 10 * 60 * 1000;
                                        final long twentyFiveMinutes = System.currentTimeMillis() - 25 * 60 * 1000;

                                        // Expiry by latitude and longitude box, checked in order.
                                        // Strikes in the first three boxes go after 10 minutes or
                                        // past the window. Strikes north of latitude 17 and west
                                        // of longitude 46, and those at longitude 109 to 167 with
                                        // latitude -50 to -8, go only past the window. All others
                                        // go after 25 minutes or past the window. Latitude 30,
                                        // longitude -10 falls in the first box, so it goes at 10
                                        // minutes even with a 60-minute window.
                                        for (final LightningStrike strike : lightningStrikes) {
                                            // Check the strike's region before deleting
                                            if ((strike.getLocation().getLatitude() >= 20 && strike.getLocation().getLatitude() <= 44.8 && strike.getLocation().getLongitude() >= -57 && strike.getLocation().getLongitude() <= 18) ||
                                                    (strike.getLocation().getLatitude() >= 25 && strike.getLocation().getLatitude() <= 42 && strike.getLocation().getLongitude() >= -66 && strike.getLocation().getLongitude() <= -57) ||
                                                    ((strike.getLocation().getLatitude() >= 26 && strike.getLocation().getLatitude() <= 39 && strike.getLocation().getLongitude() >= -72.3 && strike.getLocation().getLongitude() <= -57))) {
                                                if (strike.getDate().getTime() < tenMinutes || strike.getDate().getTime() < timeWindow) {
                                                    deleteStrikes.add(strike);
                                                }
                                            } else if (!(strike.getLocation().getLatitude() <= 17 || (strike.getLocation().getLongitude() >= 46 && strike.getLocation().getLatitude() >= -11))) {
                                                if (strike.getDate().getTime() < timeWindow) {
                                                    deleteStrikes.add(strike);
                                                }
                                            } else if (strike.getLocation().getLongitude() >= 109 && strike.getLocation().getLongitude() <= 167 && strike.getLocation().getLatitude() <= -8 && strike.getLocation().getLatitude() >= -50) {
                                                if (strike.getDate().getTime() < timeWindow) {
                                                    deleteStrikes.add(strike);
                                                }
                                            } else if (strike.getDate().getTime() < twentyFiveMinutes || strike.getDate().getTime() < timeWindow) {
                                                deleteStrikes.add(strike);
                                            }
                                        }

                                        lightningStrikes.removeAll(deleteStrikes);

                                        // addClusterItems skips strikes already past the window,
                                        // so an old strike in the feed is cached but gets no
                                        // marker.
                                        if (newStrikes.size() > 0) {
                                            lightningStrikes.addAll(newStrikes);
                                            addClusterItems(newStrikes, true);
                                        }

                                        final HashSet<StrikeClusterItem> deleteClusterItems = new HashSet<StrikeClusterItem>();
                                        try {
                                            final int shownTimeWindow = SettingsPreferences.getTimeWindow(MainActivity.this);
                                            // The division by 1000 below turns the age into
                                            // seconds.
                                            final long currTimeMillis = System.currentTimeMillis();

                                            // Marker expiry uses the exact window in seconds, and
                                            // an item whose strike data throws is removed as well.
                                            for (final StrikeClusterItem strike : displayedItems) {
                                                try {
                                                    final long strikeTime = (long) Math.floor((currTimeMillis - strike.getStrike().getDate().getTime()) / 1000);

                                                    if (strikeTime >= shownTimeWindow * 60) {
                                                        deleteClusterItems.add(strike);
                                                    }
                                                } catch (final Exception ex) {
                                                    deleteClusterItems.add(strike);
                                                    ex.printStackTrace();
                                                }
                                            }

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {

                                                        // Remove expired items and display other items if needed
                                                        displayedItems.removeAll(deleteClusterItems);

                                                        // Reclusters only when something was removed or
                                                        // arrived, then passes every remaining item to the
                                                        // renderer's updateItem.
                                                        if (clusterManager != null) {
                                                            if (deleteClusterItems.size() > 0 || newStrikes.size() > 0) {
                                                                clusterManager.removeItems(deleteClusterItems);
                                                                clusterManager.cluster();

                                                                // Update each displayed item in the renderer
                                                                for (final StrikeClusterItem item : displayedItems) {
                                                                    clusterRenderer.updateItem(item);
                                                                }
                                                            }
                                                        }

                                                        // After the first zoom, zoomToStrikes does nothing
                                                        // beyond its checks, so calling it on each merge
                                                        // only matters before that.
                                                        zoomToStrikes();

                                                        refreshing = false;

                                                    } catch (final Exception ex) {
                                                        refreshing = false;
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        } catch (final Exception exx) {
                                            refreshing = false;
                                            exx.printStackTrace();
                                        }
                                    } catch (final Exception ex) {
                                        refreshing = false;
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * On each location update, shows the coverage dialog at most once and syncs the range circle
     * with the fixed or current location. It then enables the my-location layer, forwards map
     * location changes to LocationNotifier and tries the one-time zoom. It returns at once after
     * onDestroy has cleared mapView.
     */
    @Override
    public void onLocationUpdated() {
        if (mapView == null) {
            return;
        }

        // Get my current location
        Location loc = LocationHelper.getCurrentLocation();

        if (loc != null) {
            // The warning fires when longitude is above 30, unless longitude is at least 95 with
            // latitude at or below -10, or when longitude is below -20 with latitude below 15.
            // Examples as (latitude, longitude): (48, 2) and (-33, 151) give no warning, while
            // (10, -60) and (35, 100) do.
            try {
                // Display warning if current location is outside of lightning coverage
                if (!coverageWarningShown && ((loc.getLongitude() > 30 && !((loc.getLongitude() >= 95 || loc.getLongitude() <= -177) && loc.getLatitude() <= -10 && loc.getLongitude() >= -52)) ||
                        (loc.getLongitude() < -20 && loc.getLatitude() < 15))) {
                    coverageWarningShown = true;
                    final Activity activity = MainActivity.this;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.coverage_area);
                                builder.setMessage(R.string.coverage_area_description);
                                builder.setCancelable(true);
                                builder.setPositiveButton(R.string.ok, null);

                                final AlertDialog alert = builder.create();
                                if (!isFinishing())
                                    alert.show();

                            } catch (final Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        final Activity activity = MainActivity.this;
        final Location currentLocation = loc;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                // Initialize the location view
                // Provide users a confirmation of their range display if location range is toggled
                if (SettingsPreferences.isRangeShown(activity)) {
                    // The circle follows the current location without a fixed setting and the
                    // fixed location otherwise. Unlike onResume, when neither exists the existing
                    // circle stays in place.
                    try {
                        // If range is displaying free-roaming location, just update accordingly
                        if (currentLocation != null && SettingsPreferences.getFixedLocation(activity) == null) {
                            if (rangeCircle == null)
                                rangeCircle = map.addCircle(new CircleOptions().center(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).radius(SettingsPreferences.getRadius(activity)).strokeColor(Color.parseColor("#ffff3b")).fillColor(Color.parseColor("#40ffff3b")));
                            else {
                                rangeCircle.setCenter(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                                rangeCircle.setRadius(SettingsPreferences.getRadius(activity));
                            }
                        } else if (SettingsPreferences.getFixedLocation(activity) != null) {
                            Location locForNotif = new Location("");
                            locForNotif.setLatitude(SettingsPreferences.getFixedLocation(activity).getLatitude());
                            locForNotif.setLongitude(SettingsPreferences.getFixedLocation(activity).getLongitude());

                            if (rangeCircle == null)
                                rangeCircle = map.addCircle(new CircleOptions().center(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude())).radius(SettingsPreferences.getRadius(activity)).strokeColor(Color.parseColor("#ffff3b")).fillColor(Color.parseColor("#40ffff3b")));
                            else {
                                rangeCircle.setCenter(new LatLng(locForNotif.getLatitude(), locForNotif.getLongitude()));
                                rangeCircle.setRadius(SettingsPreferences.getRadius(activity));
                            }
                        }
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (rangeCircle != null) {
                        try {
                            rangeCircle.remove();
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }

                        rangeCircle = null;
                    }
                }

                try {
                    // Enabling the my-location layer throws SecurityException without location
                    // permission; the error is printed and the rest still runs.
                    map.setMyLocationEnabled(true);
                } catch (final SecurityException sec) {
                    sec.printStackTrace();
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }

                // Pass location changes from the map on
                map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(final Location location) {
                        try {
                            // Every location reported by the map is passed to LocationNotifier,
                            // and errors are printed.
                            LocationNotifier.notifyLocationChanged(activity, location);
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Tried on every update; it acts only once a strike set and a reference location
                // exist.
                zoomToStrikes();
            }
        });
    }

    /**
     * Wraps each strike younger than the time window in a StrikeClusterItem, adds it to
     * displayedItems on the calling thread and posts a single addItems call to the UI thread. It
     * does not recluster, so callers call cluster() afterwards.
     */
    private void addClusterItems(final HashSet<LightningStrike> addTheseStrikes, final boolean delay) {
        final HashSet<StrikeClusterItem> addTheseItems = new HashSet<StrikeClusterItem>();
        final int shownTimeWindow = SettingsPreferences.getTimeWindow(MainActivity.this);

        try {
            for (final LightningStrike strike : addTheseStrikes) {
                try {
                    final long strikeTime = (long) Math.floor((System.currentTimeMillis() - strike.getDate().getTime()) / 1000);

                    if (strikeTime < shownTimeWindow * 60) {
                        final StrikeClusterItem item = new StrikeClusterItem(strike.getLocation().getLatitude(), strike.getLocation().getLongitude(), strike);
                        addTheseItems.add(item);

                        // displayedItems can be null after a forced clear; the items then reach
                        // the cluster manager only.
                        if (displayedItems != null)
                            displayedItems.add(item);
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Cluster all the current (non-expired) items
            if (addTheseItems.size() > 0 && clusterManager != null) {
                // Nothing is posted when no item qualified or the map is not ready.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        clusterManager.addItems(addTheseItems);
                    }
                });
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the radar source: the RainViewer tile cache keyed by radar timestamp when one is
     * known, otherwise a bounding-box image request chosen by countryCode.
     */
    private URL buildRadarUrl(int x, int y, int z, long tMillis) {
        String urlStr = "";

        // RainViewer tiles are addressed by timestamp, a size of 256 and z/x/y in standard
        // top-down rows, which is why no row flip is needed here.
        if (RefreshStatus.getRadarTimestamp() > 0) {
            // Use RainViewer radar when a radar timestamp is available
            urlStr = "https://tilecache.rainviewer.com/v2/radar/" + RefreshStatus.getRadarTimestamp() + "/256/" + z + "/" + x + "/" + y + "/6/1_1.png";
        } else if (countryCode.equals("us")) {
            final float[] bounds = tileBoundsMeters(x, y, z);
            // bbox is written as minX,minY,maxX,maxY in Web Mercator meters. tileBoundsMeters
            // returns minX, maxX, minY, maxY, hence the index order 0, 2, 1, 3. At z = 1, x = 0, y
            // = 0 this gives -20037508, 0, 0, 20037508.
            final String bbox = bounds[0] + "," + bounds[2] + "," + bounds[1] + "," + bounds[3];
            // The nowcoast.noaa.gov export uses spatial reference 102100 for both the box and the
            // image and passes tMillis as both ends of the time range, where %2C is an encoded
            // comma.
            urlStr = "https://nowcoast.noaa.gov/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?dpi=96&transparent=true&label=png32&bbox=" + bbox + "&bboxSR=102100&imageSR=102100&size=256%2C256&layers=show%3A3&f=image&time=" + tMillis + "%2C" + tMillis;
        } else if (countryCode.equals("ca")) {
            final float[] bounds = tileBoundsMeters(x, y, z);
            final String bbox = bounds[0] + "," + bounds[2] + "," + bounds[1] + "," + bounds[3];
            // Canada and the fallback send the same WMS GetMap request to geo.weather.gc.ca, using
            // SRS EPSG:900913 and a 256 x 256 image. Only the LAYERS value differs between them.
            urlStr = "http://geo.weather.gc.ca/geomet/?service=WMS&LAYERS=HRDPS.CONTINENTAL_RT&FORMAT=image%2Fpng&SRS=EPSG%3A900913&TRANSPARENT=TRUE&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&BBOX=" + bbox + "&WIDTH=256&HEIGHT=256";
        } else {
            final float[] bounds = tileBoundsMeters(x, y, z);
            final String bbox = bounds[0] + "," + bounds[2] + "," + bounds[1] + "," + bounds[3];
            urlStr = "http://geo.weather.gc.ca/geomet/?service=WMS&LAYERS=GDPS.ETA_RT&FORMAT=image%2Fpng&SRS=EPSG%3A900913&TRANSPARENT=TRUE&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&STYLES=&BBOX=" + bbox + "&WIDTH=256&HEIGHT=256";
        }

        URL url;
        try {
            // A malformed URL is printed and rethrown as an AssertionError, which reaches the
            // weather tile provider's getTileUrl.
            url = new URL(urlStr);
        } catch (final MalformedURLException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }
        return url;
    }

}
