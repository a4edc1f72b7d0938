package com.talvato.android.quinoa.lib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's stores go through MultiProcessPreferencesProvider into the app's own preference files.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessPreferencesTest {

    @Test
    public void writeReadBackRemoveAndClearThroughTheProvider() {
        Application app = QuinoaHost.setUp();
        SharedPreferences prefs = new MultiProcessSharedPreferences(app, "QuinoaTest");
        // 1L << 40 is beyond the int range, so the long has to make the round trip without being
        // truncated.
        prefs.edit().putString("s", "text").putBoolean("b", true).putLong("l", 1L << 40)
                .putInt("i", 7).putFloat("f", 1.5f).apply();

        assertEquals("text", prefs.getString("s", null));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(1L << 40, prefs.getLong("l", 0));
        assertEquals(7, prefs.getInt("i", 0));
        assertEquals(1.5f, prefs.getFloat("f", 0), 0);
        // The value is also readable through the app's own SharedPreferences file of the same
        // name.
        assertEquals(7, app.getSharedPreferences("QuinoaTest", Context.MODE_PRIVATE).getInt("i", 0));

        prefs.edit().remove("s").apply();
        assertFalse(prefs.contains("s"));
        assertEquals("default", prefs.getString("s", "default"));
        assertTrue(prefs.contains("i"));

        // clear() takes effect here without apply or commit, as the next asserts show.
        prefs.edit().clear();
        assertFalse(prefs.contains("i"));
        assertEquals(-1, prefs.getInt("i", -1));

        // clear and a put in the same commit keep the put: the clear comes first.
        prefs.edit().clear().putInt("i", 8).commit();
        assertEquals(8, prefs.getInt("i", -1));
    }
}
