/*
 * Parcelable value object for an alert raised for a team, holding its id, team id, severity, type,
 * message and time. Its only constructor is private and reads a parcel, so instances are built
 * through CREATOR. writeToParcel and that constructor must keep the same field order, because
 * values are read back by position.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCAlert implements Parcelable {
    /**
     * The unique identifier for the alert.
     */
    private String id;

    public String getAlertID() {
        return id;
    }

    public void setAlertID(String value) {
        id = value;
    }

    /**
     * The unique identifier for the team of the alert.
     */
    private String teamID;

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        teamID = value;
    }

    /**
     * The alert severity.
     */
    private BCAlertSeverity alertSeverity;

    public BCAlertSeverity getAlertSeverity() {
        return alertSeverity;
    }

    public void setAlertSeverity(BCAlertSeverity value) {
        alertSeverity = value;
    }

    /**
     * The alert type.
     */
    private BCAlertType alertType;

    public BCAlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(BCAlertType value) {
        alertType = value;
    }

    /**
     * The message describing the alert.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        message = value;
    }

    /**
     * The date the alert occurred.
     */
    private Date occurredAt;

    public Date getOccurredAt() {
        return occurredAt;
    }

    public void setOccurredAt(Date value) {
        occurredAt = value;
    }


    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);

        out.writeString(this.teamID);

        // Severity and type are written as nested parcelables and read back with the class loader
        // of their own types.
        out.writeParcelable(this.alertSeverity, flags);
        out.writeParcelable(this.alertType, flags);

        out.writeString(this.message);

        // The date goes through Java serialization rather than as a long timestamp, and the reader
        // casts it back to Date.
        out.writeSerializable(this.occurredAt);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: two strings, two
     * parcelables, a string, then the serialized date.
     */
    private BCAlert(Parcel in) {
        this.id = in.readString();

        this.teamID = in.readString();

        this.alertSeverity = in.readParcelable(BCAlertSeverity.class.getClassLoader());
        this.alertType = in.readParcelable(BCAlertType.class.getClassLoader());

        this.message = in.readString();

        this.occurredAt = (Date) in.readSerializable();
    }

    public static final Parcelable.Creator<BCAlert> CREATOR = new Parcelable.Creator<BCAlert>() {
        public BCAlert createFromParcel(Parcel in) {
            return new BCAlert(in);
        }

        public BCAlert[] newArray(int size) {
            return new BCAlert[size];
        }
    };
}
