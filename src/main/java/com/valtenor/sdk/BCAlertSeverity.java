/*
 * Parcelable holder of an alert severity's id and names, so it can be passed in Intents and
 * Bundles. A Parcel is written and read field by field in the same order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Severity of an alert (ID and names), as read from the API.
 */
public class BCAlertSeverity implements Parcelable {

    private int id;
    private String name;
    private String displayName;

    public BCAlertSeverity() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads id, name, displayName in this order.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    private BCAlertSeverity(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild instances, and newArray only
     * allocates an array of nulls.
     */
    public static final Creator<BCAlertSeverity> CREATOR = new Creator<BCAlertSeverity>() {
        @Override
        public BCAlertSeverity createFromParcel(Parcel parcel) {
            return new BCAlertSeverity(parcel);
        }

        @Override
        public BCAlertSeverity[] newArray(int size) {
            return new BCAlertSeverity[size];
        }
    };
}
