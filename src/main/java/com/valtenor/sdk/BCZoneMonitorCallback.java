package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

/**
 * Delegate of BCZoneMonitor for site and zone events. Times are in seconds.
 */
public interface BCZoneMonitorCallback {
    void didEnterSite(BCSiteInternal site);

    void didExitSite(BCSiteInternal site);

    void didEnterZone(BCZone zone);

    void didReenterZone(BCZone zone);

    void didExitZone(BCZone zone);

    void didRangeBeacons(List<BCBeaconInternal> beacons, BCZone zone);

    void didDwellInZone(BCZone zone, Integer dwellTime);

    /**
     * Called once the time in the zone falls within the zone's time range (min, max).
     */
    void inZone(BCZone zone, long inZoneTime, long min, long max);

    void willResumeMonitoringInSite(BCSiteInternal site);

    void willSuspendMonitoringInSite(BCSiteInternal site, Date resumeAfter);
}
