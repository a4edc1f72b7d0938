package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.testing.LibraryChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * The libraries the SDK needs are in the app.
 */
public class HasProperLibraries implements TestingConstraint {

    private final LibraryChecker libraryChecker;

    public HasProperLibraries(LibraryChecker libraryChecker) {
        this.libraryChecker = libraryChecker;
    }

    @Override
    public void check() {
        // Every library is checked before throwing, so one message names all that are missing,
        // e.g. "Missing libraries: [OkHttp, Gson]".
        List<String> missing = new ArrayList<>();
        if (!libraryChecker.gpsLocationModuleExists()) {
            missing.add("Google Play services location");
        }
        if (!libraryChecker.gpsGcmModuleExists()) {
            missing.add("Google Play services GCM");
        }
        if (!libraryChecker.okHttpExists()) {
            missing.add("OkHttp");
        }
        if (!libraryChecker.okioExists()) {
            missing.add("Okio");
        }
        if (!libraryChecker.gsonExists()) {
            missing.add("Gson");
        }
        // Nothing is thrown when every library is present.
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing libraries: " + missing);
        }
    }
}
