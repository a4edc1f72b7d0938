package com.evlalor.mylightningtracker.controllers;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.managers.LocationHelper;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;
import com.evlalor.mylightningtracker.models.LightningStrike;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Dialog with the details of one strike: when it struck, how far it is from the device and where
 * it is. The strike comes in the arguments under {@link #ARG_LIGHTNING}.
 */
public class StrikeDetailFragment extends DialogFragment {
    public static final String ARG_LIGHTNING = "com.evlalor.mylightningtracker.controllers.lightning";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must hold a LightningStrike; without them this fails with a
        // NullPointerException.
        LightningStrike strike = (LightningStrike) getArguments().getSerializable(ARG_LIGHTNING);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_strike_detail, null);

        // Whole minutes, cut toward zero: 119 seconds ago gives 1, and a strike time slightly in
        // the future gives 0.
        long minutesAgo = (System.currentTimeMillis() - strike.getDate().getTime()) / 60000;
        ((TextView) view.findViewById(R.id.strikeTime)).setText(getString(R.string.strike_time,
                DateFormat.getTimeFormat(getActivity()).format(strike.getDate()), minutesAgo));

        Location strikeLocation = strike.getLocation();
        // Null when there is no fix at all; the distance then reads as unknown.
        Location deviceLocation = LocationHelper.getLastKnownLocation(getActivity());
        TextView distanceText = view.findViewById(R.id.strikeDistance);
        if (deviceLocation == null) {
            distanceText.setText(R.string.strike_distance_unknown);
        } else {
            double meters = deviceLocation.distanceTo(strikeLocation);
            if (isMiles()) {
                // 0.000621371 miles per meter: 5000 m shows as "3.1".
                distanceText.setText(getString(R.string.strike_distance_miles, new DecimalFormat("0.0").format(0.000621371 * meters)));
            } else {
                // 1500 m shows as "1.5". DecimalFormat follows the default locale, so the
                // separator may be a comma, while the position below always uses Locale.US with
                // four decimals.
                distanceText.setText(getString(R.string.strike_distance_km, new DecimalFormat("0.0").format(meters / 1000)));
            }
        }

        ((TextView) view.findViewById(R.id.strikePosition)).setText(getString(R.string.strike_position,
                String.format(Locale.US, "%.4f", strikeLocation.getLatitude()),
                String.format(Locale.US, "%.4f", strikeLocation.getLongitude())));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.strike_details)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * Same unit rule as the settings screen: "automatic" means miles in the US and GB.
     */
    private boolean isMiles() {
        String units = SettingsPreferences.getUnits(getActivity());
        if (units.equals("automatic")) {
            String country = Locale.getDefault().getCountry();
            return country.equals("US") || country.equals("GB");
        }
        // Any stored value other than "automatic" and "mi" means kilometers.
        return units.equals("mi");
    }
}
