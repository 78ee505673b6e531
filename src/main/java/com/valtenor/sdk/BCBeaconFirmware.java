/*
 * Parcelable value object holding a firmware description read from the API, with no accessors
 * shown. It is rebuilt only through CREATOR, which calls the private Parcel constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Firmware description of a beacon (ID and names), as read from the API.
 */
public class BCBeaconFirmware implements Parcelable {

    private int id;
    private String name;
    private String displayName;

    public BCBeaconFirmware() {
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
     * Reads in writeToParcel's order; changing one order without the other would swap name and
     * displayName.
     */
    private BCBeaconFirmware(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    /**
     * Android looks this public static field up by name to unparcel the class; newArray sizes
     * arrays for parcelled lists.
     */
    public static final Creator<BCBeaconFirmware> CREATOR = new Creator<BCBeaconFirmware>() {
        @Override
        public BCBeaconFirmware createFromParcel(Parcel parcel) {
            return new BCBeaconFirmware(parcel);
        }

        @Override
        public BCBeaconFirmware[] newArray(int size) {
            return new BCBeaconFirmware[size];
        }
    };
}
