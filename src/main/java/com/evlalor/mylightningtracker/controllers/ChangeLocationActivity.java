package com.evlalor.mylightningtracker.controllers;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;
import com.evlalor.mylightningtracker.models.SavedLocation;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Screen for choosing the place notifications are measured from: the user enters a place name, the
 * platform Geocoder resolves it, and the first match is saved as the custom location (named by its
 * address) before the screen closes.
 */
public class ChangeLocationActivity extends AppCompatActivity {

    private EditText placeNameText;
    private Button searchButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_location);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        placeNameText = findViewById(R.id.placeName);
        searchButton = findViewById(R.id.searchButton);
        statusText = findViewById(R.id.statusText);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPlace();
            }
        });
        placeNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a lookup; returning false leaves other
                // actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPlace();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Looks the entered name up off the UI thread (the Geocoder may ask a server): through the
     * Geocoder's own callback where the platform has it (API 33), else on a worker thread.
     */
    private void searchPlace() {
        final String placeName = placeNameText.getText().toString().trim();
        // Empty or blank input does nothing, and the status text stays as it was.
        if (placeName.length() == 0) {
            return;
        }
        // Without a geocoder backend on the device, no lookup can succeed, so this says so at
        // once.
        if (!Geocoder.isPresent()) {
            statusText.setText(R.string.place_search_unavailable);
            return;
        }

        // Re-enabled in onPlaceFound, whatever the outcome.
        searchButton.setEnabled(false);
        statusText.setText(R.string.searching_place);
        final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        if (Build.VERSION.SDK_INT >= 33) {
            // One result is asked for, as only the first match is used.
            geocoder.getFromLocationName(placeName, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    showResult(placeName, addresses, false);
                }

                @Override
                public void onError(String errorMessage) {
                    showResult(placeName, null, true);
                }
            });
            // Returns so the blocking lookup below is not made as well.
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = null;
                boolean failed = false;
                try {
                    addresses = geocoder.getFromLocationName(placeName, 1);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    failed = true;
                }
                showResult(placeName, addresses, failed);
            }
        }).start();
    }

    /**
     * Both lookup paths may call back off the main thread, so the views are only touched through
     * runOnUiThread.
     */
    private void showResult(final String placeName, final List<Address> addresses, final boolean failed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPlaceFound(placeName, addresses, failed);
            }
        });
    }

    private void onPlaceFound(String placeName, List<Address> addresses, boolean failed) {
        // The user may have closed the screen during the lookup; then nothing is saved.
        if (isFinishing()) {
            return;
        }
        searchButton.setEnabled(true);
        if (failed) {
            statusText.setText(R.string.place_search_failed);
        } else if (addresses == null || addresses.isEmpty()) {
            statusText.setText(getString(R.string.place_not_found, placeName));
        } else {
            Address address = addresses.get(0);
            // getMaxAddressLineIndex is -1 when the address has no lines; then the typed name
            // names the location.
            String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : placeName;
            SettingsPreferences.setCustomLocation(this, new SavedLocation(address.getLatitude(), address.getLongitude(), name));
            // The screen closes only after a match was saved; after a failure it stays open for
            // another try.
            finish();
        }
    }
}
