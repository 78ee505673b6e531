package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BCTrigger {

    /// <summary>
    /// The event identifier used when the event is triggered.
    /// The default is a random UUID.
    /// </summary>
    private String mEventIdentifier;

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String value) {
        mEventIdentifier = value;
    }

    /// <summary>
    /// The event name used when the event is triggered.
    /// The default is the event identifier.
    /// </summary>
    private String mEventName;

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String value) {
        mEventName = value;
    }

    /// <summary>
    /// The number of times the Trigger should repeat.
    /// </summary>
    private int mRepeatCount;

    public int getRepeatCount() {
        return mRepeatCount;
    }

    public void setRepeatCount(int value) {
        mRepeatCount = value;
    }

    /// <summary>
    /// The date when the Trigger becomes valid.
    /// </summary>
    private Date mValidFrom;

    public Date getValidFrom() {
        return mValidFrom;
    }

    public void setValidFrom(Date value) {
        mValidFrom = value;
    }

    /// <summary>
    /// The date when the Trigger expires.
    /// </summary>
    private Date mExpiresAt;

    public Date getExpiresAt() {
        return mExpiresAt;
    }

    public void setExpiresAt(Date value) {
        mExpiresAt = value;
    }

    /// <summary>
    /// The list of Filters.
    /// </summary>
    private List<IBCEventFilter> mFilters;

    public List<IBCEventFilter> getFilters() {
        return mFilters;
    }

    public void setFilters(List<IBCEventFilter> value) {
        mFilters = value;
    }

    /**
     * The event name starts equal to a fresh random identifier, and the filter list is
     * synchronized so addFilter and clearFilters can be called from several threads.
     */
    public BCTrigger() {
        mEventIdentifier = UUID.randomUUID().toString();
        mEventName = mEventIdentifier;
        mFilters = Collections.synchronizedList(new ArrayList<IBCEventFilter>());
    }

    /// <param name="identifier">Eventid/TriggerId</param>
    /// <param name="filters">list of filters</param>
    public BCTrigger(String identifier, List<IBCEventFilter> filters) {
        this.mEventIdentifier = identifier;
        this.mEventName = identifier;
        this.mFilters = filters;
    }

    /// <summary>
    /// Adds a filter to the Triggers event filter array
    /// </summary>
    /// <param name="filter">The filter</param>
    public void addFilter(BCEventFilter filter) {
        mFilters.add(filter);
    }

    /// <summary>
    /// Clear all the filters from the Triggers event filter array
    /// </summary>
    public void clearFilters() {
        // Empties whichever list is held, including one the caller passed in.
        mFilters.clear();
    }
}
