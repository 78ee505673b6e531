/*
 * Parcelable value object holding a battery status read from the API, with no accessors shown. It
 * can only be rebuilt through CREATOR, which calls the private Parcel constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Battery status of a beacon (ID and names), as read from the API.
 */
public class BCBatteryStatus implements Parcelable {

    private int id;
    private String name;
    private String displayName;

    public BCBatteryStatus() {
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

    /**
     * Must read the fields exactly as writeToParcel writes them, or the strings land in the wrong
     * fields.
     */
    private BCBatteryStatus(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    /**
     * Android finds this public static field by name when unparcelling; newArray sizes arrays for
     * parcelled lists.
     */
    public static final Creator<BCBatteryStatus> CREATOR = new Creator<BCBatteryStatus>() {
        @Override
        public BCBatteryStatus createFromParcel(Parcel parcel) {
            return new BCBatteryStatus(parcel);
        }

        @Override
        public BCBatteryStatus[] newArray(int size) {
            return new BCBatteryStatus[size];
        }
    };
}
