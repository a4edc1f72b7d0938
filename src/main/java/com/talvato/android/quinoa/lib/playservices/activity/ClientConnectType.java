/*
 * Request kinds for the activity client, each carrying a fixed numeric statusId.
 */
package com.talvato.android.quinoa.lib.playservices.activity;

public enum ClientConnectType {
    NONE(0),
    START(1),
    STOP(2),
    STOP_IF_NOT_STARTED(3);

    public int statusId;

    ClientConnectType(final int code) {
        this.statusId = code;
    }
}
