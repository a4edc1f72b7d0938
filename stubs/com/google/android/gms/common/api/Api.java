/*
 * Stand-in for Google Play services (play-services-base): names one API that a GoogleApiClient is
 * built with.
 * Written from the quinoa SDK's calls, not from the maker's source.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
