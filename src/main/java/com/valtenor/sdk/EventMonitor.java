/*
 * Evaluates one trigger against a ranging result: an expiry and repeat-count check, a
 * validity-window check, then a filter chain that narrows the beacons. Survivors are grouped by
 * site into a BCMicroLocation and returned in a TRIGGERED event with count and dates advanced.
 * evaluate never writes mSummary, so the caller must store the new values or the next run starts
 * from the old count; setTrigger and setSummary must be called first.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches one trigger for BCEventManager: runs the trigger's filters over each ranging result and
 * keeps the trigger's summary (count, first and last triggered dates).
 */
class EventMonitor {
    private BCTrigger mTrigger;
    /**
     * Weak, so the monitor does not keep the callback alive; get() can return null.
     */
    private WeakReference<BCEventManagerCallback> mCallbackRef;
    private BCEventSummary mSummary;

    public void setTrigger(BCTrigger trigger) {
        mTrigger = trigger;
    }

    public void setCallback(BCEventManagerCallback callback) {
        mCallbackRef = new WeakReference<BCEventManagerCallback>(callback);
    }

    public WeakReference<BCEventManagerCallback> getCallbackRef() {
        return mCallbackRef;
    }

    public BCEventSummary getSummary() {
        return mSummary;
    }

    public void setSummary(BCEventSummary summary) {
        mSummary = summary;
    }

    /**
     * Runs the filters in order, each on the beacons the previous one kept. A filter is skipped
     * once no beacons remain, unless it asks to run anyway.
     *
     * @return a TRIGGERED event when beacons pass every filter, an EXPIRED event once the trigger
     * has expired or fired its repeat count plus one times, else null.
     */
    public BCTriggeredEvent evaluate(List<? extends BCBeacon> beacons, List<BCSiteInternal> sites) {
        Date now = new Date();
        // A summary without a count counts as never triggered.
        int count = mSummary.getTriggeredCount() == null ? 0 : mSummary.getTriggeredCount();
        BCEvent event = new BCEvent();
        event.setEventIdentifier(mTrigger.getEventIdentifier());
        event.setEventName(mTrigger.getEventName());

        BCTriggeredEvent triggeredEvent = new BCTriggeredEvent();
        triggeredEvent.setEvent(event);
        // Old count first, so an EXPIRED result reports it unchanged.
        triggeredEvent.setTriggeredCount(count);
        triggeredEvent.setFirstTriggeredAt(mSummary.getFirstTriggeredAt());
        triggeredEvent.setLastTriggeredAt(mSummary.getLastTriggeredAt());

        // With repeatCount 2, counts 0 to 2 may still fire and count 3 is EXPIRED; expiry is
        // checked before validFrom.
        if ((mTrigger.getExpiresAt() != null && now.after(mTrigger.getExpiresAt())) || count > mTrigger.getRepeatCount()) {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
            return triggeredEvent;
        }
        // Not yet valid gives null, not EXPIRED, so the trigger can fire later.
        if (mTrigger.getValidFrom() != null && now.before(mTrigger.getValidFrom())) {
            return null;
        }

        // Duplicate site IDs keep the last site.
        Map<String, BCSiteInternal> siteForSiteID = new HashMap<String, BCSiteInternal>();
        for (BCSiteInternal site : sites) {
            siteForSiteID.put(site.getSiteID(), site);
        }
        BCEventFilterContext context = new BCEventFilterContext();
        context.setEvent(event);
        context.setSiteForSiteID(siteForSiteID);
        context.setTriggeredCount(count);
        context.setFirstTriggeredAt(mSummary.getFirstTriggeredAt());
        context.setLastTriggeredAt(mSummary.getLastTriggeredAt());

        // Order matters: each filter sees only what earlier ones kept.
        List<? extends BCBeacon> remaining = beacons;
        for (IBCEventFilter filter : mTrigger.getFilters()) {
            // Only a BCEventFilter can opt in to running on an empty list; other IBCEventFilter
            // types are then skipped.
            if (remaining.isEmpty() && !(filter instanceof BCEventFilter && ((BCEventFilter) filter).shouldApplyFilterWhenNoBeaconsRemaining())) {
                continue;
            }
            context.setBeaconsToFilter(remaining);
            remaining = filter.filterBeaconsForEvent(context);
        }
        if (remaining.isEmpty()) {
            return null;
        }

        Map<String, List<BCBeaconInternal>> beaconsForSiteID = new HashMap<String, List<BCBeaconInternal>>();
        for (BCBeacon beacon : remaining) {
            if (!beaconsForSiteID.containsKey(beacon.getSiteID())) {
                beaconsForSiteID.put(beacon.getSiteID(), new ArrayList<BCBeaconInternal>());
            }
            // Filters must return BCBeaconInternal instances, or this cast throws
            // ClassCastException.
            beaconsForSiteID.get(beacon.getSiteID()).add((BCBeaconInternal) beacon);
        }
        BCMicroLocation microLocation = new BCMicroLocation();
        // All given sites are copied in, not only those with surviving beacons.
        microLocation.setSites(new ArrayList<BCSite>(sites));
        microLocation.setBeaconsForSiteID(beaconsForSiteID);
        microLocation.setTimestamp(now);

        event.setBeganAt(now);
        triggeredEvent.setFilteredMicroLocation(microLocation);
        triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
        triggeredEvent.setTriggeredCount(count + 1);
        // The first trigger stamps now; later ones keep the stored first date.
        triggeredEvent.setFirstTriggeredAt(mSummary.getFirstTriggeredAt() == null ? now : mSummary.getFirstTriggeredAt());
        triggeredEvent.setLastTriggeredAt(now);
        return triggeredEvent;
    }
}
