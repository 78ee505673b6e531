/*
 * Carries a proximity UUID access type as three strings (name, display name and ID) and passes it
 * between Android components as a Parcelable.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCProximityUUIDAccessType implements Parcelable {

    /**
     * These fields are package-private, so classes in this package can read and write them without
     * the accessors.
     */
    String name;
    String displayName;
    String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.displayName);
        dest.writeString(this.id);
    }

    /**
     * As the only declared constructor, this is the sole way to build an instance, and it must
     * read the three strings in the order writeToParcel writes them.
     */
    public BCProximityUUIDAccessType(Parcel in) {
        this.name = in.readString();
        this.displayName = in.readString();
        this.id = in.readString();
    }

    public static final Parcelable.Creator<BCProximityUUIDAccessType> CREATOR = new Parcelable.Creator<BCProximityUUIDAccessType>() {
        @Override
        public BCProximityUUIDAccessType createFromParcel(Parcel source) {
            return new BCProximityUUIDAccessType(source);
        }

        @Override
        public BCProximityUUIDAccessType[] newArray(int size) {
            return new BCProximityUUIDAccessType[size];
        }
    };
}
