/*
 * Parcels a team role as an int id followed by two strings; CREATOR gives Android the private
 * constructor that reads them back, and newArray only allocates an array of nulls.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Role of a person in a team (ID and names), as read from the API.
 */
public class BCTeamRole implements Parcelable {

    private int id;
    private String name;
    private String displayName;

    public BCTeamRole() {
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads id, name, displayName in this order.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.displayName);
    }

    private BCTeamRole(Parcel in) {
        // Nothing marks field boundaries in a Parcel, so a read order differing from writeToParcel
        // would misassign every later value.
        this.id = in.readInt();
        this.name = in.readString();
        this.displayName = in.readString();
    }

    public static final Creator<BCTeamRole> CREATOR = new Creator<BCTeamRole>() {
        @Override
        public BCTeamRole createFromParcel(Parcel parcel) {
            return new BCTeamRole(parcel);
        }

        @Override
        public BCTeamRole[] newArray(int size) {
            return new BCTeamRole[size];
        }
    };
}
