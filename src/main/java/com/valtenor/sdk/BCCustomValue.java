/*
 * A key and value pair with its own ID, copied through a Parcel as three strings in a fixed order.
 * BCCategory nests an array of these, so this format is also part of the category parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Key and value pair attached to a beacon, site or category.
 */
public class BCCustomValue implements Parcelable {

    private String id;
    private String key;
    private String value;

    public BCCustomValue() {
    }

    public String getCustomValueID() {
        return id;
    }

    public void setCustomValueID(String value) {
        id = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // The parameter shadows the field, so this.value is needed to assign the field.
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads id, key, value in this order.
        dest.writeString(this.id);
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

    private BCCustomValue(Parcel in) {
        this.id = in.readString();
        this.key = in.readString();
        this.value = in.readString();
    }

    /**
     * BCCategory passes this creator to createTypedArray to rebuild its customValues.
     */
    public static final Creator<BCCustomValue> CREATOR = new Creator<BCCustomValue>() {
        @Override
        public BCCustomValue createFromParcel(Parcel parcel) {
            return new BCCustomValue(parcel);
        }

        @Override
        public BCCustomValue[] newArray(int size) {
            return new BCCustomValue[size];
        }
    };
}
