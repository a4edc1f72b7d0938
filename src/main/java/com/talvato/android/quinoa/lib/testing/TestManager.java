/*
 * Keeps test-only settings in a multi-process shared preferences store named QuinoaSdkTestManager.
 * Writing sets the flag that turns off the international shutoff and logs a warning. Reading
 * returns that flag, or false when it was never written.
 */
package com.talvato.android.quinoa.lib.testing;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ServiceController;
import com.talvato.android.quinoa.lib.Tracer;

public class TestManager {

    static final String SDK_STORE = "QuinoaSdkTestManager";
    private static final Tracer TRACER = new Tracer(TestManager.class.getSimpleName());
    private SharedPreferences preferences;
    private QuinoaContext quinoaContext;

    public TestManager(QuinoaContext quinoaContext) {
        // The store is opened once here and used for writes.
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(SDK_STORE);
        this.quinoaContext = quinoaContext;
    }

    protected void disableInternationalShutoff() {
        SharedPreferences.Editor editor = preferences.edit();
        // The flag is only ever set to true; nothing in this class clears it.
        editor.putBoolean(ServiceController.DISABLE_INTERNATIONAL_SHUTOFF, true);
        editor.apply();
        TRACER.traceWarning("International Shutoff has been disabled to allow for international testing");
    }

    public boolean isInternationalShutoffDisabled() {
        // Opens the store again on each read instead of using the field, and defaults to false.
        return quinoaContext.getMultiProcessSharedPreferences(SDK_STORE)
                       .getBoolean(ServiceController.DISABLE_INTERNATIONAL_SHUTOFF, false);
    }
}
