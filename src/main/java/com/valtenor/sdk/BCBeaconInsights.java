package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCBeaconInsights are insight objects specifically for beacons.
 */
public class BCBeaconInsights extends BCInsights {

    public static final Parcelable.Creator<BCBeaconInsights> CREATOR = new Parcelable.Creator<BCBeaconInsights>() {
        public BCBeaconInsights createFromParcel(Parcel parcel) {
            return new BCBeaconInsights(parcel);
        }

        public BCBeaconInsights[] newArray(int parcels) {
            return new BCBeaconInsights[parcels];
        }
    };

    private String beaconID;

    public BCBeaconInsights() { }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // beaconID is written before the base class fields, so the Parcel constructor, which can
        // only read this class's own field, reads it back from the start.
        dest.writeString(this.beaconID);
        super.writeToParcel(dest, parcelableFlags);
    }

    private BCBeaconInsights(Parcel in) {
        this.beaconID = in.readString();
    }
}
