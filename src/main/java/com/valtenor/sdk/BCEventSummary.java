/*
 * Holds one event's identifier, name, trigger count and first and last trigger times as mutable
 * properties, and copy() builds a new summary by passing each getter's result into the matching
 * setter.
 */
package com.valtenor.sdk;

import java.util.Date;

class BCEventSummary {
    private String mEventIdentifier;
    private String mEventName;
    /**
     * Starts at zero rather than null, so a new summary reports a count of 0 until a setter
     * replaces it.
     */
    private Integer mTriggeredCount = 0;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        this.mEventIdentifier = eventIdentifier;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String eventName) {
        this.mEventName = eventName;
    }

    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setTriggeredCount(Integer triggeredCount) {
        this.mTriggeredCount = triggeredCount;
    }

    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        this.mFirstTriggeredAt = firstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        this.mLastTriggeredAt = lastTriggeredAt;
    }

    public BCEventSummary() {

    }

    /**
     * The copy receives the same Date references, not new dates, so changing a date object through
     * one summary is seen through the other.
     */
    public BCEventSummary copy() {
        BCEventSummary ret = new BCEventSummary();
        ret.setEventIdentifier(this.getEventIdentifier());
        ret.setEventName(this.getEventName());
        ret.setFirstTriggeredAt(this.getFirstTriggeredAt());
        ret.setLastTriggeredAt(this.getLastTriggeredAt());
        ret.setTriggeredCount(this.getTriggeredCount());
        return ret;
    }
}
