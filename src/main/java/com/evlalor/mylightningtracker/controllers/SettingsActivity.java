/*
 * Lets the user pick the radius for lightning notifications on a seek bar and see it as a yellow
 * circle on a map around the notification location. That location is either the device's last
 * known position or a custom location saved in preferences. The radius is shared state in meters,
 * from 0 to 320000, and the seek bar maps its 0–100 range onto it linearly. onCreate reads
 * preferences and wires up the listeners, onResume reloads the location and creates the circle and
 * marker once, and updateNotificationInfo rewrites the summary text and resizes the circle after
 * each change. The radius is saved, and a data refresh is triggered, when the toolbar close icon
 * or the back key is used.
 */
package com.evlalor.mylightningtracker.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.google.maps.android.SphericalUtil;
import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.managers.AdManager;
import com.evlalor.mylightningtracker.managers.DataRefreshManager;
import com.evlalor.mylightningtracker.managers.LocationHelper;
import com.evlalor.mylightningtracker.managers.NotificationSettings;
import com.evlalor.mylightningtracker.managers.PermissionChecker2;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;
import com.evlalor.mylightningtracker.models.SavedLocation;

import java.text.DecimalFormat;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    private MapView mapView;
    /**
     * Stays null until the map callback in onResume adds it, which needs a known location. It is
     * set back to null when the user switches to the current location and none is known.
     */
    private Circle radiusCircle;
    /**
     * Created together with the circle and placed at the same centre. It is shown only while a
     * custom location is stored, and hidden while the device location is followed.
     */
    private Marker marker;
    private TextView locationText;
    private TextView lowestValueText;
    private TextView highestValueText;
    private SeekBar radiusSeekBar;
    private RelativeLayout adsLayout;
    /**
     * Notification radius in meters, kept within 0–320000 so it fits the seek bar. It is saved as
     * a rounded int by saveAndClose and onKeyDown.
     */
    private double radiusMeters;
    /**
     * Either the stored custom location copied into a Location, or the last location known to
     * LocationHelper. It may be null when neither exists, and every map step checks for that.
     */
    private Location currentLocation;
    /**
     * Read once when the activity is created. In "automatic" units mode a country of US or GB
     * selects miles.
     */
    private Locale locale = Locale.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mapView = findViewById(R.id.map);

        // set the toolbar and its navigation
        Toolbar mainToolbar = findViewById(R.id.toolbar);
        mainToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        setSupportActionBar(mainToolbar);
        mainToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose();
            }
        });

        // A stored 0 is ambiguous, so the next check asks whether a radius was ever saved. A
        // radius the user deliberately set to 0 is kept, and only a missing one becomes the 60000
        // m default.
        radiusMeters = SettingsPreferences.getNotificationRadius(this);

        if (radiusMeters == 0 && !SettingsPreferences.hasNotificationRadius(this)) {
            radiusMeters = 60000;
        }

        // Clamps to 320000 m, the value that the seek bar's maximum of 100 stands for, so the
        // progress computed below never exceeds 100.
        if (radiusMeters >= 320000){
            radiusMeters = 320000;
        }

        radiusSeekBar = findViewById(R.id.seekBar);
        radiusSeekBar.setMax(100);
        // Integer truncation applies here: the 60000 m default gives 100*60000/320000 = 18.75, so
        // the progress is 18. The listener is attached only later, so this call does not overwrite
        // radiusMeters with 18*3200 = 57600.
        radiusSeekBar.setProgress((int) (100*radiusMeters/320000));

        locationText = findViewById(R.id.mainTextView);
        lowestValueText = findViewById(R.id.lowestValue);
        highestValueText = findViewById(R.id.highestValue);

        // are miles being used instead of km?
        boolean isMiles = false;
        // Unit choice: "automatic" follows the locale's country, an explicit "mi" selects miles,
        // and any other stored value falls through to kilometres. The same logic is repeated in
        // onResume and updateNotificationInfo, and all three copies must stay in sync.
        if (SettingsPreferences.getUnits(this).equals("automatic")){
            if (locale.getCountry().equals("US") || locale.getCountry().equals("GB")){
                isMiles = true;
            }else{
                isMiles = false;
            }
        } else {
            if (SettingsPreferences.getUnits(this).equals("mi")) {
                isMiles = true;
            }
        }

        if (isMiles){
            // The end labels of the bar are fixed. 320000 m is about 198.8 mi, which the summary
            // text rounds up to the 200 shown here.
            highestValueText.setText(String.format(getString(R.string.miles_number), new DecimalFormat("0").format(200)));
            lowestValueText.setText(String.format(getString(R.string.miles_number), new DecimalFormat("0").format(0)));
        }else{
            highestValueText.setText(String.format(getString(R.string.km_number), new DecimalFormat("0").format(320)));
            lowestValueText.setText(String.format(getString(R.string.km_number), new DecimalFormat("0").format(0)));
        }

        if (SettingsPreferences.getCustomLocation(this) != null){
            // The Location is built from the stored latitude and longitude only, with an empty
            // provider name.
            currentLocation = new Location("");
            currentLocation.setLatitude(SettingsPreferences.getCustomLocation(this).getLatitude());
            currentLocation.setLongitude(SettingsPreferences.getCustomLocation(this).getLongitude());
        } else{
            currentLocation = LocationHelper.getLastLocation();
        }

        // set up the map
        if (PermissionChecker2.hasPermissions(this) && mapView != null){
            mapView.onCreate(savedInstanceState);
            final Activity activity = this;
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Each map-style value picks a map type and, for "dark", a raw JSON style. Any
                    // other stored value leaves the map's current type and style untouched.
                    if (SettingsPreferences.getMapStyle(activity).equals("dark")){
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_style));
                    } else if (SettingsPreferences.getMapStyle(activity).equals("hybrid")){
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        googleMap.setMapStyle(null);
                    } else if (SettingsPreferences.getMapStyle(activity).equals("standard")){
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setMapStyle(null);
                    }

                    // The blue my-location layer is shown only while the device location is
                    // followed. The SecurityException is caught in case the location permission is
                    // missing at this point.
                    if (SettingsPreferences.getCustomLocation(activity) == null){
                        try {
                            googleMap.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            googleMap.setMyLocationEnabled(false);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }

                    if (currentLocation != null){
                        // Runs once the map exists so the circle, if already created, is sized and
                        // centred. Without a location there is nothing to place.
                        updateNotificationInfo();
                    }
                }
            });
        }

        // Called right away, without waiting for the map, so the summary text and the seek bar's
        // enabled state are correct before the map loads.
        updateNotificationInfo();

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step is 3200 m, so progress 50 gives 0.5*320000 = 160000 m and progress 100
                // gives 320000 m.
                radiusMeters = (((double)progress)/100)*320000;
                updateNotificationInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        final Activity activity = this;
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // A tap on the summary text offers a choice between the device location and a
                // custom one picked in another screen.
                AlertDialog.Builder mainAlertBuilder = new AlertDialog.Builder(activity);
                mainAlertBuilder.setTitle(getString(R.string.location));
                mainAlertBuilder.setMessage(getString(R.string.which_location))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.current_location),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // Clearing the custom location makes later reads fall
                                            // back to the device location. The marker is hidden
                                            // because it only marks a custom location.
                                            SettingsPreferences.setCustomLocation(activity, null);
                                            currentLocation = LocationHelper.getLastLocation();
                                            if (marker != null)
                                                marker.setVisible(false);

                                            if (radiusCircle != null){
                                                // With no device location the circle is removed and
                                                // nulled. onResume then recreates it once a location
                                                // is known, and otherwise it is only shown again.
                                                if (currentLocation == null){
                                                    radiusCircle.setVisible(false);
                                                    radiusCircle.remove();
                                                    radiusCircle = null;
                                                } else {
                                                    radiusCircle.setVisible(true);
                                                }

                                            }

                                            mapView.getMapAsync(new OnMapReadyCallback() {
                                                @Override
                                                public void onMapReady(GoogleMap googleMap) {
                                                    try {
                                                        // Turns the my-location layer back on, which matches
                                                        // the rule used when no custom location is stored.
                                                        googleMap.setMyLocationEnabled(true);
                                                    } catch (SecurityException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            // Recentres the circle on the new location and
                                            // rewrites the text for the device-location case.
                                            updateNotificationInfo();

                                            dialog.dismiss();
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                        )
                        .setNeutralButton(
                                getString(R.string.custom),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            dialog.dismiss();
                                            // The choice is made in ChangeLocationActivity. When
                                            // the user returns, onResume rereads the custom
                                            // location and moves the marker and circle.
                                            Intent intent = new Intent(activity, ChangeLocationActivity.class);
                                            startActivity(intent);
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                        );
                AlertDialog alert = mainAlertBuilder.create();
                alert.show();
            }

        });

        // make ads
        try {
            adsLayout = findViewById(R.id.ads);
            // Ad failures are caught so they cannot stop the screen from opening.
            AdManager.getInstance(this).showAds(adsLayout, this, AdManager.AD_SETTINGS);
            AdManager.getInstance(this).loadAds();
        } catch (Exception e){
            e.printStackTrace();
        }

        // The return value is discarded here. The same call's result is used in onResume and
        // updateNotificationInfo as the second test for whether any location is known.
        LocationHelper.getLocation(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public void onDestroy() {
        // Forwards destruction to the map view and drops the reference, so the null checks in the
        // other lifecycle methods skip it afterwards.
        super.onDestroy();
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
            mapView = null;
        } catch (Exception ignored){ }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // check if the back button was pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // save the radius
            SettingsPreferences.setNotificationRadius(this, (int)Math.round(radiusMeters));
            DataRefreshManager.refresh(getApplicationContext());
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            if (mapView != null) {
                mapView.onLowMemory();
            }
        } catch (Exception ignored){ }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.moreSettingsButton) {
            // Opens the extra settings screen. True is returned for every item, whichever was
            // selected.
            startActivity(new Intent(this, MoreSettingsActivity.class));
        }

        return true;
    }

    @Override
    public void onPause() {
        // The pause is forwarded to the map view, and running ads are paused. Each part is wrapped
        // so that a failure in one does not block the other.
        super.onPause();
        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception ignored){ }

        try {
            // pause any running ads
            AdManager.getInstance(this).pause(this);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, including after ChangeLocationActivity and
        // MoreSettingsActivity. For that reason the ads, map style, location, marker, circle and
        // text are all rebuilt from preferences here.
        super.onResume();
        try {
            // check the ads
            adsLayout = findViewById(R.id.ads);
            AdManager.getInstance(this).showAds(adsLayout, this, AdManager.AD_SETTINGS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            AdManager.getInstance(this).resume(this);
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (mapView != null){
                mapView.onResume();
            }

            final Activity activity = this;
            // Reapplies the map style and the my-location layer each time, so a style or location
            // choice stored while this screen was hidden takes effect. Any exception here,
            // including one from a null map view, is swallowed by the outer catch.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (SettingsPreferences.getMapStyle(activity).equals("dark")){
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_style));
                    } else if (SettingsPreferences.getMapStyle(activity).equals("hybrid")){
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        googleMap.setMapStyle(null);
                    } else if (SettingsPreferences.getMapStyle(activity).equals("standard")){
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        googleMap.setMapStyle(null);
                    }

                    if (SettingsPreferences.getCustomLocation(activity) == null){
                        try {
                            googleMap.setMyLocationEnabled(true);
                        } catch (SecurityException e){
                            e.printStackTrace();
                        }
                    } else{
                        try {
                            googleMap.setMyLocationEnabled(false);
                        } catch (SecurityException e){
                            e.printStackTrace();
                        }
                    }

                }
            });
        } catch (Exception ignored){ }


        try {
            // Reloads the location, because the custom location may have been changed or cleared
            // while away.
            if (SettingsPreferences.getCustomLocation(this) != null){
                currentLocation = new Location("");
                currentLocation.setLatitude(SettingsPreferences.getCustomLocation(this).getLatitude());
                currentLocation.setLongitude(SettingsPreferences.getCustomLocation(this).getLongitude());
            } else{
                currentLocation = LocationHelper.getLastLocation();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try{
            // Moves the existing marker to the reloaded location. If currentLocation is null the
            // call throws, the catch below handles it, and the marker stays where it was.
            if (marker != null){
                // update the marker's location if necessary
                marker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                if (SettingsPreferences.getCustomLocation(this) == null){
                    marker.setVisible(false);
                } else {
                    marker.setVisible(true);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try{
            if (currentLocation != null){
                // The circle and marker are created only once, in the first resume with a known
                // location. Later resumes just recentre the circle.
                if (radiusCircle != null){
                    radiusCircle.setCenter(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                } else{
                    final Activity activity = this;
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // add circle to map
                            radiusCircle = googleMap.addCircle(new CircleOptions()
                                    .center(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                                    .radius(radiusMeters)
                                    .strokeColor(Color.parseColor("#ffff3b"))
                                    .fillColor(Color.parseColor("#40ffff3b")));

                            // add marker to map
                            marker = googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                                    .title(getString(R.string.fixed_location_for_notifications)));

                            // The marker follows the same visibility rule as elsewhere: shown only
                            // for a custom location.
                            if (SettingsPreferences.getCustomLocation(activity) == null){
                                marker.setVisible(false);
                            } else{
                                marker.setVisible(true);
                            }

                            // zoom to circle
                            LatLngBounds bounds = boundsAround(radiusCircle.getCenter(), radiusMeters);
                            try {
                                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds,150);
                                googleMap.moveCamera(update);
                            } catch (Exception e){
                                try {
                                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds,20);
                                    googleMap.moveCamera(update);
                                } catch (Exception e2){
                                    e2.printStackTrace();
                                }
                            }

                        }
                    });
                }
            } else{
                if (radiusCircle != null){
                    radiusCircle.setVisible(false);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Units are recomputed here rather than cached, because the unit setting may have been
        // changed in another screen.
        boolean isMiles = false;
        if (SettingsPreferences.getUnits(this).equals("automatic")){
            if (locale.getCountry().equals("US") || locale.getCountry().equals("GB")){
                isMiles = true;
            }else{
                isMiles = false;
            }
        } else{
            if (SettingsPreferences.getUnits(this).equals("mi")){
                isMiles = true;
            }
        }

        try{
            if (isMiles){
                highestValueText.setText(String.format(getString(R.string.miles_number), new DecimalFormat("0").format(200)));
                lowestValueText.setText(String.format(getString(R.string.miles_number), new DecimalFormat("0").format(0)));
            }else{
                highestValueText.setText(String.format(getString(R.string.km_number), new DecimalFormat("0").format(320)));
                lowestValueText.setText(String.format(getString(R.string.km_number), new DecimalFormat("0").format(0)));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Order of the summary text cases: unknown location first, then a missing or empty
        // notification token, which both show the disabled text. Only after those does the radius
        // text appear, and only then is the seek bar enabled.
        if (currentLocation == null && LocationHelper.getLocation(this) == null) {
            locationText.setText(R.string.no_notifications_location_unknown);
            radiusSeekBar.setEnabled(false);
        } else if (NotificationSettings.getToken(this) == null) {
            locationText.setText(R.string.no_notifications_disabled_notifications);
            radiusSeekBar.setEnabled(false);
        } else if (NotificationSettings.getToken(this).length() == 0) {
            locationText.setText(R.string.no_notifications_disabled_notifications);
            radiusSeekBar.setEnabled(false);
        } else {
            SavedLocation customLocation = SettingsPreferences.getCustomLocation(this);
            if (customLocation == null) {
                if (isMiles) {
                    // Meters to miles: 160000 m gives 99.42 mi, shown as "99". 320000 m gives
                    // 198.84 mi, and values at or above 198.5 are shown as 200 to match the end
                    // label.
                    double radiusMiles = 0.000621371 * radiusMeters;
                    if (radiusMiles >= 198.5){
                        radiusMiles = 200;
                    }
                    locationText.setText(String.format(getString(R.string.you_will_be_notified_miles), new DecimalFormat("0").format(radiusMiles)));
                } else {
                    // 160000 m gives 160 km. DecimalFormat("0") rounds to a whole number using its
                    // default half-even rule.
                    double radiusKm = radiusMeters/1000;
                    locationText.setText(String.format(getString(R.string.you_will_be_notified_km), new DecimalFormat("0").format(radiusKm)));
                }
            } else {
                String customLocationText = "";
                // A null name becomes empty text, and only the part before the first comma is
                // shown, so "Town, Region" appears as "Town".
                customLocationText = SettingsPreferences.getCustomLocation(this).getName();
                if (customLocationText == null) {
                    customLocationText = "";
                }

                if (customLocationText.contains(",")) {
                    String[] arr = customLocationText.split(",");
                    customLocationText = arr[0]; // only show the first part
                }

                if (isMiles) {
                    double radiusMiles = 0.000621371 * radiusMeters;
                    if (radiusMiles >= 198.5){
                        radiusMiles = 200;
                    }
                    locationText.setText(String.format(getString(R.string.you_will_be_notified_custom_miles), new DecimalFormat("0").format(radiusMiles), customLocationText));
                } else {
                    double radiusKm = radiusMeters/1000;
                    locationText.setText(String.format(getString(R.string.you_will_be_notified_custom_km), new DecimalFormat("0").format(radiusKm), customLocationText));
                }
            }
            // make editable
            radiusSeekBar.setEnabled(true);
        }

        // The circle is resized to the current radius. The camera is refitted only for radii of
        // 20000 m or more, so smaller circles leave the existing zoom unchanged.
        if (radiusCircle != null){
            radiusCircle.setRadius(radiusMeters);

            if (radiusMeters >= 20000) {
                // zoom to circle
                LatLngBounds bounds = boundsAround(radiusCircle.getCenter(), radiusMeters);
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds,150);
                            googleMap.moveCamera(update);
                        } catch (Exception e){
                            try {
                                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds,20);
                                googleMap.moveCamera(update);
                            } catch (Exception e2){
                                e2.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // The map view state is saved before super, and a null map view is ignored by the
            // catch.
            mapView.onSaveInstanceState(outState);
        } catch (Exception ignored){ }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Forwards onStart to the map view. After onDestroy the reference is null, and the
            // catch absorbs that case.
            mapView.onStart();
        } catch (Exception ignored){ }
    }

    /**
     * Called from the seek bar listener, the map-ready callback and the location dialog. It
     * repeats onResume's text logic and also recentres the circle on currentLocation, but it never
     * creates the circle or marker.
     */
    private void updateNotificationInfo(){
        boolean isMiles = false;
        if (SettingsPreferences.getUnits(this).equals("automatic")){
            if (locale.getCountry().equals("US") || locale.getCountry().equals("GB")){
                isMiles = true;
            }else{
                isMiles = false;
            }
        } else {
            if (SettingsPreferences.getUnits(this).equals("mi")){
                isMiles = true;
            }
        }

        // Same case order as in onResume: unknown location, then missing or empty token, then the
        // radius text with the seek bar enabled.
        if (currentLocation == null && LocationHelper.getLocation(this) == null){
            locationText.setText(R.string.no_notifications_location_unknown);
            radiusSeekBar.setEnabled(false);
        } else if (NotificationSettings.getToken(this) == null) {
            locationText.setText(R.string.no_notifications_disabled_notifications);
            radiusSeekBar.setEnabled(false);
        } else if (NotificationSettings.getToken(this).length() == 0) {
            locationText.setText(R.string.no_notifications_disabled_notifications);
            radiusSeekBar.setEnabled(false);
        } else{
            SavedLocation customLocation = SettingsPreferences.getCustomLocation(this);
            if (customLocation == null){
                if(isMiles){
                    // Same conversion as in onResume: radii of 198.5 mi and above, reached only
                    // near the 320000 m end, display as 200.
                    double radiusMiles = 0.000621371 * radiusMeters;
                    if (radiusMiles >= 198.5){
                        radiusMiles = 200;
                    }
                    locationText.setText(String.format(getString(R.string.you_will_be_notified_miles), new DecimalFormat("0").format(radiusMiles)));
                }else{
                    double radiusKm = radiusMeters/1000;
                    locationText.setText(String.format(getString(R.string.you_will_be_notified_km), new DecimalFormat("0").format(radiusKm)));
                }
            } else {
                String customLocationText = "";
                customLocationText = SettingsPreferences.getCustomLocation(this).getName();
                if (customLocationText == null){
                    customLocationText = "";
                }

                if (customLocationText.contains(",")) {
                    String[] arr = customLocationText.split(",");
                    customLocationText = arr[0]; // only show the first part
                }

                if(isMiles){
                    double radiusMiles = 0.000621371 * radiusMeters;
                    if (radiusMiles >= 198.5){
                        radiusMiles = 200;
                    }
                    locationText.setText(String.format(getString(R.string.you_will_be_notified_custom_miles), new DecimalFormat("0").format(radiusMiles), customLocationText));
                }else{
                    double radiusKm = radiusMeters/1000;
                    locationText.setText(String.format(getString(R.string.you_will_be_notified_custom_km), new DecimalFormat("0").format(radiusKm), customLocationText));
                }
            }
            // make editable
            radiusSeekBar.setEnabled(true);
        }

        if (radiusCircle != null){
            // Resizing happens whenever the circle exists. The centre is moved only when a
            // location is known, so a null location leaves the old centre in place.
            radiusCircle.setRadius(radiusMeters);
            try {
                if (currentLocation != null){
                    radiusCircle.setCenter(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // As in onResume, camera zoom starts at 20000 m. During dragging this refits the map
            // on every progress step at or above that value.
            if (radiusMeters >= 20000) {
                // zoom to circle
                LatLngBounds bounds = boundsAround(radiusCircle.getCenter(), radiusMeters);
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        try {
                            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds,150);
                            googleMap.moveCamera(update);
                        } catch (Exception e){
                            try {
                                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds,20);
                                googleMap.moveCamera(update);
                            } catch (Exception e2){
                                e2.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the radius rounded to whole meters and asks DataRefreshManager to refresh, so the new
     * radius is picked up, before closing the screen.
     */
    public void saveAndClose(){
        SettingsPreferences.setNotificationRadius(this, (int)Math.round(radiusMeters));
        DataRefreshManager.refresh(getApplicationContext());
        finish();
    }

    /**
     * Returns the square that just encloses a circle of the given radius. Offsetting by r*sqrt(2)
     * along headings 225° and 45°, measured clockwise from north, lands r south and r west, and r
     * north and r east, of the centre. For r = 20000 m each corner lies about 28284 m away
     * diagonally. The offsets are computed on a sphere, so the result is exact only approximately
     * far from the poles.
     */
    public LatLngBounds boundsAround(LatLng center, double radiusMeters){
        LatLng southwest = SphericalUtil.computeOffset(center, radiusMeters * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radiusMeters * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

}
