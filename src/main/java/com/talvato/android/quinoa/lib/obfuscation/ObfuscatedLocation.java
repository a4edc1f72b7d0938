package com.talvato.android.quinoa.lib.obfuscation;

import android.location.Location;

/**
 * A location as it may be recorded, and whether it was moved to hide where the user is.
 */
public class ObfuscatedLocation {

    private final Location location;
    private final boolean obfuscated;

    public ObfuscatedLocation(Location location, boolean obfuscated) {
        this.location = location;
        this.obfuscated = obfuscated;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * true only when the coordinates were replaced by home's.
     */
    public boolean isObfuscated() {
        return obfuscated;
    }
}
