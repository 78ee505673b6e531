/*
 * Carries visit totals and averages for a period ending at a date, plus an array of per-period
 * breakdowns, and moves between Android components through Parcelable. writeToParcel writes the
 * fields in a fixed order, and the protected Parcel constructor reads them back in that same
 * order. CREATOR is the hook the platform calls to rebuild an instance, and it routes to that
 * constructor. getPeriodAsInt is a separate static helper that maps a period constant to a number.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Insights data: total and average duration of visits and the counts of visits and visitors.
 */
public class BCInsights implements Parcelable {

    /**
     * Each period pairs a display label with an order index from getOrder, running from DAY at 0
     * to YEAR at 3.
     */
    public enum BCInsightsPeriod {
        BC_INSIGHTS_PERIOD_DAY("Day", 0),
        BC_INSIGHTS_PERIOD_WEEK("Week", 1),
        BC_INSIGHTS_PERIOD_MONTH("Month", 2),
        BC_INSIGHTS_PERIOD_YEAR("Year", 3);

        private String mDisplayName;

        public String getDisplayName() {
            return mDisplayName;
        }

        private int mValue;

        public int getOrder() {
            return mValue;
        }

        BCInsightsPeriod(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }

    private Date endDate;
    private BCInsightsPeriod period;
    private long duration;
    private int totalNumOfVisits;
    private int totalNumOfVisitors;
    private int totalNumOfNewVisitors;
    private int totalNumOfReturningVisitors;
    private double totalDurationOfVisits;
    private double averageDurationOfVisits;
    /**
     * Parceled with writeTypedArray and rebuilt through BCPeriodicInsights.CREATOR, so every
     * element must be a BCPeriodicInsights Parcelable.
     */
    private BCPeriodicInsights[] insights;

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BCInsightsPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BCInsightsPeriod period) {
        this.period = period;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getTotalNumOfVisits() {
        return totalNumOfVisits;
    }

    public void setTotalNumOfVisits(int totalNumOfVisits) {
        this.totalNumOfVisits = totalNumOfVisits;
    }

    public int getTotalNumOfVisitors() {
        return totalNumOfVisitors;
    }

    public void setTotalNumOfVisitors(int totalNumOfVisitors) {
        this.totalNumOfVisitors = totalNumOfVisitors;
    }

    public int getTotalNumOfNewVisitors() {
        return totalNumOfNewVisitors;
    }

    public void setTotalNumOfNewVisitors(int totalNumOfNewVisitors) {
        this.totalNumOfNewVisitors = totalNumOfNewVisitors;
    }

    public int getTotalNumOfReturningVisitors() {
        return totalNumOfReturningVisitors;
    }

    public void setTotalNumOfReturningVisitors(int totalNumOfReturningVisitors) {
        this.totalNumOfReturningVisitors = totalNumOfReturningVisitors;
    }

    public double getTotalDurationOfVisits() {
        return totalDurationOfVisits;
    }

    public void setTotalDurationOfVisits(double totalDurationOfVisits) {
        this.totalDurationOfVisits = totalDurationOfVisits;
    }

    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double averageDurationOfVisits) {
        this.averageDurationOfVisits = averageDurationOfVisits;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this
     * instance.
     */
    public BCPeriodicInsights[] getPeriodicInsights() {
        return insights;
    }

    public void setPeriodicInsights(BCPeriodicInsights[] insights) {
        this.insights = insights;
    }

    public BCInsights() {

    }

    /**
     * Starts at 1 and replaces it only for DAY, WEEK or MONTH, so DAY gives 1, WEEK gives 24 and
     * MONTH gives 720, while YEAR and a null argument fall through and also give 1.
     */
    public static long getPeriodAsInt(BCInsightsPeriod theValue) {
        long ret = 1;
        if (theValue == BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY)
            ret = 1;
        else if (theValue == BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK)
            ret = 24;
        else if (theValue == BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH)
            ret = 720;

        return ret;
    }

    /**
     * Android's Parcelable contract requires this static field, and the platform calls it to turn
     * parcel bytes back into BCInsights objects or arrays of them.
     */
    public static final Parcelable.Creator<BCInsights> CREATOR
            = new Parcelable.Creator<BCInsights>() {
        public BCInsights createFromParcel(Parcel in) {
            return new BCInsights(in);
        }

        public BCInsights[] newArray(int size) {
            return new BCInsights[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writing the time as a boxed Long, or null, lets a missing end date survive the round
        // trip, whereas writeLong could not carry null.
        parcel.writeValue(endDate == null ? null : endDate.getTime());
        parcel.writeSerializable(period);
        parcel.writeLong(duration);
        parcel.writeInt(totalNumOfVisits);
        parcel.writeInt(totalNumOfVisitors);
        parcel.writeInt(totalNumOfNewVisitors);
        parcel.writeInt(totalNumOfReturningVisitors);
        parcel.writeDouble(totalDurationOfVisits);
        parcel.writeDouble(averageDurationOfVisits);
        // Last in the write order, so the constructor must read it last as well.
        parcel.writeTypedArray(insights, flags);
    }

    /**
     * Reads must match writeToParcel field for field and type for type, because a parcel has no
     * field names and any reordering would shift every later value.
     */
    protected BCInsights(Parcel in) {
        Long tmpDate = (Long) in.readValue(Long.class.getClassLoader());
        // A null from readValue restores a null end date instead of the epoch.
        endDate = tmpDate != null ? new Date(tmpDate) : null;
        period = (BCInsightsPeriod) in.readSerializable();
        duration = in.readLong();
        totalNumOfVisits = in.readInt();
        totalNumOfVisitors = in.readInt();
        totalNumOfNewVisitors = in.readInt();
        totalNumOfReturningVisitors = in.readInt();
        totalDurationOfVisits = in.readDouble();
        averageDurationOfVisits = in.readDouble();
        // createTypedArray calls the element CREATOR for each entry to rebuild the array written
        // last.
        insights = in.createTypedArray(BCPeriodicInsights.CREATOR);
    }
}
