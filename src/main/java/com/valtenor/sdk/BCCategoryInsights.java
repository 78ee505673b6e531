/*
 * Extends BCInsights with a categoryID, and parcels itself by letting the base class write and
 * read its own fields first, then appending categoryID.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCCategoryInsights are insight objects specifically for categorys.
 */
public class BCCategoryInsights extends BCInsights {

    /**
     * The subclass needs its own CREATOR so unparcelling builds a BCCategoryInsights rather than a
     * base BCInsights.
     */
    public static final Parcelable.Creator<BCCategoryInsights> CREATOR = new Parcelable.Creator<BCCategoryInsights>() {
        public BCCategoryInsights createFromParcel(Parcel parcel) {
            return new BCCategoryInsights(parcel);
        }

        public BCCategoryInsights[] newArray(int parcels) {
            return new BCCategoryInsights[parcels];
        }
    };

    private String categoryID;

    public BCCategoryInsights() { }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // The base class fields are written first, then categoryID; the Parcel constructor reads them in
        // the same order.
        super.writeToParcel(dest, parcelableFlags);
        dest.writeString(this.categoryID);
    }

    private BCCategoryInsights(Parcel in) {
        // Must run first so the base class consumes its fields before categoryID is read.
        super(in);
        this.categoryID = in.readString();
    }
}
