/*
 * Parcels a person as just the id and userName declared here; writeToParcel writes nothing for
 * BCPersonApi, so any state held there does not survive a round trip.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user of the API: the logged-in person, a team owner or a teammate.
 */
public class BCPerson extends BCPersonApi implements Parcelable {

    private String id;
    private String userName;

    public BCPerson() {
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads id, userName in this order.
        dest.writeString(this.id);
        dest.writeString(this.userName);
    }

    private BCPerson(Parcel in) {
        this.id = in.readString();
        this.userName = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild BCPerson objects through the
     * private constructor.
     */
    public static final Creator<BCPerson> CREATOR = new Creator<BCPerson>() {
        @Override
        public BCPerson createFromParcel(Parcel parcel) {
            return new BCPerson(parcel);
        }

        @Override
        public BCPerson[] newArray(int size) {
            return new BCPerson[size];
        }
    };
}
