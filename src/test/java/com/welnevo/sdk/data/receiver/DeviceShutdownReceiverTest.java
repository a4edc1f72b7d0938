package com.welnevo.sdk.data.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceShutdownReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        // Android creates the providers the manifest declares when the process starts
        Robolectric.setupContentProvider(SdkCoreInitProvider.class);
    }

    private SharedPreferences core() {
        return context.getSharedPreferences(SdkCore.PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void shutdownBroadcastReachesTheReceiverAndIsRecorded() {
        // Taken before the broadcast, so the stored shutdown time must be at least this.
        long before = System.currentTimeMillis();
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Delivery is posted to the main looper; idling runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(core().getLong(SdkCore.KEY_LAST_SHUTDOWN, 0) >= before);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DeviceShutdownReceiver");
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("Shutdown broadcast caught", logs.get(0).msg);
    }

    @Test
    public void otherActionIsLoggedAsUnknownAndChangesNothing() {
        // Called directly, so neither broadcast delivery nor an intent filter stands between the
        // action and the receiver.
        new DeviceShutdownReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // contains rather than getLong, so even a stored 0 fails the check.
        assertFalse(core().contains(SdkCore.KEY_LAST_SHUTDOWN));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DeviceShutdownReceiver");
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("Unknown intent action found - " + Intent.ACTION_BOOT_COMPLETED, logs.get(0).msg);
    }
}
