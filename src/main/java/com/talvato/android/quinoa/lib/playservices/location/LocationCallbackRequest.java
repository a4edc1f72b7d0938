/*
 * Holds one location command to be carried out later: start or stop, the LocationRequest to use,
 * and a single delivery target, which is either an Intent for a service or a LocationListener.
 * Each constructor fills one target and leaves the other null, and LocationClientHandlerV2 checks
 * which one is set to choose the matching fused location call. Fields are final, and equality uses
 * all four of them.
 */
package com.talvato.android.quinoa.lib.playservices.location;

import android.content.Intent;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.talvato.android.quinoa.lib.playservices.activity.ClientConnectType;

class LocationCallbackRequest {

    private final LocationRequest locationRequest;
    private final ClientConnectType connectType;
    private final Intent intentServiceHandler;
    private final LocationListener locationListener;

    /**
     * Intent form; the listener stays null so consumers take the intent path. STOP requests pass a
     * null LocationRequest.
     */
    LocationCallbackRequest(ClientConnectType connectType, LocationRequest locationRequest, Intent intent) {
        this.connectType = connectType;
        this.locationRequest = locationRequest;
        this.intentServiceHandler = intent;
        this.locationListener = null;
    }

    /**
     * Listener form; mirrors the intent constructor with the intent left null.
     */
    LocationCallbackRequest(ClientConnectType connectType, LocationRequest locationRequest, LocationListener listener) {
        this.connectType = connectType;
        this.locationRequest = locationRequest;
        this.intentServiceHandler = null;
        this.locationListener = listener;
    }

    public ClientConnectType getConnectType() {
        return connectType;
    }

    public Intent getIntentServiceHandler() {
        return intentServiceHandler;
    }

    public LocationListener getLocationListener() {
        return locationListener;
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }

    /**
     * Two requests are equal only when the connect type and all three object fields match, with
     * null matching null. The enum is compared by identity.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LocationCallbackRequest)) return false;

        LocationCallbackRequest that = (LocationCallbackRequest) other;

        if (locationRequest != null ? !locationRequest.equals(that.locationRequest) : that.locationRequest != null)
            return false;
        if (connectType != that.connectType) return false;
        if (intentServiceHandler != null ? !intentServiceHandler.equals(that.intentServiceHandler) : that.intentServiceHandler != null)
            return false;
        return !(locationListener != null ? !locationListener.equals(that.locationListener) : that.locationListener != null);

    }

    @Override
    public int hashCode() {
        // Combines the four fields in the same order as equals, using the usual 31 multiplier and
        // hashing null as 0, so equal requests share a hash code.
        int result = locationRequest != null ? locationRequest.hashCode() : 0;
        result = 31 * result + (connectType != null ? connectType.hashCode() : 0);
        result = 31 * result + (intentServiceHandler != null ? intentServiceHandler.hashCode() : 0);
        result = 31 * result + (locationListener != null ? locationListener.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LocationCallbackRequest{" +
                "locationRequest=" + locationRequest +
                ", connectType=" + connectType +
                ", intentServiceHandler=" + intentServiceHandler +
                ", locationListener=" + locationListener +
                '}';
    }
}
