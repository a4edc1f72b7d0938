package com.talvato.android.quinoa.lib.heartbeat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.talvato.android.quinoa.lib.QuinoaHost;
import com.talvato.android.quinoa.lib.SdkStartJobService;
import com.talvato.android.quinoa.lib.Sense360;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The heartbeat job, scheduled by the SDK's start, logs the device's state.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void theJobLogsAHeartbeatWithTheDeviceState() throws Exception {
        Application app = QuinoaHost.setUp();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 21);
        // A level of 21 on a scale of 50 is 42 percent, which the heartbeat reports as
        // "battery_level":42.0.
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        app.sendStickyBroadcast(battery);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        Sense360.start(app, false);
        // Running the SDK start job is what schedules the heartbeat job, so the next lookup finds
        // one.
        QuinoaHost.runJob(QuinoaHost.pendingJobs(SdkStartJobService.class).get(0), null);

        QuinoaHost.runJob(QuinoaHost.pendingJobs(HeartbeatJobService.class).get(0), null);

        String heartbeat = "";
        File[] files = new File(app.getFilesDir(), "sense360/event").listFiles();
        // listFiles gives null when the event directory does not exist; that counts as no files.
        for (File file : files != null ? files : new File[0]) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Keeps the last heartbeat line across all files; if none is written it stays
                // empty and the assert message shows that.
                heartbeat = line.startsWith("{\"event_type\":10,") ? line : heartbeat;
            }
        }
        assertTrue(heartbeat, heartbeat.contains("\"details\":{\"is_permission_location\":true,"
                + "\"is_airplane_mode\":true,\"is_location_gps\":true,\"is_location_network\":false,"
                + "\"is_visit_detector_getting_location\":true,\"is_battery_power_saving\":true,\"battery_level\":42.0,"
                // no HEARTBEAT section configured
                + "\"current_heartbeat_interval\":-1}"));
    }
}
