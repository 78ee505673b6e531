/*
 * Parcelable holder of an alert type's id, name and display name. writeToParcel and the private
 * Parcel constructor must keep the same field order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Type of an alert (ID and names), as read from the API.
 */
public class BCAlertType implements Parcelable {

    private int id;
    private String name;
    private String displayName;

    public BCAlertType() {
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are inside.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads id, name, displayName in this order.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    private BCAlertType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    /**
     * Android finds this CREATOR field by name when unparceling and calls the private constructor,
     * so that constructor must stay in step with writeToParcel.
     */
    public static final Creator<BCAlertType> CREATOR = new Creator<BCAlertType>() {
        @Override
        public BCAlertType createFromParcel(Parcel parcel) {
            return new BCAlertType(parcel);
        }

        @Override
        public BCAlertType[] newArray(int size) {
            return new BCAlertType[size];
        }
    };
}
