/*
 * Extends the insights data of BCInsights with a team ID and a team name, and stores both in a
 * Parcel after everything the superclass writes. Its own CREATOR builds instances through the
 * private constructor, which lets the superclass read its part of the Parcel first.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * describeContents is not overridden here and so comes from BCInsights; this class only adds the
 * two team fields on top of the superclass's Parcel layout.
 */
public class BCTeamInsights extends BCInsights {

    //-----------------------------------------------------------------------------------
    // Getters/Setters
    //-----------------------------------------------------------------------------------

    private String teamID;

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        teamID = value;
    }

    private String teamName;

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String value) {
        teamName = value;
    }

    // -----------------------------------------------------------------------------------
    // PARCELABLE
    // -----------------------------------------------------------------------------------

    public BCTeamInsights() {
    }

    /**
     * Android looks up CREATOR on the concrete class when unparcelling, so this field is what
     * makes a parcelled object come back as BCTeamInsights with its team fields.
     */
    public static final Parcelable.Creator<BCTeamInsights> CREATOR = new Parcelable.Creator<BCTeamInsights>() {
        public BCTeamInsights createTeamInsights(Parcel parcel) {
            return new BCTeamInsights(parcel);
        }

        public BCTeamInsights[] newTeamInsightsArray(int size) {
            return new BCTeamInsights[size];
        }

        @Override
        public BCTeamInsights createFromParcel(Parcel parcel) {
            return createTeamInsights(parcel);
        }

        @Override
        public BCTeamInsights[] newArray(int size) {
            return newTeamInsightsArray(size);
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first, so its fields fill the front of the Parcel and the two team
        // fields follow in the order the constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(this.teamID);
        dest.writeString(this.teamName);
    }

    /**
     * Reads the superclass fields, then the team ID and then the team name, in that order.
     */
    private BCTeamInsights(Parcel in) {
        super(in);
        this.teamID = in.readString();
        this.teamName = in.readString();
    }
}
