package com.talvato.android.quinoa.lib.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes that fit into an Intent extra, and back into a Parcel.
 */
public final class ParcelableUtil {

    private ParcelableUtil() {
    }

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            // These bytes suit only an in-process or Intent hand-over. Parcel's format is not
            // meant for storage.
            return parcel.marshall();
        } finally {
            // Returns the parcel to the pool even when writeToParcel throws.
            parcel.recycle();
        }
    }

    /**
     * The returned Parcel is positioned at its start, ready for the Parcelable's Parcel
     * constructor. The caller owns it.
     */
    public static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end, so it is reset for reading.
        parcel.setDataPosition(0);
        return parcel;
    }
}
