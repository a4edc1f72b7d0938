package com.evlalor.mylightningtracker.controllers;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evlalor.mylightningtracker.R;
import com.evlalor.mylightningtracker.managers.SettingsPreferences;

/**
 * The settings the map reads that the notification screen does not edit: units, map style, time
 * window, which strikes are shown, the radius circle and the automatic zoom. Each change is stored
 * at once; the main map applies it when it comes back to the front.
 */
public class MoreSettingsActivity extends AppCompatActivity {

    /**
     * Each pair of arrays is matched by index: button i stores value i, so both must keep the same
     * length and order.
     */
    private static final int[] UNIT_BUTTONS = {R.id.unitsAutomatic, R.id.unitsKm, R.id.unitsMiles};
    private static final String[] UNIT_VALUES = {"automatic", "km", "mi"};
    private static final int[] MAP_STYLE_BUTTONS = {R.id.mapStyleDark, R.id.mapStyleHybrid, R.id.mapStyleStandard};
    private static final String[] MAP_STYLE_VALUES = {"dark", "hybrid", "standard"};
    // The map shows 6 minutes as 5 and 32 as 30.
    private static final int[] TIME_WINDOW_BUTTONS = {R.id.timeWindow5, R.id.timeWindow15, R.id.timeWindow30};
    /**
     * Stored as numbers: the values go through Integer.parseInt and are matched against
     * String.valueOf of the stored int, so "6" matches 6 but "06" would match nothing.
     */
    private static final String[] TIME_WINDOW_VALUES = {"6", "15", "32"};
    private static final int[] MODE_BUTTONS = {R.id.modeNearby, R.id.modeAll};
    private static final String[] MODE_VALUES = {"nearby", "all"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RadioGroup unitsGroup = findViewById(R.id.unitsGroup);
        // The check is set before the listener, so showing the stored choice writes nothing back.
        // A stored value not offered here leaves no button checked, and the preference keeps it
        // until the user picks one.
        unitsGroup.check(buttonFor(SettingsPreferences.getUnits(this), UNIT_VALUES, UNIT_BUTTONS));
        unitsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SettingsPreferences.setUnits(MoreSettingsActivity.this, valueFor(checkedId, UNIT_BUTTONS, UNIT_VALUES));
            }
        });

        RadioGroup mapStyleGroup = findViewById(R.id.mapStyleGroup);
        mapStyleGroup.check(buttonFor(SettingsPreferences.getMapStyle(this), MAP_STYLE_VALUES, MAP_STYLE_BUTTONS));
        mapStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SettingsPreferences.setMapStyle(MoreSettingsActivity.this, valueFor(checkedId, MAP_STYLE_BUTTONS, MAP_STYLE_VALUES));
            }
        });

        RadioGroup timeWindowGroup = findViewById(R.id.timeWindowGroup);
        // The stored minutes become text to be looked up among the values, e.g. 15 gives "15".
        timeWindowGroup.check(buttonFor(String.valueOf(SettingsPreferences.getTimeWindow(this)), TIME_WINDOW_VALUES, TIME_WINDOW_BUTTONS));
        timeWindowGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The chosen value goes back to minutes, e.g. "32" is stored as 32.
                SettingsPreferences.setTimeWindow(MoreSettingsActivity.this,
                        Integer.parseInt(valueFor(checkedId, TIME_WINDOW_BUTTONS, TIME_WINDOW_VALUES)));
            }
        });

        RadioGroup modeGroup = findViewById(R.id.modeGroup);
        modeGroup.check(buttonFor(SettingsPreferences.getMode(this), MODE_VALUES, MODE_BUTTONS));
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SettingsPreferences.setMode(MoreSettingsActivity.this, valueFor(checkedId, MODE_BUTTONS, MODE_VALUES));
            }
        });

        Switch rangeShownSwitch = findViewById(R.id.rangeShownSwitch);
        // As with the radio groups, the state is set before the listener, so setup stores nothing.
        rangeShownSwitch.setChecked(SettingsPreferences.isRangeShown(this));
        rangeShownSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPreferences.setRangeShown(MoreSettingsActivity.this, isChecked);
            }
        });

        Switch autoZoomSwitch = findViewById(R.id.autoZoomSwitch);
        autoZoomSwitch.setChecked(SettingsPreferences.isAutoZoomEnabled(this));
        autoZoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPreferences.setAutoZoomEnabled(MoreSettingsActivity.this, isChecked);
            }
        });
    }

    /** The radio button of a stored value, or -1 (none checked) for a value the screen doesn't offer. */
    private static int buttonFor(String value, String[] values, int[] buttons) {
        // The first equal value wins; a null value matches nothing and gives -1.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return buttons[i];
            }
        }
        return -1;
    }

    /**
     * The value stored for a checked button. Every button of a group is in its array, so only an
     * unknown id reaches the exception.
     */
    private static String valueFor(int button, int[] buttons, String[] values) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == button) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("No setting value for button " + button);
    }
}
