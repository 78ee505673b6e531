/*
 * Holds a team invite's ID and name and lets it cross Android component or process boundaries
 * through a Parcel. Equality and hashing look only at the team ID. Two invites with the same ID
 * but different names compare equal and land in the same hash bucket. The private Parcel
 * constructor rebuilds an invite by reading back what writeToParcel wrote.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTeamInvite implements Parcelable {

    private String teamID;

    public String getTeamID()
    {
        return teamID;
    }

    public void setTeamID(String value)
    {
        teamID = value;
    }


    private String teamName;

    public String getTeamName()
    {
        return teamName;
    }

    public void setTeamName(String value)
    {
        teamName = value;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null team ID hashes to 31, which keeps hashing consistent with equals treating two
        // null IDs as equal.
        result = prime * result + ((teamID == null) ? 0 : teamID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BCTeamInvite other = (BCTeamInvite) obj;
        if (teamID == null) {
            if (other.teamID != null)
                return false;
        } else if (!teamID.equals(other.teamID))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.teamID);
        dest.writeString(this.teamName);
    }

    public static final Parcelable.Creator<BCTeamInvite> CREATOR = new Parcelable.Creator<BCTeamInvite>() {
        @Override
        public BCTeamInvite createFromParcel(Parcel in) {
            return new BCTeamInvite(in);
        }

        @Override
        public BCTeamInvite[] newArray(int size) {
            return new BCTeamInvite[size];
        }
    };

    /**
     * Reads ID then name, the order writeToParcel writes them; swapping either side would load the
     * name into teamID.
     */
    private BCTeamInvite(Parcel in) {
        teamID = in.readString();
        teamName = in.readString();
    }

}
