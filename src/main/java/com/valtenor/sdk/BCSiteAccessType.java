/*
 * Carries a site access type across Android component boundaries: writeToParcel writes the three
 * fields, the private Parcel constructor reads them back, and CREATOR is the entry point Android
 * calls to rebuild instances and arrays.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Access type of a site (ID and names), as read from the API.
 */
public class BCSiteAccessType implements Parcelable {

    private int id;
    private String name;
    private String displayName;

    public BCSiteAccessType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads id, name, displayName in this order.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    private BCSiteAccessType(Parcel in) {
        // Parcel values carry no tags, so a new field must take the same position in both methods.
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    public static final Creator<BCSiteAccessType> CREATOR = new Creator<BCSiteAccessType>() {
        @Override
        public BCSiteAccessType createFromParcel(Parcel parcel) {
            return new BCSiteAccessType(parcel);
        }

        @Override
        public BCSiteAccessType[] newArray(int size) {
            return new BCSiteAccessType[size];
        }
    };
}
