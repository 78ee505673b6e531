/*
 * Parcelable loudness option read from the API: its ID and names, the level, and the measured
 * power at one meter for that level. Only level and measured power have getters, and CREATOR with
 * the private Parcel constructor rebuilds it in the order writeToParcel writes.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Loudness setting of a beacon: its level and the measured power at one meter that goes with it.
 */
public class BCBeaconLoudness implements Parcelable {

    private int id;
    private String name;
    private String displayName;
    /**
     * Plain ints, so a missing value unparcels as whatever was written, 0 by default.
     */
    private int level;
    private int measuredPowerAt1Meter;

    public BCBeaconLoudness() {
    }

    public int getLevel() {
        return level;
    }

    /**
     * The measured power at one meter that goes with this loudness level, for example when it is
     * stored with BCBeacon.setMeasuredPowerAt1Meter.
     */
    public int getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads the fields in this order.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeInt(this.level);
        dest.writeInt(this.measuredPowerAt1Meter);
    }

    /**
     * Reads the five fields in writeToParcel's order; both sides must change together when a field
     * is added.
     */
    private BCBeaconLoudness(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
        this.level = in.readInt();
        this.measuredPowerAt1Meter = in.readInt();
    }

    /**
     * Android looks this public static field up by name to unparcel the class; newArray sizes
     * arrays for parcelled lists.
     */
    public static final Creator<BCBeaconLoudness> CREATOR = new Creator<BCBeaconLoudness>() {
        @Override
        public BCBeaconLoudness createFromParcel(Parcel parcel) {
            return new BCBeaconLoudness(parcel);
        }

        @Override
        public BCBeaconLoudness[] newArray(int size) {
            return new BCBeaconLoudness[size];
        }
    };
}
