package com.talvato.android.quinoa.lib.testing.constraints;

import android.content.Context;

/**
 * The SDK's preferences provider is declared in the app's manifest under the app's authority.
 */
public class MultiProcessProviderRegistered implements TestingConstraint {

    private static final String AUTHORITY_SUFFIX = ".provider.quinoapreferences";

    private final Context context;

    public MultiProcessProviderRegistered(Context context) {
        this.context = context;
    }

    @Override
    public void check() {
        // For package "com.example.app" this is "com.example.app.provider.quinoapreferences"; the
        // manifest must declare exactly that authority.
        String authority = context.getPackageName() + AUTHORITY_SUFFIX;
        // resolveContentProvider returns null when no provider has this authority.
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new IllegalStateException("MultiProcessPreferencesProvider is not registered in AndroidManifest.xml"
                    + " with the authority " + authority);
        }
    }
}
