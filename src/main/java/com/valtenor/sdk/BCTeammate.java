/*
 * Ties a person to a team and a team role under one teammate ID, and can be written to and rebuilt
 * from an Android Parcel. Equality and the hash code depend only on the ID. Teammates sharing an
 * ID are equal even when their person, team or role differ. The nested person, team and role are
 * flattened with writeParcelable. The private constructor reads them back in the same order, each
 * with its own class's loader.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Teammate is a team member which also contains team and team role association
 */
public class BCTeammate implements Parcelable {

	private BCPerson person;

	public BCPerson getPerson() {
		return person;
	}

	public void setPerson(BCPerson person) {
		this.person = person;
	}

	private String id;

	public String getTeammateID() {
		return id;
	}

	public void setTeammateID(String id) {
		this.id = id;
	}

	private BCTeamRole teamRole;

	public BCTeamRole getTeamRole() {
		return teamRole;
	}

	public void setTeamRole(BCTeamRole teamRole) {
		this.teamRole = teamRole;
	}

	private BCTeam team;

	public BCTeam getTeam() {
		return team;
	}

	public void setTeam(BCTeam team) {
		this.team = team;
	}


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null ID the hash is 31, the same for every teammate whose ID is null, matching
        // equals, which treats two null IDs as equal.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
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
        BCTeammate other = (BCTeammate) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence is person, team, role, then ID, and the Parcel constructor must read in
        // exactly this sequence because a Parcel carries no field names.
        dest.writeParcelable(this.person, flags);
        dest.writeParcelable(this.team, flags);
        dest.writeParcelable(this.teamRole, flags);
        dest.writeString(this.id);
    }

    public static final Parcelable.Creator<BCTeammate> CREATOR = new Parcelable.Creator<BCTeammate>() {
        @Override
        public BCTeammate createFromParcel(Parcel in) {
            return new BCTeammate(in);
        }

        @Override
        public BCTeammate[] newArray(int size) {
            return new BCTeammate[size];
        }
    };

    private BCTeammate(Parcel in) {
        // Each class's own loader is handed to readParcelable so it can resolve that type; reading
        // out of the written order would assign values to the wrong fields.
        person = in.readParcelable(BCPerson.class.getClassLoader());
        team = in.readParcelable(BCTeam.class.getClassLoader());
        teamRole = in.readParcelable(BCTeamRole.class.getClassLoader());
        id = in.readString();
    }

}
