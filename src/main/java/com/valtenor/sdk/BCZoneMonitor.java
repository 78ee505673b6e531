package com.valtenor.sdk;

import java.util.List;

/**
 * Adds no behavior of its own; each override only forwards to ZoneMonitor and exists to document
 * use with BCZoneMonitorCallback.
 */
public class BCZoneMonitor extends ZoneMonitor {

    /**
     * Initializes a new instance of the <code>BCZoneMonitor</code> class.
     *
     * @param delegateCallback the callback to be notified of zone updates
     * @param siteIds          the identifiers of the sites whose zones are monitored
     */
    public BCZoneMonitor(BCZoneMonitorCallback delegateCallback, List<String> siteIds) {
        // The callback and site list go straight to ZoneMonitor, which decides which sites' zones
        // are monitored.
        super(delegateCallback, siteIds);
    }

    /**
     * Convenience method for starting monitoring with a <code>BCZoneMonitorCallback</code> callback.
     */
    @Override
    public void startMonitoringZones() {
        super.startMonitoringZones();
    }

    /**
     * Convenience method for stopping monitoring with a <code>BCZoneMonitorCallback</code> callback.
     */
    @Override
    public void stopMonitoringZones() {
        super.stopMonitoringZones();
    }

    /**
     * Convenience method for resuming monitoring with a <code>BCZoneMonitorCallback</code> callback.
     */
    @Override
    public void resumeMonitoringZonesInAllSites() {
        // Resuming applies to every monitored site at once, the counterpart of
        // suspendMonitoringZonesInAllSites.
        super.resumeMonitoringZonesInAllSites();
    }

    /**
     * Convenience method for suspending monitoring with a <code>BCZoneMonitorCallback</code> callback.
     */
    @Override
    public void suspendMonitoringZonesInAllSites() {
        super.suspendMonitoringZonesInAllSites();
    }
}
