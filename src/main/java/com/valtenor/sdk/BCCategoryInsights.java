package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCCategoryInsights are insight objects specifically for categorys.
 */
public class BCCategoryInsights extends BCInsights {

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
        // categoryID is written before the base class fields, so the Parcel constructor, which can
        // only read this class's own field, reads it back from the start.
        dest.writeString(this.categoryID);
        super.writeToParcel(dest, parcelableFlags);
    }

    private BCCategoryInsights(Parcel in) {
        this.categoryID = in.readString();
    }
}
