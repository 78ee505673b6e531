/*
 * Holds visit statistics for one date, exposed through plain getters and setters, and moves
 * between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * must list the fields in the same order, with the date carried as a nullable epoch-millisecond
 * Long. CREATOR is the entry point Android uses to rebuild instances.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCPeriodicInsights implements Parcelable {
    /**
     * May stay null; the parcel code keeps a null date null rather than turning it into epoch
     * zero.
     */
    private Date date;
    private int numberOfVisits;
    private int numberOfVisitors;
    private int numberOfNewVisitors;
    private int numberOfReturningVisitors;
    /**
     * Each duration is set on its own; none is derived from the others or from the visit counts.
     */
    private double averageDurationOfVisits;
    private double minDurationOfVisits;
    private double maxDurationOfVisits;
    private double cumulativeDurationOfVisits;

    public Date getDate() {
        return date;
    }

    public void setDate(Date value) {
        this.date = value;
    }

    public int getNumberOfVisits() {
        return numberOfVisits;
    }

    public void setNumberOfVisits(int value) {
        this.numberOfVisits = value;
    }

    public int getNumberOfVisitors() {
        return numberOfVisitors;
    }

    public void setNumberOfVisitors(int value) {
        this.numberOfVisitors = value;
    }

    public int getNumberOfNewVisitors() {
        return numberOfNewVisitors;
    }

    public void setNumberOfNewVisitors(int value) {
        this.numberOfNewVisitors = value;
    }

    public int getNumberOfReturningVisitors() {
        return numberOfReturningVisitors;
    }

    public void setNumberOfReturningVisitors(int value) {
        this.numberOfReturningVisitors = value;
    }

    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double value) {
        this.averageDurationOfVisits = value;
    }

    public double getMinDurationOfVisits() {
        return minDurationOfVisits;
    }

    public void setMinDurationOfVisits(double value) {
        this.minDurationOfVisits = value;
    }

    public double getMaxDurationOfVisits() {
        return maxDurationOfVisits;
    }

    public void setMaxDurationOfVisits(double value) {
        this.maxDurationOfVisits = value;
    }

    public double getCumulativeDurationOfVisits() {
        return cumulativeDurationOfVisits;
    }

    public void setCumulativeDurationOfVisits(double value) {
        this.cumulativeDurationOfVisits = value;
    }

    /**
     * Leaves every field at its Java default: a null date, zero counts and 0.0 durations.
     */
    public BCPeriodicInsights() {
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type, so both a null date and a Long timestamp can be
        // written; for example, 1000 ms after the epoch goes in as Long 1000.
        dest.writeValue(this.date == null ? null : this.date.getTime());
        dest.writeInt(this.numberOfVisits);
        dest.writeInt(this.numberOfVisitors);
        dest.writeInt(this.numberOfNewVisitors);
        dest.writeInt(this.numberOfReturningVisitors);
        dest.writeDouble(this.averageDurationOfVisits);
        dest.writeDouble(this.minDurationOfVisits);
        dest.writeDouble(this.maxDurationOfVisits);
        dest.writeDouble(this.cumulativeDurationOfVisits);
    }

    private BCPeriodicInsights(Parcel in) {
        // Reads must follow the exact write order of writeToParcel; a mismatch would shift every
        // later int and double into the wrong field.
        Long tmpDate = (Long) in.readValue(Long.class.getClassLoader());
        // A null Long means no date was set, so the field stays null.
        this.date = tmpDate == null ? null : new Date(tmpDate);
        this.numberOfVisits = in.readInt();
        this.numberOfVisitors = in.readInt();
        this.numberOfNewVisitors = in.readInt();
        this.numberOfReturningVisitors = in.readInt();
        this.averageDurationOfVisits = in.readDouble();
        this.minDurationOfVisits = in.readDouble();
        this.maxDurationOfVisits = in.readDouble();
        this.cumulativeDurationOfVisits = in.readDouble();
    }

    /**
     * Android calls createFromParcel to rebuild one instance and newArray to allocate typed
     * arrays, for example when a list of insights is unparcelled.
     */
    public static final Parcelable.Creator<BCPeriodicInsights> CREATOR = new Parcelable.Creator<BCPeriodicInsights>() {
        @Override
        public BCPeriodicInsights createFromParcel(Parcel source) {
            return new BCPeriodicInsights(source);
        }

        @Override
        public BCPeriodicInsights[] newArray(int size) {
            return new BCPeriodicInsights[size];
        }
    };
}
