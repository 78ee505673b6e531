/*
 * Declares the events a micro-location manager reports to the app; visit begin and end carry only
 * beacon serial numbers, while ranging, enter, exit and nearby-site events carry BCSite objects.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Delegate of BCMicroLocationManager for ranging, visits, nearby sites and micro-locations.
 */
public interface BCMicroLocationManagerCallback {
    void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeaconInternal> beacons);

    void didBeginVisitForBeaconsWithSerialNumbers(List<String> serialNumbers);

    void didEndVisitForBeaconsWithSerialNumbers(List<String> serialNumbers);

    void onDidUpdateNearbySites(List<BCSite> sites);

    void onDidEnterSite(BCSite site);

    void onDidExitSite(BCSite site);

    /**
     * Gets the previous and the new micro-location, or only the new one on the first update.
     */
    void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations);
}
