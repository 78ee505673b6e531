/*
 * Adds a beacon ID to the BCInsights base so that insights can be tied to one beacon when
 * parcelled. Parcelling appends beaconID after the base fields.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCBeaconInsights are insight objects specifically for beacons.
 */
public class BCBeaconInsights extends BCInsights {

    /**
     * The subclass needs its own CREATOR so unparcelling builds a BCBeaconInsights rather than the
     * base type.
     */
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
        // The base class fields are written first, then beaconID; the Parcel constructor reads them in
        // the same order.
        super.writeToParcel(dest, parcelableFlags);
        dest.writeString(this.beaconID);
    }

    private BCBeaconInsights(Parcel in) {
        // super(in) must consume exactly the base fields first, or beaconID would be read from the
        // wrong position.
        super(in);
        this.beaconID = in.readString();
    }
}
