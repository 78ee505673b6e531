/*
 * A site map with an ID and a name, parcelled as two strings in a fixed order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map (floor plan) of a site; beacons are placed on it through BCMapPoint.
 */
public class BCMap implements Parcelable {

    private String id;
    private String name;

    public BCMap() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads id, name in this order.
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    private BCMap(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    /**
     * The Parcelable framework uses this to rebuild maps through the private constructor.
     */
    public static final Creator<BCMap> CREATOR = new Creator<BCMap>() {
        @Override
        public BCMap createFromParcel(Parcel parcel) {
            return new BCMap(parcel);
        }

        @Override
        public BCMap[] newArray(int size) {
            return new BCMap[size];
        }
    };
}
