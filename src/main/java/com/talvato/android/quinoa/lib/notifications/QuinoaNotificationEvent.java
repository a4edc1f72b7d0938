/*
 * A notification event made of an id string, an integer action id and a long timestamp, with no
 * setters once built. Gson reads and writes it through the serialized field names, and Android
 * parcels carry it through writeToParcel and the Parcel constructor. equals and hashCode compare
 * all three fields, so it works in hash-based sets.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Details of a single notification event: the notification id, the action id and the time it happened.
 */
public class QuinoaNotificationEvent implements Parcelable {

    /**
     * Gson maps this field to and from the JSON key notification_id, so changing the key changes
     * what stored data it reads.
     */
    @SerializedName("notification_id")
    private String notificationId;
    @SerializedName("action_id")
    private int actionId;
    @SerializedName("timestamp")
    private long eventTimestamp;

    public QuinoaNotificationEvent(String notificationId, int actionId, long eventTimestamp) {
        this.notificationId = notificationId;
        this.actionId = actionId;
        this.eventTimestamp = eventTimestamp;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public int getActionId() {
        return actionId;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    /**
     * Joins the three fields with underscores, e.g. id "abc", action 2 and timestamp 1000 give
     * "abc_2_1000"; a null id appears as "null".
     */
    public String getTag() {
        return notificationId + "_" + actionId + "_" + eventTimestamp;
    }

    @Override
    public String toString() {
        return "QuinoaNotificationEvent{"
                + "notificationId='" + getNotificationId() + '\''
                + ", actionId=" + getActionId()
                + ", eventTimestamp=" + getEventTimestamp()
                + '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // Uses an exact class match rather than instanceof, so an instance of a subclass is never
        // equal to one of this class.
        if (o == null || QuinoaNotificationEvent.class != o.getClass()) {
            return false;
        }

        QuinoaNotificationEvent that = (QuinoaNotificationEvent) o;

        if (actionId != that.actionId) {
            return false;
        } else if  (eventTimestamp != that.eventTimestamp) {
            return false;
        }

        // Null-safe id comparison: two null ids count as equal.
        return notificationId != null
               ? notificationId.equals(that.notificationId)
               : that.notificationId == null;
    }

    @Override
    public int hashCode() {
        int result = notificationId != null ? notificationId.hashCode() : 0;
        result = 31 * result + actionId;
        // Folds the 64-bit timestamp into an int by XORing its high and low halves.
        result = 31 * result + (int) (eventTimestamp ^ (eventTimestamp >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order string, int, long must match the read order in the Parcel constructor
        // below, or the fields come back mixed up.
        dest.writeString(getNotificationId());
        dest.writeInt(getActionId());
        dest.writeLong(getEventTimestamp());
    }

    protected QuinoaNotificationEvent(Parcel in) {
        notificationId = in.readString();
        actionId = in.readInt();
        eventTimestamp = in.readLong();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<QuinoaNotificationEvent> CREATOR
            = new Parcelable.Creator<QuinoaNotificationEvent>() {

        @Override
        public QuinoaNotificationEvent createFromParcel(Parcel source) {
            return new QuinoaNotificationEvent(source);
        }

        @Override
        public QuinoaNotificationEvent[] newArray(int size) {
            return new QuinoaNotificationEvent[size];
        }
    };
}
