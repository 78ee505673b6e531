package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides context for an event that is being filtered.
 */
public class BCEventFilterContext {
    private List<? extends BCBeacon> mBeaconsToFilter;
    private BCEvent mEvent;
    private BCTriggeredEvent.BCTriggerState mTriggerState;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;
    private Integer mTriggeredCount;
    private Map<String, BCSiteInternal> mSiteForSiteID;

    /**
     * Initializes a new event filter context object.
     */
    public BCEventFilterContext() {
        // The defaults are an empty beacon list, the incomplete trigger state and an empty site
        // map. The triggered count and both dates stay null until set.
        super();
        mBeaconsToFilter = new ArrayList<BCBeacon>();
        mTriggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;
        mSiteForSiteID = new HashMap<String, BCSiteInternal>();
    }

    /**
     * Returns the beacons that should be filtered.
     *
     * @return List of {@link BCBeacon}
     */
    public List<BCBeacon> getBeaconsToFilter() {
        // This is an unchecked cast. The stored list itself is returned, not a copy, so changes
        // made through it affect this context.
        return (List<BCBeacon>) mBeaconsToFilter;
    }

    /**
     * Sets the beacons that should be filtered.
     *
     * @param value List of {@link BCBeacon}.
     */
    public void setBeaconsToFilter(List<? extends BCBeacon> value) {
        // The list is kept by reference, so later changes the caller makes to it are visible to
        // the filter.
        mBeaconsToFilter = value;
    }

    /**
     * Returns the associated event that is being filtered.
     */
    public BCEvent getEvent() {
        return mEvent;
    }

    /**
     * Sets the associated event that is being filtered.
     */
    public void setEvent(BCEvent value) {
        mEvent = value;
    }

    /**
     * Returns the current trigger state for the associated event.
     */
    public BCTriggeredEvent.BCTriggerState getTriggerState() {
        return mTriggerState;
    }

    /**
     * Sets the current trigger state for the associated event.
     */
    public void setTriggerState(BCTriggeredEvent.BCTriggerState value) {
        mTriggerState = value;
    }

    /**
     * Returns the number of times this event was previously triggered.
     */
    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    /**
     * Sets the number of times this event was previously triggered.
     */
    public void setTriggeredCount(Integer value) {
        mTriggeredCount = value;
    }

    /**
     * Returns the date this event was first triggered.
     */
    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    /**
     * Sets the date this event was first triggered.
     */
    public void setFirstTriggeredAt(Date value) {
        mFirstTriggeredAt = value;
    }

    /**
     * Returns the date this event was last triggered.
     */
    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    /**
     * Sets the date this event was last triggered.
     */
    public void setLastTriggeredAt(Date value) {
        mLastTriggeredAt = value;
    }

    /**
     * Returns the sites known in the current context.
     */
    public Map<String, BCSiteInternal> getSiteForSiteID() {
        // The live map is returned, so entries added through it are seen by getSiteForSiteID.
        return mSiteForSiteID;
    }

    /**
     * Sets the sites known in the current context.
     */
    public void setSiteForSiteID(Map<String, BCSiteInternal> value) {
        mSiteForSiteID = value;
    }

    /**
     * Returns the site with the provided site ID.
     *
     * @param siteID The site ID.
     * @return {@link BCSiteInternal}
     */
    public BCSiteInternal getSiteForSiteID(String siteID) {
        // Returns null for an unknown siteID. This throws if the map was replaced with null
        // through setSiteForSiteID.
        return mSiteForSiteID.get(siteID);
    }
}
