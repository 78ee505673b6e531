/*
 * Declares the site and zone events a zone monitor reports: entry, re-entry, exit, ranging, dwell
 * and in-zone timing, plus notices before monitoring in a site is suspended until a given date or
 * resumed.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Delegate of BCZoneMonitor for site and zone events. Times are in seconds.
 */
public interface BCZoneMonitorCallback {
    void didEnterSite(BCSite site);

    void didExitSite(BCSite site);

    void didEnterZone(BCZone zone);

    void didReenterZone(BCZone zone);

    void didExitZone(BCZone zone);

    void didRangeBeacons(List<BCBeacon> beacons, BCZone zone);

    void didDwellInZone(BCZone zone, Integer dwellTime);

    /**
     * Called once the time in the zone falls within the zone's time range (min, max).
     */
    void inZone(BCZone zone, long inZoneTime, long min, long max);

    void willResumeMonitoringInSite(BCSite site);

    void willSuspendMonitoringInSite(BCSite site, Date resumeAfter);
}
