/*
 * Holds one activity-recognition request: a connect type, the PendingIntent to deliver to, and a
 * detection interval. Equality and hashing use only the connect type and interval, so two requests
 * that differ only in their PendingIntent compare equal.
 */
package com.talvato.android.quinoa.lib.playservices.activity;

import android.app.PendingIntent;

@SuppressWarnings({"PMD.DataClass", "PMD.BooleanGetMethodName"})
class ActivityCallbackRequest {
    private final ClientConnectType connectType;
    private final PendingIntent pendingIntent;
    private final long interval;

    ActivityCallbackRequest(final ClientConnectType connectType,
                            final PendingIntent pendingIntent) {
        this.connectType = connectType;
        this.pendingIntent = pendingIntent;
        // -1 marks that no interval applies, as for a STOP built through this constructor.
        interval = -1;
    }

    ActivityCallbackRequest(final long interval,
                            final PendingIntent pendingIntent) {
        // A request built from an interval is always a START.
        this.connectType = ClientConnectType.START;
        this.pendingIntent = pendingIntent;
        this.interval = interval;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActivityCallbackRequest)) {
            return false;
        }

        final ActivityCallbackRequest that = (ActivityCallbackRequest) o;

        if (interval != that.interval) {
            return false;
        }
        // pendingIntent is left out here, to match hashCode.
        return connectType == that.connectType;
    }

    public ClientConnectType getConnectType() {
        return connectType;
    }

    public long getInterval() {
        return interval;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    public int hashCode() {
        int result = connectType.hashCode();
        // Folds the 64-bit interval into 32 bits by XOR of its high and low halves. For example,
        // -1 XOR 0x00000000FFFFFFFF gives 0xFFFFFFFF00000000, which casts to 0.
        result = 31 * result + (int) (interval ^ (interval >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ActivityCallbackRequest{"
                + "connectType=" + connectType
                + ", pendingIntent=" + pendingIntent
                + ", interval=" + interval
                + '}';
    }
}
