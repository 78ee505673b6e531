/*
 * Tracks the activity of one site: whether it is being monitored or ranged, whether the device is
 * inside or outside it, and when each of these changed. Ranging depends on monitoring:
 * startRangingBeacons first starts monitoring if it is off, and stopMonitoringSite first stops
 * ranging if it is on. Each timestamp stays null until its event first happens and is overwritten
 * each time the event repeats. The last ranging result is kept together with two times, one for
 * any ranging pass and one for a pass that found beacons. No method takes a lock, so callers on
 * several threads must coordinate on their own.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Site Range Manager.
 */
class BCSiteActivityMonitor {

    private static final String TAG = BCSiteActivityMonitor.class.getSimpleName();

    private String mSiteID;

    public String getSiteID() {

        return mSiteID;
    }

    private boolean mIsMonitoringSite;

    public boolean isMonitoringSite() {
        return mIsMonitoringSite;
    }

    private boolean mIsRangingBeacons;

    public boolean isRangingBeacons() {

        return mIsRangingBeacons;
    }

    /**
     * Starts as UNKNOWN and becomes INSIDE or OUTSIDE only through enteredSite or exitedSite.
     */
    private BCSite.BCSiteState mSiteState;

    public BCSite.BCSiteState getSiteState() {

        return mSiteState;
    }

    private Date mStartedMonitoringSiteAt;

    public Date getStartedMonitoringSiteAt() {

        return mStartedMonitoringSiteAt;
    }

    private Date mStoppedMonitoringSiteAt;

    public Date getStoppedMonitoringSiteAt() {

        return mStoppedMonitoringSiteAt;
    }

    private Date mStartedRangingBeaconsAt;

    public Date getStartedRangingBeaconsAt() {

        return mStartedRangingBeaconsAt;
    }

    private Date mStoppedRangingBeaconsAt;

    public Date getStoppedRangingBeaconsAt() {

        return mStoppedRangingBeaconsAt;
    }

    private Date mExitedSiteAt;

    public Date getExitedSiteAt() {

        return mExitedSiteAt;
    }

    private Date mEnteredSiteAt;

    public Date getEnteredSiteAt() {

        return mEnteredSiteAt;
    }

    private Date mLastRangedBeaconsAt;

    public Date getLastRangedBeaconsAt() {

        return mLastRangedBeaconsAt;
    }

    /**
     * Changes only when a ranging pass returns at least one beacon, while mLastRangedBeaconsAt
     * changes on every pass. For example, beacons found at 10:00 and an empty pass at 10:05 leave
     * this at 10:00 and the other at 10:05.
     */
    private Date mLastRangedAndFoundBeaconsAt;

    public Date getLastRangedAndFoundBeaconsAt() {

        return mLastRangedAndFoundBeaconsAt;
    }

    private List<BCBeaconInternal> mLastRangedBeacons;

    public List<BCBeaconInternal> getLastRangedBeacons() {

        return mLastRangedBeacons;
    }

    public BCSiteActivityMonitor(String siteID) {
        this.mSiteID = siteID;

        mIsMonitoringSite = false;
        mIsRangingBeacons = false;
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;

        // This synchronized wrapper only holds until the first setRangedBeacons call, which
        // replaces it with the caller's own list object.
        mLastRangedBeacons = Collections.synchronizedList(new ArrayList<BCBeaconInternal>());
    }

    /**
     * Calling this again while already monitoring resets the start time.
     */
    public void startMonitoringSite() {

        BCLog.Log.d(TAG, "Started monitoring site %s", this.mSiteID);
        this.mStartedMonitoringSiteAt = new Date();
        this.mIsMonitoringSite = true;
    }

    public void stopMonitoringSite() {

        // Ranging is stopped first so that ranging is never left on while monitoring is off, which
        // startRangingBeacons also assumes.
        if (this.mIsRangingBeacons) {
            this.stopRangingBeacons();
        }

        this.mIsMonitoringSite = false;
        this.mStoppedMonitoringSiteAt = new Date();
    }

    public void startRangingBeacons() {

        if (!this.mIsMonitoringSite) {
            this.startMonitoringSite();
        }

        BCLog.Log.d(TAG, "Started ranging beacons for %s", this.mSiteID);
        this.mIsRangingBeacons = true;
        this.mStartedRangingBeaconsAt = new Date();
    }

    public void stopRangingBeacons() {

        this.mIsRangingBeacons = false;
        this.mStoppedRangingBeaconsAt = new Date();
    }

    public void exitedSite() {

        BCLog.Log.d(TAG, "exited site %s", this.mSiteID);
        this.mExitedSiteAt = new Date();
        this.mSiteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;
    }

    public void enteredSite() {

        BCLog.Log.d(TAG, "entered site %s", this.mSiteID);
        this.mEnteredSiteAt = new Date();
        this.mSiteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
    }

    public void setRangedBeacons(List<BCBeaconInternal> beacons) {

        this.mLastRangedBeaconsAt = new Date();
        // The caller's list is kept as is, not copied, so later changes the caller makes to it
        // show through getLastRangedBeacons.
        this.mLastRangedBeacons = beacons;
        if (beacons.size() > 0) {
            this.mLastRangedAndFoundBeaconsAt = new Date();
        }
    }
}
